/*
 * Parcelable conversation record with many public fields. Its display name is chosen by precedence
 * among several name fields, and its equality test matches on any one of three identifiers. Every
 * field except previous is parcelled, in declaration order, so previous never survives a parcel
 * round trip.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class Conversation implements Parcelable {
    public static final Creator<Conversation> CREATOR = new androidx.activity.result.a_2(18);
    public long id;
    public String remoteId;
    public String remoteKey;
    public String alias;
    public String name;
    public String displayName;
    public String customTitle;
    public String summary;
    public String nickname;
    public long lastActive;
    public boolean pinned;
    public boolean hasName;
    public int unread;
    public int count;
    public String preview;
    public int kind;
    public boolean starred;
    public boolean named;
    public int flagA;
    public int flagB;
    public int flagC;
    public int flagD;
    public int flagE;
    public int flagF;
    public float scale;
    public long stamp;
    public boolean muted;
    public String extraA;
    public String extraB;
    public long startTime;
    public long endTime;
    public String extraC;
    public boolean visible;
    public boolean archived;
    public boolean overridden;
    public Conversation previous;
    /**
     * Each later rule overrides the earlier ones: remoteId, then displayName when hasDisplayName
     * holds, then name when named, then any non-empty nickname, then alias when muted; a non-empty
     * customTitle beats all of them. Example: with customTitle empty, muted false, nickname "Bo",
     * and named with name "Ann", the result is "Bo". With nothing set, the result is remoteId,
     * which may be null.
     */
    public final String getDisplayName() {
        String value = customTitle;
        String fallback = name;
        String fallback2 = remoteId;
        String displayValue = fallback2;
        if (hasDisplayName()) {
            displayValue = displayName;
        }
        String value2 = displayValue;
        if (named) {
            if (!TextUtils.isEmpty(fallback)) {
                value2 = fallback;
            }
        }
        String value3 = value2;
        if (!TextUtils.isEmpty(nickname)) {
            value3 = nickname;
        }
        if (muted) {
            if (!TextUtils.isEmpty(alias)) {
                value3 = alias;
            }
        }

        if (!TextUtils.isEmpty(value)) {
            return value;
        } else {
            return value3;
        }
    }
    /**
     * Requires both the hasName flag and a non-empty displayName, where empty means null or "".
     */
    public final boolean hasDisplayName() {
        return hasName && !TextUtils.isEmpty(displayName);
    }
    /**
     * Same test as hasDisplayName but gated by overridden; getDisplayName does not consult it.
     */
    public final boolean hasOverride() {
        return overridden && !TextUtils.isEmpty(displayName);
    }
    public final int describeContents() {
        return 0;
    }
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Conversation)) {
            return false;
        }
        Conversation conversation = (Conversation) o;
        // Any one match is enough: equal remoteId, equal remoteKey or equal id. TextUtils.equals
        // counts two nulls as equal, so two conversations with null remoteId match even when their
        // ids differ.
        boolean same = TextUtils.equals(remoteId, conversation.remoteId) || TextUtils.equals(remoteKey, conversation.remoteKey) || id == conversation.id;
        // Remembers the last instance this one was found equal to.
        previous = same ? conversation : null;
        return same;
    }
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(remoteId);
        parcel.writeString(remoteKey);
        parcel.writeString(alias);
        parcel.writeString(name);
        parcel.writeString(displayName);

        parcel.writeString(customTitle);

        parcel.writeString(summary);
        parcel.writeString(nickname);
        parcel.writeLong(lastActive);
        // Booleans are written as a single byte, 1 or 0, and any reader has to follow this exact
        // field order.
        parcel.writeByte((byte) (pinned ? 1 : 0));
        parcel.writeByte((byte) (hasName ? 1 : 0));
        parcel.writeInt(unread);
        parcel.writeInt(count);
        parcel.writeString(preview);
        parcel.writeInt(kind);
        parcel.writeByte((byte) (starred ? 1 : 0));
        parcel.writeByte((byte) (named ? 1 : 0));
        parcel.writeInt(flagA);
        parcel.writeInt(flagB);
        parcel.writeInt(flagC);
        parcel.writeInt(flagD);
        parcel.writeInt(flagE);
        parcel.writeInt(flagF);
        parcel.writeFloat(scale);
        parcel.writeLong(stamp);
        parcel.writeByte((byte) (muted ? 1 : 0));
        parcel.writeString(extraA);
        parcel.writeString(extraB);
        parcel.writeLong(startTime);
        parcel.writeLong(endTime);
        parcel.writeString(extraC);
        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeByte((byte) (archived ? 1 : 0));
        parcel.writeByte((byte) (overridden ? 1 : 0));
    }
}
