/*
 * Takes an auth config callback and persists its settings to the "pref" shared preferences, also
 * updating static fields on AuthConfigStore. Base settings are applied first and
 * AuthConfigStore.sdkOptions is pushed into the SdkConfigProvider config. When config.b holds
 * JSON, the AuthConfigStore appliers and several keyed sections then run in a fixed order. All
 * writes go through one editor that is applied before each return. Inline sections swallow their
 * own errors so later ones still run, while a throw from an applier ends the run early.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.util3.AppUtils2;

import com.loc.n0_2;
import com.loc.v1_2;
import com.loc.x0_2;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthConfigHandler implements n0_2.b_2 
{
    public final Context context;

    public AuthConfigHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void onReceiveAuthConfig(n0_2.c_2 config) {
        JSONObject jsonObject;
        Context ctx = this.context;
        SharedPreferences.Editor editor = null;
        try {
            editor = AppUtils2.openPrefsEditor(ctx, "pref");
            AuthConfigStore.applyBaseConfig(config, editor);
            // Kept in its own try so a failure pushing SDK options does not stop the preference
            // writes.
            try {
                x0_2 locConfig = SdkConfigProvider.get();
                locConfig.a(AuthConfigStore.sdkOptions);
                v1_2.a(ctx, locConfig);
            } catch (Throwable th) {
            }
            jsonObject = config.b;
            // Without config.b only the base settings are persisted.
            if (jsonObject == null) {
                if (editor != null) {
                    try {
                        editor.apply();
                    } catch (Throwable th) {
                    }
                }
                return;
            }
            AuthConfigStore.applyContextConfig(ctx, jsonObject, editor);
            AuthConfigStore.applyPrimaryConfig(jsonObject, editor);
            AuthConfigStore.applySecondaryConfig(jsonObject, editor);
            try {
                JSONObject jsonObject3 = jsonObject.optJSONObject("15O");
                if (jsonObject3 != null) {
                    if (n0_2.a(jsonObject3.optString("able"), false)) {
                        JSONArray jsonArray = jsonObject3.optJSONArray("fl");
                        // The manufacturer test is a substring match on the array's JSON text, and
                        // an absent or empty fl list enables the section for every device.
                        if (jsonArray == null || jsonArray.length() <= 0 || jsonArray.toString().contains(Build.MANUFACTURER)) {
                            // iv is in seconds with a default of 30, so a missing iv gives 30000
                            // ms; -1 marks the section off and is stored the same way.
                            AuthConfigStore.intervalMillis = jsonObject3.optInt("iv", 30) * 1000;
                        } else {
                            AuthConfigStore.intervalMillis = -1;
                        }
                    } else {
                        AuthConfigStore.intervalMillis = -1;
                    }
                    AppUtils2.putPrefsLong(editor, "awsi", AuthConfigStore.intervalMillis);
                }
            } catch (Throwable th) {
            }
            try {
                JSONObject jsonObject4 = jsonObject.optJSONObject("15U");
                if (jsonObject4 != null) {
                    boolean a = n0_2.a(jsonObject4.optString("able"), true);
                    int optInt = jsonObject4.optInt("yn", AuthConfigStore.defaultLimit);
                    // A missing sysTime keeps the current static value rather than resetting it.
                    AuthConfigStore.systemTime = jsonObject4.optLong("sysTime", AuthConfigStore.systemTime);
                    AppUtils2.putPrefsBoolean(editor, "15ua", a);
                    AppUtils2.putPrefsInt(editor, "15un", optInt);
                    AppUtils2.putPrefsLong(editor, "15ust", AuthConfigStore.systemTime);
                }
            } catch (Throwable th) {
            }
            AuthConfigStore.applyLateConfig(jsonObject, editor);
            AuthConfigStore.applyFinalConfig(jsonObject, editor);
        } catch (Throwable th) {
            if (editor != null) {
                try {
                    editor.apply();
                } catch (Throwable th2) {
                }
            }
            return;
        }
        try {
            // getJSONObject throws when the key is absent or not an object, so the section is
            // skipped through the catch.
            JSONObject jsonObject2 = jsonObject.getJSONObject("197");
            if (jsonObject2 != null) {
                boolean a = n0_2.a(jsonObject2.optString("able"), false);
                AppUtils2.putPrefsBoolean(editor, "197a", a);
                if (a) {
                    AppUtils2.putPrefsString(editor, "197dv", jsonObject2.optString("sv", ""));
                    AppUtils2.putPrefsString(editor, "197tv", jsonObject2.optString("tv", ""));
                } else {
                    // When disabled, both strings are overwritten so earlier values do not linger.
                    AppUtils2.putPrefsString(editor, "197dv", "");
                    AppUtils2.putPrefsString(editor, "197tv", "");
                }
            }
        } catch (Throwable th) {
        }
        try {
            JSONObject jsonObject5 = jsonObject.getJSONObject("1A6");
            if (jsonObject5 != null) {
                boolean a = n0_2.a(jsonObject5.optString("ic"), false);
                AppUtils2.putPrefsBoolean(editor, "1A6", a);
                AuthConfigStore.featureEnabled = a;
            }
        } catch (Throwable th) {
        }
        if (editor != null) {
            try {
                editor.apply();
            } catch (Throwable th) {
            }
        }
    }
}
