package reflect

import java.lang.reflect.Method

/** Reflected framework methods, looked up once per process. */
object AppReflection {
    /** ActivityThread.currentApplication, once looked up. */
    @JvmField
    var currentApplicationMethod: Method? = null
}
