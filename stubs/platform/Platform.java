// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package platform;

/** Threads and the online request client of the AMap location SDK. */
public final class Platform {
    public static class Threads {
        public Thread newThread(String name, int priority, Runnable task) {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        }
    }

    public static class RequestClient {
        public final java.util.List<Object> canceled = new java.util.ArrayList<>();

        public synchronized void cancelRequest(Object request) {
            canceled.add(request);
        }
    }

    public static final Threads threads = new Threads();
    private static final RequestClient client = new RequestClient();

    public static RequestClient requestClient() {
        return client;
    }
}
