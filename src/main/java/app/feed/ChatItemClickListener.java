package app.feed;

import android.view.View;

import com.obdavio.qinghuan.chat.ChatActivity;
import com.obdavio.qinghuan.main.DynamicImageViewerActivity;

import java.util.List;

/**
 * The kind passed in picks the branch. No branch changes any state or reads the clicked view.
 */
public final class ChatItemClickListener implements View.OnClickListener {
    public final int kind;

    public ChatItemClickListener(int i) {
        this.kind = i;
    }

    private final void handleClick(View view) {
    }

    @Override
    public final void onClick(View view) {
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
