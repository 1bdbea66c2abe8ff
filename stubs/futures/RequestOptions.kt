// Obfuscated name of androidx.concurrent's AbstractResolvableFuture.Listener (R8); the app calls none
// of its members.
package futures

abstract class RequestOptions
