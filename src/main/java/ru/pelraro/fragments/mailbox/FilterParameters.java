package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the filter screens ask a mail filter to do: the senders it matches, the folder it moves
 * their mail to, whether it marks that mail read, and the folders it is applied to at once
 * (none unless "apply to inbox" was checked). Passed to the filter dialogs as a Serializable.
 */
public class FilterParameters implements Serializable {

    private static final long serialVersionUID = 4102365711862430311L;

    private final List<String> mFroms;
    private final long mMoveFolderId;
    private final boolean mMarkAsRead;
    private final Long[] mFoldersToApply;

    private FilterParameters(Builder builder) {
        mFroms = Collections.unmodifiableList(new ArrayList<>(builder.mFroms));
        mMoveFolderId = builder.mFolderId;
        mMarkAsRead = builder.mMarkAsRead;
        mFoldersToApply = builder.mFoldersToApply;
    }

    public List<String> getFroms() {
        return mFroms;
    }

    public long getMoveFolderId() {
        return mMoveFolderId;
    }

    public boolean isMarkAsRead() {
        return mMarkAsRead;
    }

    public Long[] getFoldersToApply() {
        return mFoldersToApply.clone();
    }

    public static class Builder {

        private List<String> mFroms = new ArrayList<>();
        private long mFolderId = -1;
        private boolean mMarkAsRead;
        private Long[] mFoldersToApply = new Long[0];

        public Builder setFromEmails(List<String> fromEmails) {
            mFroms = fromEmails != null ? fromEmails : new ArrayList<String>();
            return this;
        }

        public Builder setFolderId(long folderId) {
            mFolderId = folderId;
            return this;
        }

        public Builder setMarkAsRead(boolean markAsRead) {
            mMarkAsRead = markAsRead;
            return this;
        }

        public Builder setFoldersToApply(Long[] foldersToApply) {
            mFoldersToApply = foldersToApply.clone();
            return this;
        }

        public FilterParameters build() {
            return new FilterParameters(this);
        }
    }
}
