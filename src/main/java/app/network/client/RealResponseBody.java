/*
 * Body backed by a given SourceBuffer and a preset length; contentType is always null, and the
 * inherited byteStream and close both act on that one buffer.
 */
package app.network.client;

import app.network.io.BufferedSource;
import app.network.io.SourceBuffer;

public final class RealResponseBody extends ResponseBody {
    public final long length;
    public final SourceBuffer buffer;

    public RealResponseBody(long j, SourceBuffer sourceBuffer) {
        this.length = j;
        this.buffer = sourceBuffer;
    }

    @Override
    public final long contentLength() {
        return this.length;
    }

    @Override
    public final MediaType contentType() {
        return null;
    }

    @Override
    public final BufferedSource source() {
        return this.buffer;
    }
}
