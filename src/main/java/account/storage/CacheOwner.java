/*
 * Holds one owner's user id as a CachedPerson value; equality and the hash both use only userId,
 * so two instances with the same id are interchangeable as map keys, and toString renders it as
 * Owner(userId=…).
 */
package account.storage;

public final class CacheOwner implements CachedPerson {
    public final long userId;

    public CacheOwner(long userId) {
        this.userId = userId;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CacheOwner)) {
            return false;
        }
        return this.userId == ((CacheOwner) obj).userId;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Long.hashCode(this.userId);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Owner(userId=" + this.userId + ")";
    }
}
