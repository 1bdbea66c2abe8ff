/*
 * Hands a finished value to its callback by kind: kind 0 treats it as a HistoryResult for a
 * ChatHistoryCallback, and any other kind as a CachedChatSnapshot for a ChatActivityCallback. Both
 * branches call complete on the slot before checking cancellation.
 */
package chat.cache;

import com.obdavio.qinghuan.network.ApiRequestSlot;

import app.chat.ChatActivityCallback;
import app.chat.ChatHistoryCallback;
import kotlin.jvm.functions.Function1;

// Delivers a value to its callback only if the request is still current and the repository is not cancelled.
public final class ResultDispatchTask implements Runnable {
    public final int kind;
    public final ApiRequestSlot slot;
    public final long generation;
    public final ChatSyncRepository repository;
    public final Function1 callback;
    public final Object value;

    public ResultDispatchTask(ApiRequestSlot apiRequestSlot, long generation, ChatSyncRepository chatSyncRepository, Function1 callback, Object value, int kind) {
        this.kind = kind;
        this.slot = apiRequestSlot;
        this.generation = generation;
        this.repository = chatSyncRepository;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ChatHistoryCallback historyCallback = (ChatHistoryCallback) this.callback;
                HistoryResult result = (HistoryResult) this.value;
                // Because && short-circuits, complete is called on every run, while the callback
                // fires only when complete returns true and the repository is not cancelled.
                if (this.slot.complete(this.generation) && !this.repository.cancelled.get()) {
                    historyCallback.invoke(result);
                }
                return;
            }
            default: {
                ChatActivityCallback activityCallback = (ChatActivityCallback) this.callback;
                // A null snapshot, as produced when the load failed, is passed through to the
                // callback unchanged.
                CachedChatSnapshot snapshot = (CachedChatSnapshot) this.value;
                if (this.slot.complete(this.generation) && !this.repository.cancelled.get()) {
                    activityCallback.invoke(snapshot);
                }
                return;
            }
        }
    }
}
