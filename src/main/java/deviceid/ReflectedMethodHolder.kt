package deviceid

import android.content.Context
import java.lang.reflect.Method

/** The platform's id provider, when the system has one: its class, an instance and its id method. */
object ReflectedMethodHolder {
    @JvmField
    var providerClass: Class<*>? = null

    @JvmField
    var instance: Any? = null

    @JvmField
    var getIdMethod: Method? = null

    init {
        runCatching {
            val cls = Class.forName("com.android.id.impl.IdProviderImpl")
            providerClass = cls
            instance = cls.getDeclaredConstructor().newInstance()
            getIdMethod = cls.getMethod("getOAID", Context::class.java)
        }
    }
}
