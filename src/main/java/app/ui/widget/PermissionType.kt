package app.ui.widget

/** Why the app asks for a permission, as explained to the user before the system prompt. */
enum class PermissionType(val title: String, val message: String) {
    CAMERA_DOCUMENT("需要相机权限", "拍摄身份证件照片用于充值安全核验，仅在您主动拍摄时使用相机。"),
    CAMERA_BEAUTY("需要相机权限", "美颜设置需要打开前置摄像头预览效果，画面不会上传。"),
    PHOTOS("需要照片权限", "选择您要上传的照片，仅读取您选中的图片。"),
    LOCATION("需要位置权限", "查看附近的人需要您的大致位置，仅用于显示距离和所在城市。"),
}
