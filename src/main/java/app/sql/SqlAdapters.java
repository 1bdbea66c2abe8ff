/*
 * Checks once, at class load, whether java.sql.Date can be loaded, and sets AVAILABLE to match.
 * When it can, the three SQL adapter factories are published; otherwise all three stay null.
 * Callers must therefore check AVAILABLE, or check for null, before they register the factories.
 */
package app.sql;

import zb.y_2;

public abstract class SqlAdapters {
   public static final boolean AVAILABLE;
   public static y_2 DATE_FACTORY;
   public static y_2 TIME_FACTORY;
   public static TimestampAdapterFactory TIMESTAMP_FACTORY;

   static {
      boolean sqlPresent;
      check: {
         try {
            Class.forName("java.sql.Date");
         } catch (ClassNotFoundException e) {
            sqlPresent = false;
            break check;
         }

         sqlPresent = true;
      }

      AVAILABLE = sqlPresent;
      if(AVAILABLE) {
         DATE_FACTORY = SqlDateAdapter.FACTORY;
         TIME_FACTORY = SqlTimeAdapter.FACTORY;
         TIMESTAMP_FACTORY = TimestampAdapter.FACTORY;
      } else {
         DATE_FACTORY = null;
         TIME_FACTORY = null;
         TIMESTAMP_FACTORY = null;
      }
   }
}
