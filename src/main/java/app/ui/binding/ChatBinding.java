/*
 * Holds the chat screen's views in final fields, set once by the public constructor from views the
 * caller has already found; nothing here inflates a layout or looks up an id. Each alias field is
 * assigned from the same constructor argument as its primary field, so both names point to one
 * view object. A change of text, visibility or listener made through one name shows through every
 * other. getRoot returns the root argument, not chatRoot.
 */
package app.ui.binding;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Views of the chat screen (activity_chat). ChatActivity looks them up itself and passes them in;
 * the layout root is passed twice, as the root and as chatRoot. Some views are also known by a
 * second name that the chat helpers use: emojiPanel is the accessory panel, inputEdit and inputField
 * the message input, nameView and n the title, statusView the status line, l and scrollView the
 * message scroll view, scrollContent and bottomAnchor the message column, holdToTalkButton the
 * hold-to-talk button, and the quickPhrase* names the quick phrase bar views.
 */
public final class ChatBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView backButton;

    @NonNull
    public final FrameLayout chatAccessoryPanel;

    /**
     * emojiPanel holds the same FrameLayout as chatAccessoryPanel. Showing or hiding the panel
     * through either field acts on the single view.
     */
    @NonNull
    public final FrameLayout emojiPanel;

    @NonNull
    public final LinearLayout chatContent;

    @NonNull
    public final LinearLayout chatIdentityBlock;

    @NonNull
    public final TextView chatIntimacy;

    @NonNull
    public final LinearLayout chatQuickPhraseBar;

    @NonNull
    public final LinearLayout quickPhraseRow;

    @NonNull
    public final LinearLayout chatQuickPhrasesContainer;

    @NonNull
    public final LinearLayout quickPhraseContainer;

    @NonNull
    public final TextView chatQuickPhrasesEdit;

    @NonNull
    public final TextView quickPhraseMore;

    @NonNull
    public final HorizontalScrollView chatQuickPhrasesScroll;

    @NonNull
    public final HorizontalScrollView quickPhraseScroll;

    @NonNull
    public final LinearLayout chatRoot;

    @NonNull
    public final ScrollView chatScroll;

    @NonNull
    public final ScrollView scrollView;

    /**
     * l is assigned from the chatScroll argument, so l, scrollView and chatScroll can be used in
     * place of one another, for example for smoothScrollTo.
     */
    @NonNull
    public final ScrollView l;

    @NonNull
    public final TextView chatStatus;

    @NonNull
    public final TextView statusView;

    @NonNull
    public final TextView chatTitle;

    @NonNull
    public final TextView nameView;

    @NonNull
    public final TextView n;

    @NonNull
    public final TextView chatUnreadBadge;

    @NonNull
    public final ImageView emojiButton;

    @NonNull
    public final ImageView giftButton;

    @NonNull
    public final ImageView imageButton;

    @NonNull
    public final EditText messageInput;

    @NonNull
    public final EditText inputEdit;

    @NonNull
    public final EditText inputField;

    @NonNull
    public final LinearLayout messagesContainer;

    @NonNull
    public final LinearLayout scrollContent;

    /**
     * bottomAnchor and scrollContent both hold messagesContainer. Messages added through any of
     * the three names go into the same column.
     */
    @NonNull
    public final LinearLayout bottomAnchor;

    @NonNull
    public final TextView recordingOverlay;

    @NonNull
    public final ImageView sendButton;

    @NonNull
    public final ImageView settingsButton;

    @NonNull
    public final ImageView videoButton;

    @NonNull
    public final ImageView voiceButton;

    @NonNull
    public final TextView voiceHoldButton;

    @NonNull
    public final TextView holdToTalkButton;

    public ChatBinding(
        @NonNull LinearLayout root,
        @NonNull ImageView backButton,
        @NonNull FrameLayout chatAccessoryPanel,
        @NonNull LinearLayout chatContent,
        @NonNull LinearLayout chatIdentityBlock,
        @NonNull TextView chatIntimacy,
        @NonNull LinearLayout chatQuickPhraseBar,
        @NonNull LinearLayout chatQuickPhrasesContainer,
        @NonNull TextView chatQuickPhrasesEdit,
        @NonNull HorizontalScrollView chatQuickPhrasesScroll,
        @NonNull LinearLayout chatRoot,
        @NonNull ScrollView chatScroll,
        @NonNull TextView chatStatus,
        @NonNull TextView chatTitle,
        @NonNull TextView chatUnreadBadge,
        @NonNull ImageView emojiButton,
        @NonNull ImageView giftButton,
        @NonNull ImageView imageButton,
        @NonNull EditText messageInput,
        @NonNull LinearLayout messagesContainer,
        @NonNull TextView recordingOverlay,
        @NonNull ImageView sendButton,
        @NonNull ImageView settingsButton,
        @NonNull ImageView videoButton,
        @NonNull ImageView voiceButton,
        @NonNull TextView voiceHoldButton
    ) {
        this.rootView = root;
        this.backButton = backButton;
        this.chatAccessoryPanel = chatAccessoryPanel;
        // Each alias is assigned on the line right after its primary field, from the same
        // parameter. A new alias needs both a field and a line here, because a final field must be
        // assigned exactly once in the constructor.
        this.emojiPanel = chatAccessoryPanel;
        this.chatContent = chatContent;
        this.chatIdentityBlock = chatIdentityBlock;
        this.chatIntimacy = chatIntimacy;
        this.chatQuickPhraseBar = chatQuickPhraseBar;
        this.quickPhraseRow = chatQuickPhraseBar;
        this.chatQuickPhrasesContainer = chatQuickPhrasesContainer;
        this.quickPhraseContainer = chatQuickPhrasesContainer;
        this.chatQuickPhrasesEdit = chatQuickPhrasesEdit;
        this.quickPhraseMore = chatQuickPhrasesEdit;
        this.chatQuickPhrasesScroll = chatQuickPhrasesScroll;
        this.quickPhraseScroll = chatQuickPhrasesScroll;
        // chatRoot is stored from its own argument and not from root. chatRoot and getRoot() are
        // therefore the same view only when the caller passes the same LinearLayout for both.
        this.chatRoot = chatRoot;
        this.chatScroll = chatScroll;
        this.scrollView = chatScroll;
        this.l = chatScroll;
        this.chatStatus = chatStatus;
        this.statusView = chatStatus;
        this.chatTitle = chatTitle;
        this.nameView = chatTitle;
        this.n = chatTitle;
        this.chatUnreadBadge = chatUnreadBadge;
        this.emojiButton = emojiButton;
        this.giftButton = giftButton;
        this.imageButton = imageButton;
        this.messageInput = messageInput;
        this.inputEdit = messageInput;
        this.inputField = messageInput;
        this.messagesContainer = messagesContainer;
        this.scrollContent = messagesContainer;
        this.bottomAnchor = messagesContainer;
        this.recordingOverlay = recordingOverlay;
        this.sendButton = sendButton;
        this.settingsButton = settingsButton;
        this.videoButton = videoButton;
        this.voiceButton = voiceButton;
        this.voiceHoldButton = voiceHoldButton;
        this.holdToTalkButton = voiceHoldButton;
    }

    /**
     * This returns whatever was passed as root. It is the view to give to setContentView or to
     * attach to a parent.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
