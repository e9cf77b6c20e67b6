package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The header of a thread taken from a thread list item: it stands for the thread's newest message
 * in the folder and knows how many messages the thread holds. A thread of several messages opens
 * on its own screen (the thread screen, when thread view is on), never in the panel beside the list.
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
    private final MailThreadRepresentation mThread;

    public ThreadHeaderInfo(MailThreadRepresentation thread) {
        super(thread.getMailMessageId(), thread.getMailThread() == null ? null : thread.getMailThread().getAccountName(),
                thread.getFolderId(), thread.getMailThreadId(), thread.getFrom(), thread.getTo(),
                thread.getUnreadCount() > 0, thread.getTransactionCategory());
        mMessagesCount = thread.getMessagesCount();
        mThread = thread;
        setListFields(thread.getSubject(), thread.getCC(), thread.isFlagged(), thread.getDate());
    }

    protected ThreadHeaderInfo(Parcel in) {
        super(in);
        mMessagesCount = in.readInt();
        mThread = in.readParcelable(MailThreadRepresentation.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mMessagesCount);
        dest.writeParcelable(mThread, flags);
    }

    /**
     * A thread of several messages opens on the thread screen with its messages, as the read
     * screen opens it (ReadThreadMailsActivity's thread view); a single message is read at once.
     */
    @Override
    public Intent getViewActivityIntent(Context context) {
        if (!isThreadHasMultipleMessages() || !BaseSettingsActivity.isThreadViewEnabled(context)) {
            return super.getViewActivityIntent(context);
        }
        return new Intent(context.getString(R.string.action_view_thread)).setPackage(context.getPackageName())
                .putExtra("thread_representation", (android.os.Parcelable) mThread);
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
