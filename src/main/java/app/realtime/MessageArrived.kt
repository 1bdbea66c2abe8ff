/*
 * Event carrying the id of the user whose message arrived.
 */
package app.realtime

data class MessageArrived(val senderUserId: String) : RealtimeEvent
