// Obfuscated name of androidx.core's PathParser.PathDataNode (R8), whose constructors the library keeps
// package-private: one path command letter with its float arguments, and a copy of a node.
package graphics

class AvatarPlaceholder(@JvmField var type: Char, @JvmField var params: FloatArray) {
    constructor(other: AvatarPlaceholder) : this(other.type, other.params.copyOf())
}
