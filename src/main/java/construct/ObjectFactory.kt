package construct

/** Makes a new object of one type (Gson's ObjectConstructor). */
interface ObjectFactory {
    fun construct(): Any?
}
