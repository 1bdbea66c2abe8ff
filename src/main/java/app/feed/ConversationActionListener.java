/*
 * Handles a confirm button on a conversation dialog and acts on one row through its page view
 * model. Mode 0 deletes locally: the peer's id joins the hidden set, read state is saved and the
 * list is redrawn before the toast. Other modes flip the row's pin flag on the server. They use
 * lastLoadedText as a one-at-a-time pending marker and pass a session proof to the result handler.
 */
package app.feed;

import android.content.DialogInterface;
import android.widget.Toast;

import com.obdavio.qinghuan.network.RemoteConversationSetting;

import callbacks.ApiResultHandler;
import app.auth.SessionProof;

import kotlin.text.StringsKt;

public final class ConversationActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ConversationViewModel page;
    public final Conversation row;

    public ConversationActionListener(ConversationViewModel conversationViewModel, Conversation conversation, int i) {
        this.mode = i;
        this.page = conversationViewModel;
        this.row = conversation;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The pressed button index is ignored. Only the mode given at construction picks the
        // action.
        switch (this.mode) {
            case 0:
                ConversationViewModel conversationViewModel = this.page;
                HomePerson homePerson = this.row.person;
                conversationViewModel.hiddenIds.add(homePerson.personId);
                conversationViewModel.saveReadState();
                conversationViewModel.renderConversations();
                Toast.makeText(conversationViewModel.activity, "会话及本地媒体已删除", 0).show();
                return;
            default:
                Conversation conversation = this.row;
                boolean wasPinned = conversation.pinned;
                HomePerson homePerson2 = conversation.person;
                boolean pinnedNext = !wasPinned;
                ConversationViewModel conversationViewModel2 = this.page;
                // Only one pin change may be pending at a time.
                if (StringsKt.isBlank(conversationViewModel2.lastLoadedText)) {
                    // With no session the code shows a toast and changes no state, so the marker
                    // stays blank.
                    SessionProof sessionProof = conversationViewModel2.contactRepository.currentSession();
                    if (sessionProof == null) {
                        Toast.makeText(conversationViewModel2.activity, "登录状态已失效，请重新登录", 0).show();
                        return;
                    }
                    // Setting the marker to this person's id before rendering makes any further
                    // pin tap return early until the marker is blank again.
                    conversationViewModel2.lastLoadedText = homePerson2.personId;
                    conversationViewModel2.renderConversations();
                    // Remark and mute are sent unchanged and only the pin flag is inverted; for
                    // example, a pinned row sends false.
                    conversationViewModel2.alertRepository.updateConversationSetting(new RemoteConversationSetting(homePerson2.personId, conversation.remarkName, conversation.muted, pinnedNext, 0L), new ApiResultHandler(conversationViewModel2, sessionProof, 4));
                    return;
                }
                return;
        }
    }
}
