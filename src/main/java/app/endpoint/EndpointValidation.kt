/*
 * Result of an endpoint check; failures carry empty URL, host and environment.
 */
package app.endpoint

internal data class EndpointValidation(
    val state: EndpointState,
    val message: String,
    val normalizedBaseUrl: String,
    val host: String,
    val environment: String,
)
