/*
 * Inflates the encounter screen and keeps each of its views in a final field. Because the
 * constructor is private, inflate is the only way to get an instance. inflate looks up each id
 * under the inflated root through the generic find, which types each view by the variable it is
 * assigned to, and passes the views to the constructor in parameter order. A view missing from the
 * layout makes inflate throw before any binding exists.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdavio.qinghuan.R;
import com.obdavio.qinghuan.ui.HeartbeatImageView;

/**
 * Views of the encounter screen (screen_encounter): the current and the next photo card, the
 * person's details, and the action card with greet, previous/next, voice, video and profile.
 * actionButton is the greet button under the name the deferred press animation uses.
 */
public final class ChatDialogBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout actionCard;

    @NonNull
    public final FrameLayout encounterPhotoFrame;

    @NonNull
    public final LinearLayout greetButton;

    @NonNull
    public final LinearLayout actionButton;

    /**
     * greetIcon is typed as HeartbeatImageView. If the layout declares some other view under
     * greetIcon, inflate fails with a ClassCastException when it assigns the found view.
     */
    @NonNull
    public final HeartbeatImageView greetIcon;

    @NonNull
    public final TextView greetLabel;

    @NonNull
    public final TextView nextButton;

    @NonNull
    public final FrameLayout nextEncounterPhotoFrame;

    @NonNull
    public final ImageView nextPersonImage;

    @NonNull
    public final TextView onlineCount;

    @NonNull
    public final TextView personAge;

    @NonNull
    public final TextView personBio;

    @NonNull
    public final ImageView personImage;

    @NonNull
    public final TextView personName;

    @NonNull
    public final TextView personPlace;

    @NonNull
    public final TextView personStatus;

    @NonNull
    public final TextView previousButton;

    @NonNull
    public final TextView profileActionLabel;

    @NonNull
    public final LinearLayout profileButton;

    @NonNull
    public final TextView videoAction;

    @NonNull
    public final TextView voiceAction;

    /**
     * The arguments come only from inflate, so each argument there must sit in the same position
     * as its parameter here. Most parameters are TextView, so a swap between two of them would
     * still compile.
     */
    private ChatDialogBinding(
        @NonNull FrameLayout root,
        @NonNull LinearLayout actionCard,
        @NonNull FrameLayout encounterPhotoFrame,
        @NonNull LinearLayout greetButton,
        @NonNull HeartbeatImageView greetIcon,
        @NonNull TextView greetLabel,
        @NonNull TextView nextButton,
        @NonNull FrameLayout nextEncounterPhotoFrame,
        @NonNull ImageView nextPersonImage,
        @NonNull TextView onlineCount,
        @NonNull TextView personAge,
        @NonNull TextView personBio,
        @NonNull ImageView personImage,
        @NonNull TextView personName,
        @NonNull TextView personPlace,
        @NonNull TextView personStatus,
        @NonNull TextView previousButton,
        @NonNull TextView profileActionLabel,
        @NonNull LinearLayout profileButton,
        @NonNull TextView videoAction,
        @NonNull TextView voiceAction
    ) {
        this.rootView = root;
        this.actionCard = actionCard;
        this.encounterPhotoFrame = encounterPhotoFrame;
        this.greetButton = greetButton;
        // actionButton holds the same LinearLayout as greetButton. A listener or animation set
        // through either name acts on the one view.
        this.actionButton = greetButton;
        this.greetIcon = greetIcon;
        this.greetLabel = greetLabel;
        this.nextButton = nextButton;
        this.nextEncounterPhotoFrame = nextEncounterPhotoFrame;
        this.nextPersonImage = nextPersonImage;
        this.onlineCount = onlineCount;
        this.personAge = personAge;
        this.personBio = personBio;
        this.personImage = personImage;
        this.personName = personName;
        this.personPlace = personPlace;
        this.personStatus = personStatus;
        this.previousButton = previousButton;
        this.profileActionLabel = profileActionLabel;
        this.profileButton = profileButton;
        this.videoAction = videoAction;
        this.voiceAction = voiceAction;
    }

    /**
     * Returns the top view of screen_encounter, which inflate casts to FrameLayout.
     */
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates screen_encounter without a parent and binds its views; a missing view fails with the
     * resource name of its id.
     */
    @NonNull
    public static ChatDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root's layout_* attributes have no parent
        // to turn them into LayoutParams, so they are not applied. The caller attaches the
        // returned root itself.
        View view = inflater.inflate(R.layout.screen_encounter, null, false);
        // The top element of screen_encounter must be a FrameLayout, otherwise this cast throws
        // ClassCastException.
        FrameLayout root = (FrameLayout) view;
        LinearLayout actionCard = find(view, R.id.actionCard);
        FrameLayout encounterPhotoFrame = find(view, R.id.encounterPhotoFrame);
        LinearLayout greetButton = find(view, R.id.greetButton);
        // find's T is inferred from the variable's type, and the unchecked cast is checked on
        // assignment. A view of the wrong class therefore throws ClassCastException here, not the
        // NullPointerException that find throws for a missing view.
        HeartbeatImageView greetIcon = find(view, R.id.greetIcon);
        TextView greetLabel = find(view, R.id.greetLabel);
        TextView nextButton = find(view, R.id.nextButton);
        FrameLayout nextEncounterPhotoFrame = find(view, R.id.nextEncounterPhotoFrame);
        ImageView nextPersonImage = find(view, R.id.nextPersonImage);
        TextView onlineCount = find(view, R.id.onlineCount);
        TextView personAge = find(view, R.id.personAge);
        TextView personBio = find(view, R.id.personBio);
        ImageView personImage = find(view, R.id.personImage);
        TextView personName = find(view, R.id.personName);
        TextView personPlace = find(view, R.id.personPlace);
        TextView personStatus = find(view, R.id.personStatus);
        TextView previousButton = find(view, R.id.previousButton);
        TextView profileActionLabel = find(view, R.id.profileActionLabel);
        LinearLayout profileButton = find(view, R.id.profileButton);
        TextView videoAction = find(view, R.id.videoAction);
        TextView voiceAction = find(view, R.id.voiceAction);
        // The argument order mirrors the constructor's parameters; greetButton is passed once and
        // also becomes actionButton.
        return new ChatDialogBinding(root, actionCard, encounterPhotoFrame, greetButton, greetIcon, greetLabel, nextButton, nextEncounterPhotoFrame, nextPersonImage, onlineCount, personAge, personBio, personImage, personName, personPlace, personStatus, previousButton, profileActionLabel, profileButton, videoAction, voiceAction);
    }

    /**
     * findViewById searches root and all its descendants and returns the first match, so an id
     * used twice in the layout binds only the first such view.
     */
    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            // getResourceName gives the package:type/entry form. A missing greetButton, for
            // example, reports "Missing required view with ID:
            // com.obdavio.qinghuan:id/greetButton".
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
