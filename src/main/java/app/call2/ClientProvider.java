/*
 * Zero-argument function whose result depends on kind. Kind 0 builds a new API client for the
 * choice activity, and any other kind returns the activity intent's "person_id" extra. The person
 * id is never null: an absent extra yields an empty string, so callers see emptiness rather than
 * null.
 */
package app.call2;

import android.app.Activity;

import com.obdavio.qinghuan.call.CallChoiceActivity;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import kotlin.jvm.functions.Function0;

public final class ClientProvider implements Function0 {
    public final int kind;
    public final CallChoiceActivity activity;

    public ClientProvider(CallChoiceActivity callChoiceActivity, int kind) {
        this.kind = kind;
        this.activity = callChoiceActivity;
    }

    public final Object invoke() {
        int kind = this.kind;
        Activity act = this.activity;
        switch (kind) {
            case 0: {
                int flag = CallChoiceActivity.DEFAULT_FLAG;
                return new QinghuanApiClient(act);
            }

            default: {
                int flag = CallChoiceActivity.DEFAULT_FLAG;
                String id = act.getIntent().getStringExtra("person_id");
                String personId;
                if (id == null) {
                    personId = "";
                } else {
                    personId = id;
                }

                return personId;
            }
        }
    }
}
