/*
 * Runs one of two request steps chosen by kind, each guarded by the slot's generation and the
 * repository's cancelled flag. Kind 0 finishes a history request by completing the slot and
 * passing the key and a cached snapshot to the callback inside a Failure2. Any other kind checks
 * that the slot is still current, loads the cached snapshot for the account and key, and posts a
 * ResultDispatchTask to the main handler, which completes the slot on that thread.
 */
package chat.cache;

import com.obdavio.qinghuan.network.ApiRequestSlot;

import app.chat.ChatActivityCallback;
import app.chat.ChatHistoryCallback;
import kotlin.Result;
import kotlin.ResultKt;

public final class RequestTask implements Runnable {
    public final int kind;
    public final ApiRequestSlot slot;
    public final long generation;
    public final ChatSyncRepository repository;
    public final Object argument;
    public final String key;
    public final Object extra;

    public RequestTask(ApiRequestSlot apiRequestSlot, long generation, ChatSyncRepository chatSyncRepository, Object argument, String key, Object extra, int kind) {
        this.kind = kind;
        this.slot = apiRequestSlot;
        this.generation = generation;
        this.repository = chatSyncRepository;
        this.argument = argument;
        this.key = key;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object extra = this.extra;
        String key = this.key;
        Object argument = this.argument;
        switch (kind) {
            case 0: {
                ChatHistoryCallback callback = (ChatHistoryCallback) argument;
                CachedChatSnapshot snapshot = (CachedChatSnapshot) extra;
                // complete runs first because of the short-circuit order, so the slot is settled
                // even when the repository is cancelled and the callback is skipped.
                if (this.slot.complete(this.generation) && !this.repository.cancelled.get()) {
                    callback.invoke(new Failure2(key, snapshot));
                }
                return;
            }
            default: {
                Account account = (Account) argument;
                ChatActivityCallback callback = (ChatActivityCallback) extra;
                ApiRequestSlot apiRequestSlot = this.slot;
                long requestGeneration = this.generation;
                // isCurrent only checks the generation and leaves completion to the posted task,
                // so a request that is superseded before the post runs can still be dropped there.
                if (apiRequestSlot.isCurrent(requestGeneration) && !this.repository.cancelled.get()) {
                    ChatSyncRepository chatSyncRepository = this.repository;
                    // Load the snapshot here, then hand it to the main thread; a failure yields null.
                    Object result;
                    try {
                        Result.Companion companion = Result.Companion;
                        // Any Throwable from the load is caught and wrapped as a failure, not just
                        // exceptions.
                        result = chatSyncRepository.loadCachedSnapshot(account, key);
                    } catch (Throwable error) {
                        Result.Companion companion = Result.Companion;
                        result = ResultKt.createFailure(error);
                    }
                    CachedChatSnapshot snapshot = (CachedChatSnapshot) (result instanceof Result.Failure ? null : result);
                    // Kind 1 lands in the default branch of ResultDispatchTask, which casts the
                    // value to CachedChatSnapshot for the ChatActivityCallback.
                    chatSyncRepository.mainHandler.post(new ResultDispatchTask(apiRequestSlot, requestGeneration, chatSyncRepository, callback, snapshot, 1));
                }
                return;
            }
        }
    }
}
