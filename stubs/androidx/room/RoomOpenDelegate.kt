// Stand-in for Room 2.7's RoomOpenDelegate (room-runtime 2.7 is not served here): the schema
// callbacks a generated database hands to the runtime, over the app's obfuscated base app.tasks.i0_2.
package androidx.room

import app.tasks.i0_2

abstract class RoomOpenDelegate(
    version: Int,
    identityHash: String,
    legacyIdentityHash: String,
) : i0_2(version, identityHash, legacyIdentityHash) {
    /** The outcome of [onValidateSchema]; [expectedFoundMsg] tells what differs when not valid. */
    class ValidationResult(
        @JvmField val isValid: Boolean,
        @JvmField val expectedFoundMsg: String?,
    )
}
