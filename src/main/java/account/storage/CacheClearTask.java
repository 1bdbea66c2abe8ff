/*
 * Runs one of two storage clean-ups when invoked, chosen by mode, and returns a Boolean that is
 * true only when every step of that clean-up succeeded. Mode 0 clears each preference file named
 * in StorageReset.sessionPreferenceNames through the owner's context. Any other mode deletes eight
 * folders under the app's files and cache directories through StorageReset.deleteQuietly, then
 * deletes the avatar files. The owner supplies the Context for both paths, so it must hold a
 * usable context before invoke is called.
 */
package account.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class CacheClearTask implements Function0 {
    /**
     * 0 selects the preference path; every other value, such as 1 or -3, selects the file deletion
     * path.
     */
    public final int mode;
    public final StorageReset owner;

    public CacheClearTask(StorageReset owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        boolean all;
        boolean all2;
        boolean deleteQuietly;
        boolean deleteQuietly2;
        switch (this.mode) {
            case 0:
                // Clears every session preference file; succeeds only if all of them end up empty.
                Iterable iterable = (Iterable) StorageReset.sessionPreferenceNames;
                // The capacity is the collection's size when it is a Collection, otherwise 10.
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    SharedPreferences sharedPreferences = this.owner.context.getSharedPreferences((String) it.next(), 0);
                    // commit() writes synchronously, and getAll() is checked afterwards as well,
                    // so a file that reports success but still holds entries counts as a failure.
                    arrayList.add(Boolean.valueOf(sharedPreferences.edit().clear().commit() && sharedPreferences.getAll().isEmpty()));
                }
                // The results are scanned only after every file was cleared, so one failure does
                // not stop the rest; with no names the answer is true.
                Iterator it2 = arrayList.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        all2 = true;
                        break;
                    }
                    if (!((Boolean) it2.next()).booleanValue()) {
                        all2 = false;
                        break;
                    }
                }
                return Boolean.valueOf(all2);
            default:
                // Deletes the anonymous media and cache folders, then the stored avatar files.
                StorageReset storageReset = this.owner;
                Context context = storageReset.context;
                // All eight folders are tried even if one fails, because each result is stored
                // before any is checked.
                List listOf = CollectionsKt.listOf((Object[]) new File[]{new File(context.getFilesDir(), "picked-media"), new File(context.getFilesDir(), "profile/anonymous"), new File(context.getFilesDir(), "social_media/anonymous"), new File(context.getFilesDir(), "chat_media/anonymous"), new File(context.getFilesDir(), "recharge_warning_documents"), new File(context.getCacheDir(), "qinghuan-media/image"), new File(context.getCacheDir(), "invitation"), new File(context.getCacheDir(), "recharge-warning-camera")});
                // The temporary copy is removed along with the avatar, so a half-written avatar
                // does not survive.
                List listOf2 = CollectionsKt.listOf((Object[]) new File[]{new File(context.getFilesDir(), "profile/avatar.jpg"), new File(context.getFilesDir(), "profile/avatar.jpg.tmp")});
                Iterable iterable2 = listOf;
                ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
                Iterator it3 = iterable2.iterator();
                while (it3.hasNext()) {
                    arrayList2.add(Boolean.valueOf(StorageReset.deleteQuietly((File) it3.next())));
                }
                Iterator it4 = arrayList2.iterator();
                while (true) {
                    if (!it4.hasNext()) {
                        all = true;
                        break;
                    }
                    if (!((Boolean) it4.next()).booleanValue()) {
                        all = false;
                        break;
                    }
                }
                // The avatar files are left untouched, and false is returned, unless every folder
                // deletion succeeded.
                if (!all) {
                    deleteQuietly2 = false;
                } else {
                    Iterable iterable3 = listOf2;
                    ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable3, 10));
                    Iterator it5 = iterable3.iterator();
                    while (it5.hasNext()) {
                        arrayList3.add(Boolean.valueOf(StorageReset.deleteQuietly((File) it5.next())));
                    }
                    Iterator it6 = arrayList3.iterator();
                    while (true) {
                        if (!it6.hasNext()) {
                            deleteQuietly = true;
                            break;
                        }
                        if (!((Boolean) it6.next()).booleanValue()) {
                            deleteQuietly = false;
                            break;
                        }
                    }
                    deleteQuietly2 = deleteQuietly;
                }
                return Boolean.valueOf(deleteQuietly2);
        }
    }
}
