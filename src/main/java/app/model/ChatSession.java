/*
 * Parcelable session record with mutable public fields. The no-argument constructor sets non-zero
 * defaults, while the int constructor leaves plain Java defaults. Serialization writes the fields
 * in a fixed order that the CREATOR has to read back the same way.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public final class ChatSession implements Parcelable {
    public long startedAt;
    public String title;
    public String subtitle;
    public String note;
    public int count;
    public boolean active;
    public ArrayList items;
    public int page;
    public boolean locked;
    public static final Parcelable.Creator<ChatSession> CREATOR = new androidx.activity.result.a_2(19);

    public ChatSession() {
        startedAt = -1L;
        items = new ArrayList();
        page = 1;
    }

    /**
     * Never returns null. A null items field yields a fresh empty list that is not stored, so
     * adding to that list leaves the session unchanged.
     */
    public final ArrayList getItems() {
        ArrayList arraylist = items;
        if (arraylist != null) {
            return arraylist;
        } else {
            return new ArrayList();
        }
    }
    public final String getTitleOrUnknown() {
        String value;
        // TextUtils.isEmpty treats null and "" alike, so both give "unknown". A title made only of
        // spaces is returned as is.
        if (TextUtils.isEmpty(title)) {
            value = "unknown";
        } else {
            value = title;
        }
        return value;
    }
    public final int describeContents() {
        return 0;
    }
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(startedAt);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeString(note);
        parcel.writeInt(count);
        // Booleans travel as one byte, 1 or 0. The items list must hold Parcelable elements for
        // writeTypedList, and a null list is written as a null marker.
        parcel.writeByte((byte) (active ? 1 : 0));
        parcel.writeTypedList(items);
        parcel.writeInt(page);
        parcel.writeByte((byte) (locked ? 1 : 0));
    }

    // Leaves every field at its default value.
    public ChatSession(int i) {}
}
