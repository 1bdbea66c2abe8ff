/*
 * Builds, on each invoke, one of three objects for a SpeedMatchActivity, chosen by the kind fixed
 * at construction: a QinghuanApiClient, the CallMode named by the activity intent's "mode" extra,
 * or a DiscoveryRepository.
 */
package app.actions;

import android.app.Activity;

import sollatix.DiscoveryRepository;

import app.call2.CallMode;

import com.obdavio.qinghuan.match.SpeedMatchActivity;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import kotlin.jvm.functions.Function0;

public final class SpeedMatchFactory implements Function0 {
    public final SpeedMatchActivity activity;
    public final int kind;

    public SpeedMatchFactory(SpeedMatchActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Activity activity = this.activity;
        // Only kinds 0 and 1 are matched exactly; every other value, negatives included, yields
        // the repository.
        switch (this.kind) {
            case 0:
                return new QinghuanApiClient(activity);
            case 1:
                // Falls back to voice when the extra is missing or not a known mode
                try {
                    String mode = activity.getIntent().getStringExtra("mode");
                    // valueOf needs the exact constant name, so a differently cased string throws
                    // and lands in the catch.
                    return CallMode.valueOf(mode == null ? "VOICE" : mode);
                } catch (Throwable e) {
                    return CallMode.VOICE;
                }
            default:
                return new DiscoveryRepository(activity);
        }
    }
}
