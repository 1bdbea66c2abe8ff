/*
 * Inflates a layout resource and gathers twenty-six views looked up by resource id, plus the
 * inflated root, into one object with a public final field per view. The static inflate method
 * looks the views up in a fixed order and casts each result to the class its field expects. Only
 * when every lookup is non-null does it call the constructor, which just stores the references.
 * The first lookup that returns null ends the chain, and a NullPointerException naming that id's
 * resource is thrown instead. The root is cast to FrameLayout and stored twice, as rootLayout and
 * as rootFrame.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.obdavio.qinghuan.R;

import viewutil.ViewFinder;

/**
 * Instances come either from inflate, where every field is a view of one inflated tree, or from
 * the public constructor, which accepts any views without checking them.
 */
public final class ProfileBinding {

    /**
     * When built by inflate, this is the same object as rootFrame: the inflated root cast to
     * FrameLayout.
     */
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final ImageView backButton;

    /**
     * Found under R.id.callButton as a LinearLayout; callIcon and callLabel are looked up
     * separately under their own ids.
     */
    @NonNull
    public final LinearLayout callButton;

    /**
     * Looked up by R.id.callButtonIcon, and callLabel below by R.id.callButtonLabel, so the field
     * names differ from the ids.
     */
    @NonNull
    public final ImageView callIcon;

    @NonNull
    public final TextView callLabel;

    @NonNull
    public final TextView followButton;

    /**
     * Found under R.id.messageButton as a LinearLayout, and paired with the icon and label fields
     * below, which come from R.id.messageButtonIcon and R.id.messageButtonLabel.
     */
    @NonNull
    public final LinearLayout messageButton;

    @NonNull
    public final ImageView messageIcon;

    @NonNull
    public final TextView messageLabel;

    @NonNull
    public final ImageView moreButton;

    /**
     * From R.id.personAgeStatus. Every field from here through vipBadge comes from an id with a
     * person prefix, such as personAvatar for avatar and personName for nameView.
     */
    @NonNull
    public final TextView ageStatus;

    @NonNull
    public final ImageView avatar;

    @NonNull
    public final TextView bio;

    @NonNull
    public final TextView genderBadge;

    /**
     * Holds the TextView found under R.id.personId, not a numeric value.
     */
    @NonNull
    public final TextView personId;

    @NonNull
    public final TextView nameView;

    @NonNull
    public final TextView onlineStatus;

    @NonNull
    public final TextView realNameBadge;

    @NonNull
    public final TextView realPersonBadge;

    @NonNull
    public final TextView socialView;

    @NonNull
    public final TextView vipBadge;

    @NonNull
    public final TextView photoCounter;

    /**
     * Cast to ViewPager2, so the layout must declare that widget under R.id.photoPager; any other
     * class there makes inflate throw ClassCastException instead of the missing-view exception.
     */
    @NonNull
    public final ViewPager2 photoPager;

    /**
     * Found under R.id.profileActions; contentLayout and factsContainer below come from
     * R.id.profileContent and R.id.profileFactsContainer.
     */
    @NonNull
    public final LinearLayout actionsLayout;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final LinearLayout factsContainer;

    /**
     * Not looked up by id: inflate casts the inflated root itself, so this field and rootLayout
     * refer to one view.
     */
    @NonNull
    public final FrameLayout rootFrame;

    /**
     * The last view that inflate looks up. The lookup runs after rootFrame is cast, so a root of
     * the wrong class fails before it is reached.
     */
    @NonNull
    public final LinearLayout tagsContainer;

