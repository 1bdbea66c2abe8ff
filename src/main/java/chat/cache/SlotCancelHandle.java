/*
 * Adapts an ApiRequestSlot to the ApiRequestHandle interface, so callers holding only the handle
 * can cancel the request, and cancel forwards to the slot.
 */
package chat.cache;

import com.obdavio.qinghuan.network.ApiRequestHandle;
import com.obdavio.qinghuan.network.ApiRequestSlot;

public final class SlotCancelHandle implements ApiRequestHandle {
    public final int kind;
    public final ApiRequestSlot slot;

    public SlotCancelHandle(ApiRequestSlot apiRequestSlot, int kind) {
        this.kind = kind;
        this.slot = apiRequestSlot;
    }

    @Override
    public final void cancel() {
        // Both branches call slot.cancel, so kind has no effect on what cancel does.
        switch (this.kind) {
            case 0:
                this.slot.cancel();
                return;
            default:
                this.slot.cancel();
                return;
        }
    }
}
