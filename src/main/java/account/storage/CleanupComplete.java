/*
 * A PurgeOutcome value holding one owner user id; instances are equal exactly when ownerUserId
 * matches, the hash is Long.hashCode of it, and toString renders Complete(ownerUserId=…).
 */
package account.storage;

public final class CleanupComplete implements PurgeOutcome {
    public final long ownerUserId;

    public CleanupComplete(long ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CleanupComplete)) {
            return false;
        }
        return this.ownerUserId == ((CleanupComplete) obj).ownerUserId;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Long.hashCode(this.ownerUserId);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Complete(ownerUserId=" + this.ownerUserId + ")";
    }
}
