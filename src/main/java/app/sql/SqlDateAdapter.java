/*
 * Converts java.sql.Date values to and from JSON strings in a "month abbreviation, day, four-digit
 * year" pattern. FACTORY supplies an adapter only for the exact java.sql.Date class, and returns
 * null for any other type, subclasses included. One SimpleDateFormat is shared by reads and
 * writes, and both are synchronized on the adapter.
 */
package app.sql;

import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import zb.l_2;
import zb.o_2;
import zb.x_2;
import zb.y_2;

public final class SqlDateAdapter extends x_2 {
   public static final y_2 FACTORY = new y_2() {
      @Override
      public final x_2 a(l_2 gson, gc.a_2 typeToken) {
         x_2 adapter;
         if(typeToken.a == Date.class) {
            adapter = new SqlDateAdapter(0);
         } else {
            adapter = null;
         }

         return adapter;
      }
   };
   /**
    * The pattern uses the default locale and time zone in effect when the adapter is built, so
    * month names follow that locale.
    */
   public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

   private SqlDateAdapter() {
   }

   public SqlDateAdapter(int unused) {
      this();
   }

   @Override
   public final Object a(hc.a_2 reader) {
      // token 9 marks a JSON null
      if(reader.Y() == 9) {
         reader.U();
         return null;
      }
      String text = reader.W();
      Date date;
      // SimpleDateFormat isn't thread-safe, so all parsing and formatting runs under this
      // adapter's lock.
      synchronized(this) {
         TimeZone timeZone = this.dateFormat.getTimeZone();
         try {
            java.util.Date parsed = this.dateFormat.parse(text);
            // Only the milliseconds carry over from the parsed java.util.Date into the new
            // java.sql.Date.
            date = new Date(parsed.getTime());
         } catch(ParseException e) {
            // A parse failure is rethrown with the input text and the reader's current path, and
            // the ParseException is kept as the cause.
            throw new o_2("Failed parsing '" + text + "' as SQL Date; at path " + reader.K(true), e);
         } finally {
            // Restoring the time zone in finally leaves the shared formatter's zone unchanged
            // whether or not the parse succeeds.
            this.dateFormat.setTimeZone(timeZone);
         }
      }
      return date;
   }

   @Override
   public final void b(hc.b_2 writer, Object value) throws IOException {
      Date date = (Date)value;
      if(date == null) {
         writer.L();
         return;
      }
      String text;
      synchronized(this) {
         text = this.dateFormat.format(date);
      }
      writer.T(text);
   }
}
