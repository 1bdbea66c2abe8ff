/*
 * Maps a picture's size and MIME type to a file extension, returning null for non-positive sizes,
 * anything above fifty million pixels, or a type missing from the lowercase table.
 */
package app.glide

/**
 * MIME 到文件扩展名的映射，统一维护图片格式与扩展名的对应关系。
 */
object ImageMimeTypes {

    /**
     * MIME-扩展名映射表（小写）。
     */
    private val MIME_EXTENSIONS = mapOf(
        "image/jpeg" to "jpg",
        "image/png" to "png",
        "image/webp" to "webp",
    )

    /**
     * 最大允许像素数（5000 万像素）。
     */
    private const val MAX_PIXEL_COUNT = 50_000_000L

    /**
     * 根据图片尺寸和 MIME 类型获取对应的文件扩展名。
     *
     * 若宽高不为正、像素数超限或 MIME 类型不支持，返回 null。
     *
     * @param width 图片宽度（像素）
     * @param height 图片高度（像素）
     * @param mimeType 图片 MIME 类型（如 "image/jpeg"）
     * @return 对应的文件扩展名（如 "jpg"），或 null
     */
    fun extensionFor(width: Int, height: Int, mimeType: String): String? =
        if (width <= 0 || height <= 0 || width.toLong() * height.toLong() > MAX_PIXEL_COUNT) {
            // The product is taken in Long so it cannot overflow; e.g. 8000 × 7000 = 56,000,000
            // exceeds the cap.
            null
        } else {
            // Trimming and lowercasing lets " Image/PNG " match "png".
            MIME_EXTENSIONS[mimeType.trim().lowercase()]
        }
}
