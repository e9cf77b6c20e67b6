package ru.pelraro.fragments.mailbox;

import android.os.Parcel;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The header of a thread taken from a thread list item: it stands for the thread's newest message
 * in the folder and knows how many messages the thread holds. A thread of several messages opens
 * on its own screen, never in the panel beside the list.
 */
public class ThreadHeaderInfo extends MailViewFragment.HeaderInfo<ThreadHeaderInfo>
        implements MailViewFragment.HeaderInfo.ThreadInfo {

    public static final Creator<ThreadHeaderInfo> CREATOR = new Creator<ThreadHeaderInfo>() {
        @Override
        public ThreadHeaderInfo createFromParcel(Parcel source) {
            return new ThreadHeaderInfo(source);
        }

        @Override
        public ThreadHeaderInfo[] newArray(int size) {
            return new ThreadHeaderInfo[size];
        }
    };

    private final int mMessagesCount;

    public ThreadHeaderInfo(MailThreadRepresentation thread) {
        super(thread.getMailMessageId(), thread.getMailThread() == null ? null : thread.getMailThread().getAccountName(),
                thread.getFolderId(), thread.getMailThreadId(), thread.getFrom(), thread.getTo(),
                thread.getUnreadCount() > 0, thread.getTransactionCategory());
        mMessagesCount = thread.getMessagesCount();
        setListFields(thread.getSubject(), thread.getCC(), thread.isFlagged(), thread.getDate());
    }

    protected ThreadHeaderInfo(Parcel in) {
        super(in);
        mMessagesCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mMessagesCount);
    }

    @Override
    public boolean isThreadHasMultipleMessages() {
        return mMessagesCount > 1;
    }

    public boolean hasOnlyOneMessage() {
        return !isThreadHasMultipleMessages();
    }

    @Override
    public MailViewFragment.HeaderInfo.ThreadInfo getAdditionalThreadInfo() {
        return this;
    }

    @Override
    public boolean supportMailViewTabletLandscape() {
        return !isThreadHasMultipleMessages();
    }
}
