/*
 * Adds a suspending boolean check and a completion-based fetch to AsyncRequester.
 */
package app.tasks

interface Gateway : AsyncRequester {
    suspend fun verify(): Boolean
    suspend fun fetch(detail: ConversationSettingSync, completion: suspend (Any?) -> Any?): Any?
}
