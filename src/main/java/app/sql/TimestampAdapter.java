/*
 * Reads and writes java.sql.Timestamp by delegating to an adapter for java.util.Date. Reading
 * turns the returned Date's milliseconds into a Timestamp and passes a null result through as
 * null. Writing hands the Timestamp straight to the Date adapter, which works because Timestamp
 * extends java.util.Date.
 */
package app.sql;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;

import zb.x_2;

public final class TimestampAdapter extends x_2 {
   public static final TimestampAdapterFactory FACTORY = new TimestampAdapterFactory();
   public final x_2 dateAdapter;

   public TimestampAdapter(x_2 dateAdapter) {
      this.dateAdapter = dateAdapter;
   }

   @Override
   public final Object a(hc.a_2 reader) throws hc.c_2, MalformedURLException, UnknownHostException {
      Date date = (Date)this.dateAdapter.a(reader);
      Timestamp timestamp = null;
      if(date != null) {
         // The Timestamp is built from whole milliseconds only, so any nanosecond detail is lost.
         timestamp = new Timestamp(date.getTime());
      }

      return timestamp;
   }

   @Override
   public final void b(hc.b_2 writer, Object value) throws IOException {
      Timestamp timestamp = (Timestamp)value;
      this.dateAdapter.b(writer, timestamp);
   }
}
