/*
 * Regexes for image names made of 36 hex or dash characters ending in jpg, png or webp, and for
 * their dot-prefixed .part forms.
 */
package app.glide;

import kotlin.text.Regex;

public abstract class MediaPatterns {
   public static final Regex IMAGE_FILE_PATTERN = new Regex("^[0-9a-fA-F-]{36}\\.(jpg|png|webp)$");
   public static final Regex PART_FILE_PATTERN = new Regex("^\\.[0-9a-fA-F-]{36}\\.part$");
}
