/*
 * Pairs a tag code with its display label, both printed by toString.
 */
package app.profile

data class InterestTag(val code: String, val label: String) {
    override fun toString(): String = "Tag(code=$code, label=$label)"
}
