/*
 * Creates a TimestampAdapter only for tokens whose a field is exactly Timestamp.class, and returns
 * null for any other type. The adapter wraps whatever gson.c returns for a java.util.Date token.
 */
package app.sql;

import java.sql.Timestamp;
import java.util.Date;

import zb.l_2;
import zb.x_2;
import zb.y_2;

public class TimestampAdapterFactory implements y_2 {
   @Override
   public final x_2 a(l_2 gson, gc.a_2 typeToken) {
      x_2 adapter;
      if(typeToken.a == Timestamp.class) {
         x_2 dateAdapter = gson.c(new gc.a_2<>(Date.class));
         adapter = new TimestampAdapter(dateAdapter);
      } else {
         adapter = null;
      }

      return adapter;
   }
}
