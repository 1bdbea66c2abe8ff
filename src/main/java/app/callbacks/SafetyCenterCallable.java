/*
 * Supplies values for a safety-center activity, picking one of five actions by mode. It can finish
 * the activity, build an API client bound to it, or read the report reason, target label or target
 * user id from the launching intent. Each intent read returns a usable default instead of null.
 * The raw Function0 type lets one class return a different result type per mode.
 */
package app.callbacks;

import com.obdavio.qinghuan.network.QinghuanApiClient;
import com.obdavio.qinghuan.safety.SafetyCenterActivity;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class SafetyCenterCallable implements Function0 {

    public final int mode;
    public final SafetyCenterActivity activity;

    public SafetyCenterCallable(SafetyCenterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return finishActivity();
            case 1:
                return createApiClient();
            case 2:
                return readReportReason();
            case 3:
                return readTarget();
            default:
                return readTargetUserId();
        }
    }

    private final Unit finishActivity() {
        this.activity.finish();
        return Unit.INSTANCE;
    }

    private final QinghuanApiClient createApiClient() {
        return new QinghuanApiClient(this.activity);
    }

    private final ReportReason readReportReason() {
        Object result;
        try {
            String modeExtra = this.activity.getIntent().getStringExtra("mode");
            result = ReportReason.valueOf(modeExtra != null ? modeExtra : "");
        } catch (Throwable err) {
            // The throwable is wrapped as a Result failure rather than rethrown, so the single
            // check below applies the fallback for any exception valueOf raises.
            result = ResultKt.createFailure(err);
        }
        // A missing or unknown mode falls back to FEEDBACK.
        if (result instanceof Result.Failure) {
            result = ReportReason.FEEDBACK;
        }
        // The cast holds because by now result is either a parsed constant or the FEEDBACK
        // fallback.
        return (ReportReason) result;
    }

    private final String readTarget() {
        String target = this.activity.getIntent().getStringExtra("target");
        if (target == null) {
            target = "";
        }
        // A missing extra is first turned into an empty string. Null, empty and whitespace-only
        // targets therefore all show the generic placeholder "当前内容".
        return StringsKt.isBlank(target) ? "当前内容" : target;
    }

    private final String readTargetUserId() {
        String targetUserId = this.activity.getIntent().getStringExtra("target_user_id");
        // There is no blank check here. A missing id yields an empty string, while a
        // whitespace-only id is returned unchanged.
        return targetUserId != null ? targetUserId : "";
    }
}
