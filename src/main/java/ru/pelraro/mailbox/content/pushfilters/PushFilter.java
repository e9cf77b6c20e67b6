package ru.pelraro.mailbox.content.pushfilters;

import android.os.Parcel;
import android.os.Parcelable;

import com.my.mail.R;

/**
 * A switch of the push notifications: a whole group of senders (a group filter) or one sender of
 * a group. Its state tells whether notifications of the group or sender are shown.
 */
public class PushFilter implements Parcelable {

    /**
     * The groups of senders, as the server sorts them: the same groups as the meta folders.
     */
    public enum Type {
        SOCIALS("social", R.string.push_filter_empty_socials),
        MAILINGS("newsletters", R.string.push_filter_empty_mailings),
        DISCOUNTS("promotions", R.string.push_filter_empty_discounts);

        private final String mKey;
        private final int mEmptyTitleId;

        Type(String key, int emptyTitleId) {
            mKey = key;
            mEmptyTitleId = emptyTitleId;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * The text shown when the group has no senders to switch.
         */
        public int getEmptyTitleId() {
            return mEmptyTitleId;
        }

        public static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.mKey.equals(key)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown push filter type " + key);
        }
    }

    private final long mId;
    private final Type mFilterType;
    private final String mName;
    private final boolean mState;

    public PushFilter(long id, Type filterType, String name, boolean state) {
        mId = id;
        mFilterType = filterType;
        mName = name;
        mState = state;
    }

    private PushFilter(Parcel in) {
        mId = in.readLong();
        mFilterType = Type.values()[in.readInt()];
        mName = in.readString();
        mState = in.readByte() != 0;
    }

    public static final Creator<PushFilter> CREATOR = new Creator<PushFilter>() {
        @Override
        public PushFilter createFromParcel(Parcel source) {
            return new PushFilter(source);
        }

        @Override
        public PushFilter[] newArray(int size) {
            return new PushFilter[size];
        }
    };

    public long getId() {
        return mId;
    }

    public Type getFilterType() {
        return mFilterType;
    }

    public String getName() {
        return mName;
    }

    /**
     * Whether the notifications of the group or sender are shown.
     */
    public boolean getState() {
        return mState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeInt(mFilterType.ordinal());
        dest.writeString(mName);
        dest.writeByte(mState ? (byte) 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PushFilter that = (PushFilter) o;
        return mId == that.mId && mState == that.mState && mFilterType == that.mFilterType
                && (mName != null ? mName.equals(that.mName) : that.mName == null);
    }

    @Override
    public int hashCode() {
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mFilterType != null ? mFilterType.hashCode() : 0);
        return result;
    }
}
