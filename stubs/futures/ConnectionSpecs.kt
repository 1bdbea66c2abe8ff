// Obfuscated name of androidx.concurrent's AbstractResolvableFuture (R8), as far as the app uses it:
// the future whose fields the atomic helper swaps. The app calls none of its members.
package futures

abstract class ConnectionSpecs
