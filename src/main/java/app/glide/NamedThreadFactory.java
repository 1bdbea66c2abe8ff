/*
 * A thread factory that names each new thread and sets its daemon flag according to the kind
 * chosen at construction. Most kinds produce daemon threads with a fixed name. Two kinds append a
 * number taken from a shared atomic counter, so threads of those kinds get distinct names.
 */
package app.glide;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
   // selects the thread name and daemon flag used by newThread
   public final int kind;

   public NamedThreadFactory(int kind) {
      this.kind = kind;
   }

   public final Thread newThread(Runnable runnable) {
      // Kind 2 alone never calls setDaemon, so its threads take their daemon status from the
      // thread that creates them.
      switch(this.kind) {
         case 0: {
            Thread thread = new Thread(runnable, "sampleapp-glide-retire");
            thread.setDaemon(true);
            return thread;
         }
         case 1: {
            // The number is the next value of PickedMediaUtils.importThreadCounter, which is
            // incremented for each thread, so the first import thread gets 1.
            Thread thread = new Thread(runnable, f1.i_2.o(PickedMediaUtils.importThreadCounter.incrementAndGet(), "sampleapp-media-import-"));
            thread.setDaemon(true);
            return thread;
         }
         case 2:
            return new Thread(runnable, "SVGAParser-Thread-" + kd.l_2.b.getAndIncrement());
         case 3: {
            Thread thread = new Thread(runnable, "sampleapp-alipay");
            thread.setDaemon(true);
            return thread;
         }
         case 4: {
            Thread thread = new Thread(runnable, "sampleapp-alipay-auth");
            thread.setDaemon(true);
            return thread;
         }
         case 5: {
            Thread thread = new Thread(runnable, "sampleapp-cache-maintenance");
            thread.setDaemon(true);
            return thread;
         }
         case 6: {
            Thread thread = new Thread(runnable, "sampleapp-startup-legacy-cleanup");
            thread.setDaemon(true);
            return thread;
         }
         // Any kind outside 0 to 6, including negative values, ends up here.
         default: {
            Thread thread = new Thread(runnable, "sampleapp-chat-sticker");
            thread.setDaemon(true);
            return thread;
         }
      }
   }
}