    /**
     * Stores the arguments without checks. Most parameters are TextView, ImageView or
     * LinearLayout, so a swapped pair of the same class would still compile and fill the wrong
     * fields.
     */
    public ProfileBinding(
        @NonNull FrameLayout rootLayout,
        @NonNull ImageView backButton,
        @NonNull LinearLayout callButton,
        @NonNull ImageView callIcon,
        @NonNull TextView callLabel,
        @NonNull TextView followButton,
        @NonNull LinearLayout messageButton,
        @NonNull ImageView messageIcon,
        @NonNull TextView messageLabel,
        @NonNull ImageView moreButton,
        @NonNull TextView ageStatus,
        @NonNull ImageView avatar,
        @NonNull TextView bio,
        @NonNull TextView genderBadge,
        @NonNull TextView personId,
        @NonNull TextView nameView,
        @NonNull TextView onlineStatus,
        @NonNull TextView realNameBadge,
        @NonNull TextView realPersonBadge,
        @NonNull TextView socialView,
        @NonNull TextView vipBadge,
        @NonNull TextView photoCounter,
        @NonNull ViewPager2 photoPager,
        @NonNull LinearLayout actionsLayout,
        @NonNull LinearLayout contentLayout,
        @NonNull LinearLayout factsContainer,
        @NonNull FrameLayout rootFrame,
        @NonNull LinearLayout tagsContainer
    ) {
        // Each final field is assigned once. The order of these statements has no effect, since
        // each one only copies a reference.
        this.rootLayout = rootLayout;
        this.backButton = backButton;
        this.callButton = callButton;
        this.callIcon = callIcon;
        this.callLabel = callLabel;
        this.followButton = followButton;
        this.messageButton = messageButton;
        this.messageIcon = messageIcon;
        this.messageLabel = messageLabel;
        this.moreButton = moreButton;
        this.ageStatus = ageStatus;
        this.avatar = avatar;
        this.bio = bio;
        this.genderBadge = genderBadge;
        this.personId = personId;
        this.nameView = nameView;
        this.onlineStatus = onlineStatus;
        this.realNameBadge = realNameBadge;
        this.realPersonBadge = realPersonBadge;
        this.socialView = socialView;
        this.vipBadge = vipBadge;
        this.photoCounter = photoCounter;
        this.photoPager = photoPager;
        this.actionsLayout = actionsLayout;
        this.contentLayout = contentLayout;
        this.factsContainer = factsContainer;
        this.rootFrame = rootFrame;
        this.tagsContainer = tagsContainer;
    }

