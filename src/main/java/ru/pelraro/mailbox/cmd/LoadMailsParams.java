/*
 * Holds paging parameters for loading mails of one container, whose id type T is left to the
 * caller. It carries an offset and limit, a last-modified stamp and a force-refresh flag. The
 * account login is read from the mailbox context's profile when the object is built. equals and
 * hashCode cover container id, offset, limit, account and last-modified but not the force-refresh
 * flag, so two loads differing only in that flag compare equal.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.MailboxContext;

public class LoadMailsParams<T> extends BaseParams {

    private final T mContainerId;
    private final int mOffset;
    private final int mLimit;
    private final String mAccount;
    private final long mLastModified;
    private final boolean mForceRefreshMessages;

    /**
     * Copies through the five-argument constructor, so the copy's force-refresh flag is always
     * false and its account is read again from the source's mailbox context profile.
     */
    public LoadMailsParams(LoadMailsParams<T> copyParams) {
        this(copyParams.getMailboxContext(), copyParams.getContainerId(), copyParams.getOffset(),
                copyParams.getLimit(), copyParams.getLastModified());
    }

    public LoadMailsParams(MailboxContext context, T containerId, int offset, int limit) {
        // With no last-modified value given, 1L is used.
        this(context, containerId, offset, limit, 1L);
    }

    public LoadMailsParams(MailboxContext context, T containerId, int offset, int limit, boolean forceRefreshMessages) {
        // Forced-refresh variant; last-modified still defaults to 1L.
        this(context, containerId, offset, limit, 1L, forceRefreshMessages);
    }

    public LoadMailsParams(MailboxContext context, T containerId, int offset, int limit, long lastModified) {
        this(context, containerId, offset, limit, lastModified, false);
    }

    public LoadMailsParams(MailboxContext context, T containerId, int offset, int limit, long lastModified,
                           boolean isForceRefreshMessages) {
        super(context);
        mContainerId = containerId;
        mOffset = offset;
        mLimit = limit;
        // Requires a non-null context with a non-null profile; the login is captured once, so
        // later profile changes do not affect this object.
        mAccount = context.getProfile().getLogin();
        mLastModified = lastModified;
        mForceRefreshMessages = isForceRefreshMessages;
    }

    public boolean isForceRefreshMessages() {
        return mForceRefreshMessages;
    }

    public T getContainerId() {
        return mContainerId;
    }

    public int getLimit() {
        return mLimit;
    }

    public int getOffset() {
        return mOffset;
    }

    public String getAccount() {
        return mAccount;
    }

    public long getLastModified() {
        return mLastModified;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LoadMailsParams params = (LoadMailsParams) o;

        if (mLimit != params.mLimit) {
            return false;
        }
        if (mOffset != params.mOffset) {
            return false;
        }
        if (mAccount != null ? !mAccount.equals(params.mAccount) : params.mAccount != null) {
            return false;
        }
        if (mContainerId != null ? !mContainerId.equals(params.mContainerId) : params.mContainerId != null) {
            return false;
        }
        // Final field compared; mForceRefreshMessages is deliberately absent from both equals and
        // hashCode.
        return mLastModified == ((LoadMailsParams) o).mLastModified;
    }

    @Override
    public int hashCode() {
        int result = mContainerId != null ? mContainerId.hashCode() : 0;
        result = 31 * result + mOffset;
        result = 31 * result + mLimit;
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        // Folds the 64-bit stamp into an int by XORing its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (mLastModified ^ (mLastModified >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "LoadMailsParams{"
                + "mContainerId=" + mContainerId
                + ", mOffset=" + mOffset
                + ", mLimit=" + mLimit
                + ", mAccount='" + mAccount + '\''
                + ", mLastModified=" + mLastModified
                + ", mForceRefreshMessages=" + mForceRefreshMessages
                + '}';
    }

}
