/*
 * Handles three kinds of click chosen by index: 0 finishes the activity, 1 saves the current page,
 * and any other index reloads settings. Saving reads the page mode ordinal: ordinal 1 submits
 * stealth settings, ordinal 2 submits message, voice and video charges, and other ordinals do
 * nothing. Both saves need a valid session, no save or load in flight, and a blank loadError. They
 * validate first, then write saveMessage and re-render on failure. Otherwise they set saving,
 * clear the message, re-render and send the request with a result handler.
 */
package app.settings;

import android.view.View;

import com.obdavio.qinghuan.network.RemoteChargeSettings;
import com.obdavio.qinghuan.settings.SocialPreferencesActivity;

import java.util.Set;

import app.callbacks.ApiResultHandler;
import kotlin.Triple;
import kotlin.text.StringsKt;

/** 点击：关闭、保存、重试。 */
public final class SocialPreferencesClickListener implements View.OnClickListener {
    public final int index;
    public final SocialPreferencesActivity activity;

    public SocialPreferencesClickListener(SocialPreferencesActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 0:
                activity.finish();
                return;
            case 1:
                // Branches on the enum ordinal, so reordering the page mode enum's constants
                // changes which save runs. Every inner path returns, so control never falls
                // through to loadSettings.
                switch (activity.getPageMode().ordinal()) {
                    case 1:
                        // The saving flag blocks a second submit while a request is pending;
                        // stealthSettings must also be loaded.
                        if (activity.isSessionValid() && !activity.saving && !activity.loading && StringsKt.isBlank(activity.loadError)
                                && activity.stealthSettings != null) {
                            Set<String> hiddenIds = activity.stealthSettings.getHiddenUserIds();
                            // Ids that fail validation stop the save with a message, and no
                            // request is sent.
                            if (!SettingsValidator.allPositiveIntegers(hiddenIds)) {
                                activity.saveMessage = "隐身名单格式无效或超过 100 人，请重新选择。";
                                activity.renderContent();
                                return;
                            }
                            boolean enabled = activity.stealth;
                            // saving is set and the UI re-rendered before the request, so the
                            // pending state shows while waiting. The handler gets enabled and
                            // hiddenIds to act on the reply.
                            activity.saving = true;
                            activity.saveMessage = "";
                            activity.renderContent();
                            activity.getApiClient().saveStealthSettings(enabled, hiddenIds, new ApiResultHandler(activity, enabled, hiddenIds, 1));
                        }
                        return;
                    case 2:
                        if (activity.isSessionValid() && !activity.saving && !activity.loading && StringsKt.isBlank(activity.loadError)) {
                            RemoteChargeSettings settings = activity.chargeSettings;
                            // With no charge settings loaded there is nothing to validate against,
                            // so the click is ignored.
                            if (settings == null) {
                                return;
                            }
                            int msgVal = activity.messageCharge;
                            // Each amount must be one of the allowed options for its channel. The
                            // checks run in the order message, voice, video, and the first failure
                            // stops the save with the same message.
                            if (!SettingsValidator.isValidChoice(msgVal, settings.getOptions().getMessage())) {
                                activity.saveMessage = "所选价格已不在平台允许范围，请重新同步。";
                                activity.renderContent();
                                return;
                            }
                            int voiceVal = activity.voiceCharge;
                            if (!SettingsValidator.isValidChoice(voiceVal, settings.getOptions().getVoice())) {
                                activity.saveMessage = "所选价格已不在平台允许范围，请重新同步。";
                                activity.renderContent();
                                return;
                            }
                            int videoVal = activity.videoCharge;
                            if (SettingsValidator.isValidChoice(videoVal, settings.getOptions().getVideo())) {
                                // The three values go to the handler as one Triple, and to the
                                // request unpacked. Example: message 10, voice 20 and video 30
                                // give Triple(10, 20, 30) and saveChargeSettings(10, 20, 30,
                                // handler).
                                Triple<Integer, Integer, Integer> payload = new Triple<>(msgVal, voiceVal, videoVal);
                                activity.saving = true;
                                activity.saveMessage = "";
                                activity.renderContent();
                                int text = ((Number) payload.getFirst()).intValue();
                                int voiceAmount = ((Number) payload.getSecond()).intValue();
                                int videoAmount = ((Number) payload.getThird()).intValue();
                                callbacks.ApiResultHandler callbacks = new callbacks.ApiResultHandler(activity, payload, 14);
                                activity.getApiClient().saveChargeSettings(text, voiceAmount, videoAmount, callbacks);
                                return;
                            }
                            activity.saveMessage = "所选价格已不在平台允许范围，请重新同步。";
                            activity.renderContent();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                activity.loadSettings();
                return;
        }
    }
}