    /**
     * Each lookup runs only when all earlier ones returned non-null, so views are resolved
     * strictly in the order written, and the first miss skips every later lookup and falls through
     * to the throw. The returned binding is attached to no parent; adding rootLayout to a window
     * or container is left to the caller.
     */
    @NonNull
    public static ProfileBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and attachToRoot false, inflate returns the layout's own root view
        // unattached, and no parent is available to turn the root's layout_ attributes into
        // LayoutParams.
        View root = inflater.inflate(R.layout.activity_user_profile, null, false);
        // Tracks the view being looked up so a missing one can be reported by name.
        int id = R.id.backButton;
        // The cast runs on the lookup result before the null test. A null passes any cast, but a
        // view of another class throws ClassCastException here and bypasses the named message.
        ImageView backButton = (ImageView) ViewFinder.find(root, R.id.backButton);
        if (backButton != null) {
            // id is moved on before the lookup, so if this find returns null the throw reports
            // callButton rather than backButton.
            id = R.id.callButton;
            LinearLayout callButton = (LinearLayout) ViewFinder.find(root, R.id.callButton);
            if (callButton != null) {
                // Worked case: if backButton and callButton are found but R.id.callButtonIcon is
                // not, id ends as R.id.callButtonIcon, every later check is skipped, and the
                // exception message names that resource.
                id = R.id.callButtonIcon;
                ImageView callIcon = (ImageView) ViewFinder.find(root, R.id.callButtonIcon);
                if (callIcon != null) {
                    id = R.id.callButtonLabel;
                    TextView callLabel = (TextView) ViewFinder.find(root, R.id.callButtonLabel);
                    if (callLabel != null) {
                        id = R.id.followButton;
                        TextView followButton = (TextView) ViewFinder.find(root, R.id.followButton);
                        if (followButton != null) {
                            id = R.id.messageButton;
                            LinearLayout messageButton = (LinearLayout) ViewFinder.find(root, R.id.messageButton);
                            if (messageButton != null) {
                                id = R.id.messageButtonIcon;
                                ImageView messageIcon = (ImageView) ViewFinder.find(root, R.id.messageButtonIcon);
                                if (messageIcon != null) {
                                    id = R.id.messageButtonLabel;
                                    TextView messageLabel = (TextView) ViewFinder.find(root, R.id.messageButtonLabel);
                                    if (messageLabel != null) {
                                        id = R.id.moreButton;
                                        ImageView moreButton = (ImageView) ViewFinder.find(root, R.id.moreButton);
                                        if (moreButton != null) {
                                            id = R.id.personAgeStatus;
                                            // The cast to TextView means a different widget class
                                            // under this id fails with ClassCastException, not
                                            // with the missing-view message.
                                            TextView ageStatus = (TextView) ViewFinder.find(root, R.id.personAgeStatus);
                                            if (ageStatus != null) {
                                                id = R.id.personAvatar;
                                                ImageView avatar = (ImageView) ViewFinder.find(root, R.id.personAvatar);
                                                if (avatar != null) {
                                                    id = R.id.personBio;
                                                    TextView bio = (TextView) ViewFinder.find(root, R.id.personBio);
                                                    if (bio != null) {
                                                        id = R.id.personGenderBadge;
                                                        TextView genderBadge = (TextView) ViewFinder.find(root, R.id.personGenderBadge);
                                                        if (genderBadge != null) {
                                                            id = R.id.personId;
                                                            TextView personId = (TextView) ViewFinder.find(root, R.id.personId);
                                                            if (personId != null) {
                                                                id = R.id.personName;
                                                                TextView nameView = (TextView) ViewFinder.find(root, R.id.personName);
                                                                if (nameView != null) {
                                                                    id = R.id.personOnlineStatus;
                                                                    TextView onlineStatus = (TextView) ViewFinder.find(root, R.id.personOnlineStatus);
                                                                    if (onlineStatus != null) {
                                                                        id = R.id.personRealNameBadge;
                                                                        TextView realNameBadge = (TextView) ViewFinder.find(root, R.id.personRealNameBadge);
                                                                        if (realNameBadge != null) {
                                                                            id = R.id.personRealPersonBadge;
                                                                            TextView realPersonBadge = (TextView) ViewFinder.find(root, R.id.personRealPersonBadge);
                                                                            if (realPersonBadge != null) {
                                                                                id = R.id.personSocial;
                                                                                TextView socialView = (TextView) ViewFinder.find(root, R.id.personSocial);
                                                                                if (socialView != null) {
                                                                                    id = R.id.personVipBadge;
                                                                                    TextView vipBadge = (TextView) ViewFinder.find(root, R.id.personVipBadge);
                                                                                    if (vipBadge != null) {
                                                                                        id = R.id.photoCounter;
                                                                                        TextView photoCounter = (TextView) ViewFinder.find(root, R.id.photoCounter);
                                                                                        if (photoCounter != null) {
                                                                                            id = R.id.photoPager;
                                                                                            // photoPager is the only lookup cast to an androidx
                                                                                            // class; every other lookup is cast to an
                                                                                            // android.widget class.
                                                                                            ViewPager2 photoPager = (ViewPager2) ViewFinder.find(root, R.id.photoPager);
                                                                                            if (photoPager != null) {
                                                                                                id = R.id.profileActions;
                                                                                                LinearLayout actionsLayout = (LinearLayout) ViewFinder.find(root, R.id.profileActions);
                                                                                                if (actionsLayout != null) {
                                                                                                    id = R.id.profileContent;
                                                                                                    LinearLayout contentLayout = (LinearLayout) ViewFinder.find(root, R.id.profileContent);
                                                                                                    if (contentLayout != null) {
                                                                                                        id = R.id.profileFactsContainer;
                                                                                                        LinearLayout factsContainer = (LinearLayout) ViewFinder.find(root, R.id.profileFactsContainer);
                                                                                                        if (factsContainer != null) {
                                                                                                            // The root is cast here instead of being looked up,
                                                                                                            // and id is left unchanged, so a root that is not a
                                                                                                            // FrameLayout throws ClassCastException at this line
                                                                                                            // rather than being reported by name.
                                                                                                            FrameLayout rootFrame = (FrameLayout) root;
                                                                                                            id = R.id.tagsContainer;
                                                                                                            // The final lookup. Only after it succeeds do all
                                                                                                            // twenty-six found views and the root reach the
                                                                                                            // constructor.
                                                                                                            LinearLayout tagsContainer = (LinearLayout) ViewFinder.find(root, R.id.tagsContainer);
                                                                                                            if (tagsContainer != null) {
                                                                                                                // rootFrame is passed twice: first for the
                                                                                                                // rootLayout parameter and again, near the end, for
                                                                                                                // the rootFrame field.
                                                                                                                return new ProfileBinding(
                                                                                                                    rootFrame,
                                                                                                                    backButton,
                                                                                                                    callButton,
                                                                                                                    callIcon,
                                                                                                                    callLabel,
                                                                                                                    followButton,
                                                                                                                    messageButton,
                                                                                                                    messageIcon,
                                                                                                                    messageLabel,
                                                                                                                    moreButton,
                                                                                                                    ageStatus,
                                                                                                                    avatar,
                                                                                                                    bio,
                                                                                                                    genderBadge,
                                                                                                                    personId,
                                                                                                                    nameView,
                                                                                                                    onlineStatus,
                                                                                                                    realNameBadge,
                                                                                                                    realPersonBadge,
                                                                                                                    socialView,
                                                                                                                    vipBadge,
                                                                                                                    photoCounter,
                                                                                                                    photoPager,
                                                                                                                    actionsLayout,
                                                                                                                    contentLayout,
                                                                                                                    factsContainer,
                                                                                                                    rootFrame,
                                                                                                                    tagsContainer
                                                                                                                );
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when some lookup returned null, since the single success path returns
        // above. getResourceName turns the numeric id into its full package:type/entry name, so
        // the message identifies the missing view by name rather than by number.
        throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
}
