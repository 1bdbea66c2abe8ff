/*
 * Screens SVG text and returns it only if it passes size, root-element and content checks.
 * Namespace URIs and local url(#id) references are removed from a working copy so the pattern
 * checks do not reject them. The text returned is the trimmed input, not that copy.
 */
package callbacks

object SvgSanitizer {
    val dangerousTagPattern = Regex("(?is)<\\s*(?:script|foreignObject|iframe|object|embed|image|use|audio|video|canvas)\\b")
    val eventAttrPattern = Regex("(?is)\\son[a-z0-9_-]+\\s*=")
    val hrefAttrPattern = Regex("(?is)\\s(?:href|xlink:href)\\s*=")

    // Returns the SVG text when it passes all checks, otherwise null.
    fun sanitize(value: String): String? {
        val svg = value.trim().removePrefix("\uFEFF")
        // Accepts 16 to 524288 characters and needs <svg first after an optional XML declaration.
        // For example, <?xml version="1.0"?><svg reduces to <svg, and text with no declaration is
        // checked as it stands.
        if (svg.length !in 16..512 * 1_024 || !svg.substringAfter("<?xml", svg).substringAfter("?>", svg).trim().startsWith("<svg")) {
            return null
        }
        val withoutCurrentSvg = svg
            .replace("http://www.w3.org/2000/svg", "")
            .replace("http://www.w3.org/1999/xlink", "")
        val stripped = withoutCurrentSvg.replace(Regex("(?is)url\\s*\\(\\s*#[a-z0-9_.:-]+\\s*\\)"), "")
        if (
            dangerousTagPattern.containsMatchIn(stripped) ||
            eventAttrPattern.containsMatchIn(stripped) ||
            hrefAttrPattern.containsMatchIn(stripped) ||
            Regex("(?is)<!DOCTYPE|<!ENTITY|javascript:|data:|@import|url\\s*\\(|https?://|//").containsMatchIn(stripped)
        ) {
            return null
        }
        return svg
    }
}
