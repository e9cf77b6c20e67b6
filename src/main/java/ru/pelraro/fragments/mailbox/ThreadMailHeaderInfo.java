/*
 * Wraps an existing message header so it can be opened on a thread's screen. The wrapped header's
 * fields are copied into the base header, but the thread id is the one passed in. Thread info and
 * tablet-landscape support are taken from the wrapped header. In a parcel, the wrapped header is
 * written after the base fields and read back in the same order.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message header as shown on a thread's screen: the header it wraps, tied to the id of the
 * thread it is read in.
 *
 * @param <T> the Parcelable type of the wrapped header
 */
public class ThreadMailHeaderInfo<T extends Parcelable> extends MailViewFragment.HeaderInfo<T> {

    public static final Creator<ThreadMailHeaderInfo<?>> CREATOR = new Creator<ThreadMailHeaderInfo<?>>() {
        @Override
        public ThreadMailHeaderInfo<?> createFromParcel(Parcel source) {
            // Read back as a raw wildcard type, because the wrapped header's concrete type is only
            // known from the parcel.
            return new ThreadMailHeaderInfo<>(source);
        }

        @Override
        public ThreadMailHeaderInfo<?>[] newArray(int size) {
            return new ThreadMailHeaderInfo<?>[size];
        }
    };

    private final MailViewFragment.HeaderInfo<T> mHeaderInfo;

    public ThreadMailHeaderInfo(MailViewFragment.HeaderInfo<T> headerInfo, String threadId) {
        // Every base field comes from the wrapped header except the thread id, which is replaced
        // by the given one.
        super(headerInfo.getMailMessageId(), headerInfo.getAccountName(), headerInfo.getFolderId(), threadId,
                headerInfo.getFrom(), headerInfo.getTo(), headerInfo.isNew(), headerInfo.getMailCategory());
        mHeaderInfo = headerInfo;
        setListFields(headerInfo.getSubject(), headerInfo.getCC(), headerInfo.isFlagged(), headerInfo.getDate());
    }

    protected ThreadMailHeaderInfo(Parcel in) {
        super(in);
        // Must follow writeToParcel's order: base fields first, then the wrapped header.
        mHeaderInfo = in.readParcelable(ThreadMailHeaderInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mHeaderInfo, flags);
    }

    @Override
    public ThreadInfo getAdditionalThreadInfo() {
        // Delegated, so a wrapped ThreadHeaderInfo still answers with its own message count.
        return mHeaderInfo.getAdditionalThreadInfo();
    }

    @Override
    public boolean supportMailViewTabletLandscape() {
        return mHeaderInfo.supportMailViewTabletLandscape();
    }
}
