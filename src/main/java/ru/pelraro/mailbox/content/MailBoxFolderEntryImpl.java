/*
 * Holds a fixed copy of what a folder list needs of a folder: its id, name, subfolder flag,
 * message and unread counts, and whether access is restricted. All six values are set by the
 * constructor and never change, so they do not follow later changes to the source folder.
 * getName(Context) goes through the static MailBoxFolder lookup, so system and meta folders show
 * localized names as they do in MailBoxFolder.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.io.Serializable;

/**
 * A copy of what a folder list shows of a folder, taken from a MailBoxFolder.
 */
public class MailBoxFolderEntryImpl implements MailBoxFolderEntry, Serializable {

    private static final long serialVersionUID = -1310975802402339216L;

    /**
     * Boxed, unlike MailBoxFolder's id, so the constructor accepts null.
     */
    private final Long mId;
    private final String mName;
    private final boolean mSubFolder;
    private final int mMessagesCount;
    private final boolean mAccessRestricted;
    private final int mUnreadMessagesCount;

    /**
     * accessRestricted comes before unreadMessagesCount here, unlike the order of the fields. Two
     * ints and two booleans, given in the wrong order, still compile.
     */
    public MailBoxFolderEntryImpl(Long id, String name, boolean subFolder, int messagesCount,
                                  boolean accessRestricted, int unreadMessagesCount) {
        mId = id;
        mName = name;
        mSubFolder = subFolder;
        mMessagesCount = messagesCount;
        mAccessRestricted = accessRestricted;
        mUnreadMessagesCount = unreadMessagesCount;
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getName(Context context) {
        // mId is unboxed for the long parameter, so a null id throws NullPointerException. Other
        // ids fall back to the stored name.
        String systemName = MailBoxFolder.getName(context, mId);
        return systemName != null ? systemName : mName;
    }

    @Override
    public boolean hasParent() {
        return mSubFolder;
    }

    @Override
    public int getMessagesCount() {
        return mMessagesCount;
    }

    @Override
    public boolean isAccessRestricted() {
        return mAccessRestricted;
    }

    @Override
    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }
}
