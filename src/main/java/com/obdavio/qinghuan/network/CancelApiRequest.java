/*
 * Request handle whose cancel only delegates to ApiRequestHandle.Companion.cancelNone.
 */
package com.obdavio.qinghuan.network;

public final class CancelApiRequest implements ApiRequestHandle {

    @Override
    public final void cancel() {
        ApiRequestHandle.Companion.cancelNone();
    }
}
