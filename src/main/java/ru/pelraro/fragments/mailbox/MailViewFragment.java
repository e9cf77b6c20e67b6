package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The screen that shows one message. It is created for a {@link HeaderInfo} (the list data of
 * the message: id, folder, account, sender) passed in its arguments as "extra_mail_header_info";
 * the message itself is then loaded by the data manager from that header, and {@link State}
 * tells how far loading and rendering have got.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends PermissionFragment {

    private static final Log LOG = Log.getLog(MailViewFragment.class);

    public static final String EXTRA_MAIL_HEADER_INFO = "extra_mail_header_info";
    public static final String EXTRA_IN_PANEL = "extra_in_panel";

    private State mState = State.INITIAL;

    public static MailViewFragment newInstance(HeaderInfo<?> headerInfo) {
        return newInstance(headerInfo, false);
    }

    /**
     * @param inPanel true when the message is shown beside the list (two-panel layout) rather
     *                than on its own read screen
     */
    public static MailViewFragment newInstance(HeaderInfo<?> headerInfo, boolean inPanel) {
        MailViewFragment fragment = new MailViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_MAIL_HEADER_INFO, headerInfo);
        args.putBoolean(EXTRA_IN_PANEL, inPanel);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    public HeaderInfo<?> getHeaderInfo() {
        Bundle args = getArguments();
        return args == null ? null : (HeaderInfo<?>) args.getParcelable(EXTRA_MAIL_HEADER_INFO);
    }

    public boolean isInPanel() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(EXTRA_IN_PANEL);
    }

    public State getState() {
        return mState;
    }

    protected void setState(State state) {
        LOG.d("state " + mState + " -> " + state);
        mState = state;
    }

    /**
     * How far the shown message has got: its content is loaded (or failed to load), then rendered
     * in the web view.
     */
    public enum State {
        INITIAL,
        LOADING,
        LOADED_CONTENT_OK,
        LOADED_CONTENT_ERROR,
        RENDERED
    }

    /**
     * The list data of a message to show: enough to find, label and route it before its content
     * is loaded. Two headers are equal in order when they name the same message.
     *
     * @param <T> the Parcelable type the header is built from or passed on as
     */
    public abstract static class HeaderInfo<T extends Parcelable> implements Parcelable, Comparable<HeaderInfo<?>> {

        private final String mMailMessageId;
        private final String mAccountName;
        private final long mFolderId;
        private final String mThreadId;
        private final String mFrom;
        private final String mTo;
        private final boolean mNew;
        private final MailItemTransactionCategory mMailCategory;

        protected HeaderInfo(String mailMessageId, String accountName, long folderId, String threadId, String from,
                             String to, boolean isNew, MailItemTransactionCategory mailCategory) {
            mMailMessageId = mailMessageId;
            mAccountName = accountName;
            mFolderId = folderId;
            mThreadId = threadId;
            mFrom = from;
            mTo = to;
            mNew = isNew;
            mMailCategory = mailCategory == null ? MailItemTransactionCategory.NO_CATEGORIES : mailCategory;
        }

        protected HeaderInfo(Parcel in) {
            mMailMessageId = in.readString();
            mAccountName = in.readString();
            mFolderId = in.readLong();
            mThreadId = in.readString();
            mFrom = in.readString();
            mTo = in.readString();
            mNew = in.readByte() != 0;
            mMailCategory = MailItemTransactionCategory.valueOf(in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mMailMessageId);
            dest.writeString(mAccountName);
            dest.writeLong(mFolderId);
            dest.writeString(mThreadId);
            dest.writeString(mFrom);
            dest.writeString(mTo);
            dest.writeByte(mNew ? (byte) 1 : 0);
            dest.writeString(mMailCategory.name());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getMailMessageId() {
            return mMailMessageId;
        }

        public String getAccountName() {
            return mAccountName;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public String getThreadId() {
            return mThreadId;
        }

        public String getFrom() {
            return mFrom;
        }

        public String getTo() {
            return mTo;
        }

        /**
         * @return whether the message was unread when its header was taken
         */
        public boolean isNew() {
            return mNew;
        }

        public MailItemTransactionCategory getMailCategory() {
            return mMailCategory;
        }

        /**
         * Whether the message may open in the panel beside the list on a tablet in landscape.
         */
        public boolean supportMailViewTabletLandscape() {
            return true;
        }

        /**
         * @return facts about the thread the header stands for, or null when it is a plain message
         */
        @Nullable
        public ThreadInfo getAdditionalThreadInfo() {
            return null;
        }

        @Override
        public int compareTo(HeaderInfo<?> other) {
            if (mMailMessageId == null) {
                return other.mMailMessageId == null ? 0 : -1;
            }
            return other.mMailMessageId == null ? 1 : mMailMessageId.compareTo(other.mMailMessageId);
        }

        /**
         * What a thread header adds to a message header.
         */
        public interface ThreadInfo {
            boolean isThreadHasMultipleMessages();
        }
    }

    /**
     * The header of a message taken from a message list item.
     */
    public static class MailMessageHeaderInfo extends HeaderInfo<MailMessageHeaderInfo> {

        public static final Creator<MailMessageHeaderInfo> CREATOR = new Creator<MailMessageHeaderInfo>() {
            @Override
            public MailMessageHeaderInfo createFromParcel(Parcel source) {
                return new MailMessageHeaderInfo(source);
            }

            @Override
            public MailMessageHeaderInfo[] newArray(int size) {
                return new MailMessageHeaderInfo[size];
            }
        };

        public MailMessageHeaderInfo(MailMessage message) {
            super(message.getId(), message.getAccountName(), message.getFolderId(), message.getMailThreadId(),
                    message.getFrom(), message.getTo(), message.isUnread(), message.getTransactionCategory());
        }

        protected MailMessageHeaderInfo(Parcel in) {
            super(in);
        }
    }
}
