/*
 * Opens the screen that matches a tap in the chat screen. When a chat screen is set, onClick hands
 * off to openFromChat, which picks by kind: open a profile, call the peer back, or show a message
 * image full screen. Each target screen is started from the chat activity with its extras. The
 * peer is read from the chat screen on every click, so a missing peer skips the branches that need
 * it. A listener built with only a kind has no chat screen and starts nothing.
 */
package app.feed;

import android.content.Intent;
import android.view.View;

import app.call2.CallMode;
import app.chat.ChatMessage;
import com.obdavio.qinghuan.call.CallActivity;
import com.obdavio.qinghuan.chat.ChatActivity;
import com.obdavio.qinghuan.chat.ChatImageViewerActivity;
import com.obdavio.qinghuan.people.UserProfileActivity;
import com.obdavio.qinghuan.profile.MyProfileActivity;
import com.obdavio.qinghuan.main.DynamicImageViewerActivity;

import java.util.List;

public final class ChatItemClickListener implements View.OnClickListener {
    /**
     * Picks the branch. 0 and 1 act as the constructors describe, and any other value takes the
     * image branch in openFromChat.
     */
    public final int kind;
    // Set only by the chat forms: the message row clicked and its screen.
    public final ChatMessage message;
    public final ChatActivity chat;

    /**
     * Leaves message and chat null, so onClick takes the kind switch below and never opens a
     * screen.
     */
    public ChatItemClickListener(int i) {
        this.kind = i;
        this.message = null;
        this.chat = null;
    }

    /** A message row's avatar (kind 0) or call label (kind 1) in a chat. */
    public ChatItemClickListener(ChatMessage message, ChatActivity chat, int i) {
        this.kind = i;
        this.message = message;
        this.chat = chat;
    }

    /** A chat image, opened full screen. */
    public ChatItemClickListener(ChatActivity chat, ChatMessage message) {
        this.kind = 2;
        this.message = message;
        this.chat = chat;
    }

    /**
     * Runs only when chat is set. Message must be non-null too, since every branch reads it.
     */
    private void openFromChat() {
        ChatActivity activity = this.chat;
        ChatMessage item = this.message;
        HomePerson peer = activity.getPeer();
        switch (this.kind) {
            case 0:
                // Own messages open the user's own profile with no peer id. Other messages need a
                // peer, or nothing happens.
                if (item.getMine()) {
                    activity.startActivity(new Intent(activity, MyProfileActivity.class));
                } else if (peer != null) {
                    activity.startActivity(new Intent(activity, UserProfileActivity.class).putExtra("person_id", peer.personId));
                }
                return;
            case 1:
                // A call record calls the peer again in the record's mode.
                if (peer != null) {
                    // The mode comes from the record text: content containing 视频 gives VIDEO, and
                    // anything else gives VOICE. The enum name is sent so the call screen can
                    // parse it back.
                    CallMode mode = item.getContent().contains("视频") ? CallMode.VIDEO : CallMode.VOICE;
                    activity.startActivity(new Intent(activity, CallActivity.class)
                            .putExtra("person_id", peer.personId)
                            .putExtra("mode", mode.name()));
                }
                return;
            default:
                // An empty media key falls back to the second key, so the viewer gets a version
                // string alongside the image URL held in content.
                String version = item.getMediaKey().isEmpty() ? item.getFallbackKey() : item.getMediaKey();
                activity.startActivity(new Intent(activity, ChatImageViewerActivity.class)
                        .putExtra("image_url", item.getContent())
                        .putExtra("image_version", version));
        }
    }

    private final void handleClick(View view) {
    }

    @Override
    public final void onClick(View view) {
        // A set chat screen takes priority over kind, so here kind matters only inside
        // openFromChat.
        if (this.chat != null) {
            openFromChat();
            return;
        }
        switch (this.kind) {
            case 0:
                return;
            case 1:
                // Reads the static only; the value is not used.
                int marker = DynamicImageViewerActivity.MARKER;
                return;
            default:
                List sharedItems = ChatActivity.SHARED_ITEMS;
                return;
        }
    }
}
