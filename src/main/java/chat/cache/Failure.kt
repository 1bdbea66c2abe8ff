/*
 * The failure case of Result2, carrying a message meant for the user.
 */
package chat.cache

data class Failure(val userMessage: String) : Result2()
