/*
 * One click handler is shared by the call-choice screen's buttons, and kind picks the action. Kind
 * 0 closes the screen, while 1 and 2 start a voice or a video call. Kind 3 checks the voice price,
 * and any higher kind checks the video price. The price branches do nothing when the person's
 * charge is already known. They ask the activity to refresh the person's info only when the charge
 * is missing and a non-blank sync error is present.
 */
package app.call2;

import android.view.View;

import app.feed.HomePerson;

import com.obdavio.qinghuan.call.CallChoiceActivity;

import kotlin.text.StringsKt;

public final class ChoiceClickListener implements View.OnClickListener {
    public final int kind;
    public final CallChoiceActivity activity;

    public ChoiceClickListener(CallChoiceActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onClick(View view) {
        CallChoiceActivity act = activity;
        switch (kind) {
            case 0: {
                int flag = CallChoiceActivity.DEFAULT_FLAG;
                act.finish();
                return;
            }

            case 1: {
                int flag = CallChoiceActivity.DEFAULT_FLAG;
                act.startCall(CallMode.VOICE);
                return;
            }

            case 2: {
                int flag = CallChoiceActivity.DEFAULT_FLAG;
                act.startCall(CallMode.VIDEO);
                return;
            }

            case 3: {
                HomePerson person = this.activity.person;
                Integer voiceCharge = null;
                if (person != null) {
                    voiceCharge = person.voiceCharge;
                }

                // A null charge covers both a missing person and a person without a voice price.
                // With a blank sync error, no refresh is requested and the click does nothing.
                if (voiceCharge == null) {
                    if (!StringsKt.isBlank(this.activity.syncError)) {
                        this.activity.refreshPersonInfo();
                    }
                }

                return;
            }

            default: {
                HomePerson person = this.activity.person;
                Integer videoCharge = null;
                if (person != null) {
                    videoCharge = person.videoCharge;
                }

                if (videoCharge == null) {
                    if (!StringsKt.isBlank(this.activity.syncError)) {
                        this.activity.refreshPersonInfo();
                    }
                }
                break;
            }
        }
    }
}
