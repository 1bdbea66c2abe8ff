/*
 * Declares only two states, READY and INVALID, with no other members.
 */
package app.endpoint

enum class EndpointState {
    READY,
    INVALID,
}
