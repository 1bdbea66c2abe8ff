/*
 * Holds the profile setup screen's views in final fields filled once by the constructor, with the
 * root kept private and handed out only by getRoot. Two fields are second names for views already
 * held, so a change through either name reaches the same widget.
 */
package app.chat.util;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Views of the profile setup screen (activity_profile_setup). ProfileSetupActivity looks them up
 * itself and passes them in. birthdayValue is the birthday button, which shows the chosen date, and
 * randomNicknameButton the random name button, under the names the profile callbacks use.
 */
public final class ProfileSetupBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout avatarButton;

    @NonNull
    public final ImageView avatarEditButton;

    @NonNull
    public final ImageView avatarPreview;

    @NonNull
    public final TextView backButton;

    @NonNull
    public final TextView birthdayButton;

    /**
     * The same TextView object as birthdayButton, so writing the chosen date here changes the
     * button's own text.
     */
    @NonNull
    public final TextView birthdayValue;

    @NonNull
    public final TextView completeButton;

    @NonNull
    public final TextView femaleButton;

    @NonNull
    public final EditText inviteCodeInput;

    @NonNull
    public final TextView maleButton;

    @NonNull
    public final EditText nicknameInput;

    @NonNull
    public final TextView randomNameButton;

    /**
     * The same TextView object as randomNameButton, taken from that one constructor argument.
     */
    @NonNull
    public final TextView randomNicknameButton;

    /**
     * Takes twelve views yet fills thirteen public fields and the root; nothing is checked here,
     * so callers must pass views already found in the inflated layout.
     */
    public ProfileSetupBinding(
        @NonNull LinearLayout root,
        @NonNull FrameLayout avatarButton,
        @NonNull ImageView avatarEditButton,
        @NonNull ImageView avatarPreview,
        @NonNull TextView backButton,
        @NonNull TextView birthdayButton,
        @NonNull TextView completeButton,
        @NonNull TextView femaleButton,
        @NonNull EditText inviteCodeInput,
        @NonNull TextView maleButton,
        @NonNull EditText nicknameInput,
        @NonNull TextView randomNameButton
    ) {
        this.rootView = root;
        this.avatarButton = avatarButton;
        this.avatarEditButton = avatarEditButton;
        this.avatarPreview = avatarPreview;
        this.backButton = backButton;
        this.birthdayButton = birthdayButton;
        // A second name for the birthday button, not a separate view.
        this.birthdayValue = birthdayButton;
        this.completeButton = completeButton;
        this.femaleButton = femaleButton;
        this.inviteCodeInput = inviteCodeInput;
        this.maleButton = maleButton;
        this.nicknameInput = nicknameInput;
        this.randomNameButton = randomNameButton;
        // A second name for the random name button.
        this.randomNicknameButton = randomNameButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
