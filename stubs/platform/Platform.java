// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in telsavik/LocationDispatcher.kt only; plain values, no engine results.
package platform;

/** Threads and the online request client of the AMap location SDK; getOrientation and getType hand on to Glide. */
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

    /** Glide's own header parsing over the given parsers. */
    @SuppressWarnings("unchecked")
    public static int getOrientation(java.util.List<?> parsers, java.io.InputStream stream,
            com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool pool) throws java.io.IOException {
        return com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation(
            (java.util.List<com.bumptech.glide.load.ImageHeaderParser>) parsers, stream, pool);
    }

    @SuppressWarnings("unchecked")
    public static com.bumptech.glide.load.ImageHeaderParser.ImageType getType(java.util.List<?> parsers, java.io.InputStream stream,
            com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool pool) throws java.io.IOException {
        return com.bumptech.glide.load.ImageHeaderParserUtils.getType(
            (java.util.List<com.bumptech.glide.load.ImageHeaderParser>) parsers, stream, pool);
    }
}
