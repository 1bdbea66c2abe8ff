/*
 * Base body type whose byteStream and close both go through source(); a subclass that returned a
 * new source on each call would have close act on a different source than the one read.
 */
package app.network.client;

import java.io.Closeable;
import java.io.InputStream;

import app.network.io.BufferedSource;
import app.network.util.IoUtil;

public abstract class ResponseBody implements Closeable {
    public final InputStream byteStream() {
        return source().inputStream();
    }

    public abstract long contentLength();

    public abstract MediaType contentType();

    public abstract BufferedSource source();

    @Override
    public final void close() {
        IoUtil.closeQuietly(source());
    }
}
