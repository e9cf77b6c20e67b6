/*
 * Describes which stored new-mail pushes of one account to clear, and tests each push against that
 * selection through matches. The Builder fills the fields; unset criteria keep their defaults (no
 * message ids, folder -1, no thread). Message ids win over a thread id, and a thread id over a
 * folder, so only the most specific criterion given is checked.
 */
package ru.pelraro.util.push;

import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which new-mail notifications of an account to clear: those of some letters, of a folder, of a
 * thread, or (when none of these is given) all of them.
 */
public class ClearNotificationParams {

    private static final long NO_FOLDER = -1;

    private final String mAccount;
    private final Set<String> mMessageIds;
    private final long mFolderId;
    @Nullable
    private final String mThreadId;

    private ClearNotificationParams(Builder builder) {
        mAccount = builder.mAccount;
        mMessageIds = builder.mMessageIds;
        mFolderId = builder.mFolderId;
        mThreadId = builder.mThreadId;
    }

    public String getAccount() {
        return mAccount;
    }

    /**
     * Whether the notification of the push is one to clear.
     */
    public boolean matches(NewMailPush push) {
        // A null account matches no push, so params built without an account clear nothing.
        if (mAccount == null || !mAccount.equals(push.getProfileId())) {
            return false;
        }
        if (!mMessageIds.isEmpty()) {
            return mMessageIds.contains(push.getMessageId());
        }
        if (mThreadId != null) {
            return mThreadId.equals(push.getThreadId());
        }
        // Example: with no ids, no thread and the default folder of -1, every push of the account
        // matches; with folder 5, only pushes whose folder id is 5 match.
        return mFolderId == NO_FOLDER || mFolderId == push.getFolderId();
    }

    public static class Builder {

        private final String mAccount;
        private Set<String> mMessageIds = Collections.emptySet();
        private long mFolderId = NO_FOLDER;
        private String mThreadId;

        public Builder(String account) {
            mAccount = account;
        }

        public Builder setMessageIds(@Nullable String... messageIds) {
            // Duplicate ids collapse into one set entry, and a null array resets to the empty set,
            // which turns matching by message id off.
            mMessageIds = messageIds == null ? Collections.<String>emptySet() : new HashSet<>(Arrays.asList(messageIds));
            return this;
        }

        public Builder setFolderId(long folderId) {
            mFolderId = folderId;
            return this;
        }

        public Builder setThreadId(String threadId) {
            mThreadId = threadId;
            return this;
        }

        public ClearNotificationParams build() {
            return new ClearNotificationParams(this);
        }
    }
}
