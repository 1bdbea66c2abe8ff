/*
 * One beauty parameter; the second constructor takes value before name.
 */
package app.settings

internal data class ParamSpec(
    val index: Int,
    val name: String,
    val value: Int,
) {
    constructor(index: Int, value: Int, name: String) : this(index, name, value)
}
