// Obfuscated name of androidx.concurrent's AbstractResolvableFuture.Waiter (R8); the app calls none of
// its members.
package futures

abstract class ResultCallback
