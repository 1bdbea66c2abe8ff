/*
 * Immutable guide content: a symbol, texts and a list of string pairs.
 */
package app.callbacks

data class SafetyGuide(val symbol: String, val title: String, val description: String, val trustCopy: String, val items: List<Pair<String, String>>)
