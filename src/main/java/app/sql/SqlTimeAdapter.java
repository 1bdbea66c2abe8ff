/*
 * Converts java.sql.Time values to and from JSON strings in a 12-hour "hh:mm:ss" pattern followed
 * by an AM/PM marker. FACTORY supplies an adapter only for the exact java.sql.Time class, and
 * returns null for any other type. Reads and writes share one SimpleDateFormat and lock on the
 * adapter.
 */
package app.sql;

import java.io.IOException;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import zb.l_2;
import zb.o_2;
import zb.x_2;
import zb.y_2;

public final class SqlTimeAdapter extends x_2 {
   public static final y_2 FACTORY = new y_2() {
      @Override
      public final x_2 a(l_2 gson, gc.a_2 typeToken) {
         x_2 adapter;
         if(typeToken.a == Time.class) {
            adapter = new SqlTimeAdapter(0);
         } else {
            adapter = null;
         }

         return adapter;
      }
   };
   /**
    * The pattern has no date fields, so a parsed value takes its date part from the formatter's
    * defaults; hours run 01 to 12, and the marker separates morning from afternoon.
    */
   public final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

   private SqlTimeAdapter() {
   }

   public SqlTimeAdapter(int unused) {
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
      Time time;
      // SimpleDateFormat isn't thread-safe, so the shared formatter is only used while holding
      // this adapter's lock.
      synchronized(this) {
         TimeZone timeZone = this.timeFormat.getTimeZone();
         try {
            Date parsed = this.timeFormat.parse(text);
            time = new Time(parsed.getTime());
         } catch(ParseException e) {
            // A parse failure is rethrown with the input text and the reader's path, and the
            // ParseException is kept as the cause.
            throw new o_2("Failed parsing '" + text + "' as SQL Time; at path " + reader.K(true), e);
         } finally {
            // Restoring the zone in finally means a failed parse can't leave the shared formatter
            // in a different zone.
            this.timeFormat.setTimeZone(timeZone);
         }
      }
      return time;
   }

   @Override
   public final void b(hc.b_2 writer, Object value) throws IOException {
      Time time = (Time)value;
      if(time == null) {
         writer.L();
         return;
      }
      String text;
      synchronized(this) {
         text = this.timeFormat.format(time);
      }
      writer.T(text);
   }
}
