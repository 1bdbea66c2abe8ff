/*
 * Runnable that carries a PaymentPoller's order-status polling one step further. It asks the
 * poller for the order's status again with the same creation, attempt and callback, and a retry
 * count one higher. Whatever the mode, this happens only while the poller still reports the
 * attempt as active, so a replaced attempt stops here.
 */
package app.callback3;

import com.obdavio.qinghuan.network.PaymentOrderCreation;

import kotlin.jvm.functions.Function1;

public final class PaymentRetryTask implements Runnable {
    public final int mode;
    public final PaymentPoller owner;
    public final int attempt;
    public final PaymentOrderCreation creation;
    public final int retryCount;
    public final Function1 callback;

    public PaymentRetryTask(PaymentPoller owner, int attempt, PaymentOrderCreation creation, int retryCount, Function1 callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.attempt = attempt;
        this.creation = creation;
        this.retryCount = retryCount;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // 请求仍有效时继续下一次查询
                if (owner.isActive(attempt)) {
                    // For example, a task made with retryCount 2 queries with 3.
                    owner.queryOrderStatus(creation, attempt, retryCount + 1, callback);
                }
                break;
            default:
                if (owner.isActive(attempt)) {
                    owner.queryOrderStatus(creation, attempt, retryCount + 1, callback);
                }
                break;
        }
    }
}
