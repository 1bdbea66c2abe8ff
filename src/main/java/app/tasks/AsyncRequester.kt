/*
 * Declares one suspending call that takes a request key and a payload-mapping function.
 */
package app.tasks

interface AsyncRequester {
    suspend fun submitRequest(requestKey: String, payload: (Any?) -> Any?): Any?
}
