/*
 * Holds one snapshot of cache usage: five byte totals, a pending draft byte total and a draft
 * count. It compares field by field and builds its hash and text from all seven values. The
 * constructor takes temporaryBytes first, and that is the order equals, hashCode and toString
 * follow, not the order the fields are declared in.
 */
package account.storage;

import prefs.c_2;

public final class CacheStorageSnapshot {
    public final long imageBytes;
    public final long offlineMessageBytes;
    public final long otherAccountCacheBytes;
    public final long temporaryBytes;
    public final long voiceBytes;
    public final long pendingDraftBytes;
    public final int pendingDraftCount;

    public CacheStorageSnapshot(long temporaryBytes, long imageBytes, long voiceBytes, long offlineMessageBytes, long otherAccountCacheBytes, long pendingDraftBytes, int pendingDraftCount) {
        this.temporaryBytes = temporaryBytes;
        this.imageBytes = imageBytes;
        this.voiceBytes = voiceBytes;
        this.offlineMessageBytes = offlineMessageBytes;
        this.otherAccountCacheBytes = otherAccountCacheBytes;
        this.pendingDraftBytes = pendingDraftBytes;
        this.pendingDraftCount = pendingDraftCount;
    }

    /**
     * Exact comparison of all seven fields, returning false at the first mismatch; null or another
     * type gives false through instanceof.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CacheStorageSnapshot)) {
            return false;
        }
        CacheStorageSnapshot that = (CacheStorageSnapshot) other;
        if (this.temporaryBytes != that.temporaryBytes) {
            return false;
        }
        if (this.imageBytes != that.imageBytes) {
            return false;
        }
        if (this.voiceBytes != that.voiceBytes) {
            return false;
        }
        if (this.offlineMessageBytes != that.offlineMessageBytes) {
            return false;
        }
        if (this.otherAccountCacheBytes != that.otherAccountCacheBytes) {
            return false;
        }
        if (this.pendingDraftBytes != that.pendingDraftBytes) {
            return false;
        }
        return this.pendingDraftCount == that.pendingDraftCount;
    }

    @Override
    public final int hashCode() {
        // Starts from temporaryBytes' hash times 31 and folds in each later field in constructor
        // order through c_2.d with 31, then adds pendingDraftCount's hash last.
        return Integer.hashCode(this.pendingDraftCount) + c_2.d(this.pendingDraftBytes, c_2.d(this.otherAccountCacheBytes, c_2.d(this.offlineMessageBytes, c_2.d(this.voiceBytes, c_2.d(this.imageBytes, Long.hashCode(this.temporaryBytes) * 31, 31), 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "CacheStorageSnapshot(temporaryBytes=" + this.temporaryBytes + ", imageBytes=" + this.imageBytes + ", voiceBytes=" + this.voiceBytes + ", offlineMessageBytes=" + this.offlineMessageBytes + ", otherAccountCacheBytes=" + this.otherAccountCacheBytes + ", pendingDraftBytes=" + this.pendingDraftBytes + ", pendingDraftCount=" + this.pendingDraftCount + ")";
    }
}
