/*
 * Updates the last-access time and in-use flag of one media cache index row, matched by owner hash
 * and media key. invoke takes a SqlConnection, binds the four parameters by position, steps the
 * UPDATE and returns what CallMatcher.changeCount gives for the connection. The statement is
 * closed in a finally block. A null key matches no row.
 */
package chat.cache;

import kotlin.jvm.functions.Function1;
import sqldriver.SqlConnection;
import sqldriver.SqliteStatement;
import sqlhelper.CallMatcher;

public final class MediaIndexUpdate implements Function1 {
   public final long lastAccessedAt;
   public final boolean inUse;
   public final String ownerHash;
   public final String mediaKey;

   public MediaIndexUpdate(String ownerHash, String mediaKey, boolean inUse, long lastAccessedAt) {
      this.lastAccessedAt = lastAccessedAt;
      this.inUse = inUse;
      this.ownerHash = ownerHash;
      this.mediaKey = mediaKey;
   }

   /**
    * The argument must be a SqlConnection, because it is cast without a check.
    */
   @Override
   public final Object invoke(Object arg) {
      long lastAccessedAt = this.lastAccessedAt;
      boolean inUse = this.inUse;
      SqlConnection connection = (SqlConnection)arg;
      SqliteStatement _stmt = connection.prepare("\n        UPDATE media_cache_index\n        SET lastAccessedAt = ?, inUse = ?\n        WHERE ownerHash = ? AND mediaKey = ?\n        ");
      try {
         _stmt.bindLong(1, lastAccessedAt);
         int _argIndex = 2;
         long inUseValue;
         // The boolean is stored as an integer, 1 for true and 0 for false, the same encoding that
         // CacheQuery reads back as non-zero equals true.
         if (inUse) {
            inUseValue = 1L;
         } else {
            inUseValue = 0L;
         }

         _stmt.bindLong(_argIndex, inUseValue);
         _argIndex = 3;
         String ownerHash = this.ownerHash;
         if (ownerHash == null) {
            _stmt.bindNull(_argIndex);
         } else {
            _stmt.bindText(_argIndex, ownerHash);
         }

         _argIndex = 4;
         String mediaKey = this.mediaKey;
         if (mediaKey == null) {
            _stmt.bindNull(_argIndex);
         } else {
            _stmt.bindText(_argIndex, mediaKey);
         }

         _stmt.step();
         arg = CallMatcher.changeCount(connection);
      } finally {
         _stmt.close();
      }
      return arg;
   }
}
