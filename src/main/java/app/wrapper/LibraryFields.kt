package app.wrapper

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Reaches a library's private or package-private member by its real name. R8 merged some library
 * code into the app's dispatchers; those cases read the library's own state, which the library
 * keeps only in members that are not public. Fields and methods are looked up on the object's class
 * and its superclasses; a method is picked by name and number of arguments. An exception thrown by
 * the library method is rethrown as it is.
 */
object LibraryFields {

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(owner: Any, name: String): T = field(owner.javaClass, name).get(owner) as T

    @JvmStatic
    fun set(owner: Any, name: String, value: Any?) {
        field(owner.javaClass, name).set(owner, value)
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> getStatic(type: Class<*>, name: String): T = field(type, name).get(null) as T

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> call(owner: Any, name: String, vararg args: Any?): T =
        invoke(method(owner.javaClass, name, args.size), owner, args) as T

    /** Creates an instance through a constructor of the named class that takes [args.size] arguments. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> construct(className: String, vararg args: Any?): T {
        val ctor = Class.forName(className).declaredConstructors.first { it.parameterTypes.size == args.size }
        ctor.isAccessible = true
        try {
            return ctor.newInstance(*args) as T
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    private fun field(type: Class<*>, name: String): Field {
        var c: Class<*>? = type
        while (c != null) {
            try {
                return c.getDeclaredField(name).also { it.isAccessible = true }
            } catch (_: NoSuchFieldException) {
            }
            c = c.superclass
        }
        throw NoSuchFieldException("${type.name}.$name")
    }

    private fun method(type: Class<*>, name: String, count: Int): Method {
        var c: Class<*>? = type
        while (c != null) {
            c.declaredMethods.firstOrNull { it.name == name && it.parameterTypes.size == count }?.let {
                it.isAccessible = true
                return it
            }
            c = c.superclass
        }
        throw NoSuchMethodException("${type.name}.$name")
    }

    private fun invoke(m: Method, owner: Any?, args: Array<out Any?>): Any? {
        try {
            return m.invoke(owner, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
