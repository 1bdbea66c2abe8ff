// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util3/AppUtils.kt only; plain behaviour.
package response

import request.HttpResponse

/** An upload answer that carries an extra message. */
class ExtendedResponse : HttpResponse() {
    @JvmField var extra: String? = null
}
