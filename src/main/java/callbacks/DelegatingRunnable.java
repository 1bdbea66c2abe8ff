/*
 * Runnable that advances a GiftOverlayQueue to its next item by calling skipCurrent; both modes do
 * the same thing.
 */
package callbacks;

public final class DelegatingRunnable implements Runnable {
    public final int mode;

    public final GiftOverlayQueue target;

    public DelegatingRunnable(GiftOverlayQueue giftOverlayQueue, int i) {
        this.mode = i;
        this.target = giftOverlayQueue;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        GiftOverlayQueue giftOverlayQueue = this.target;
        switch (i) {
            case 0:
                giftOverlayQueue.skipCurrent();
                return;
            default:
                giftOverlayQueue.skipCurrent();
                return;
        }
    }
}
