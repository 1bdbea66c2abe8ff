package app.util

import java.util.UUID

/** Fresh request keys; name is the value's name for the null check it stands for. */
object RequestKeys {
    @JvmStatic
    fun newKey(name: String): String = UUID.randomUUID().toString()
}
