/*
 * Models one account's mail folder as an ORMLite row, and gives static tests on folder ids. A
 * folder is built empty for the ORM, from a name and id, or from one server array by the JSON
 * constructor. map copies the identity and description fields into an existing row and leaves its
 * counters, last-message ids and local move and mark times untouched. The static predicates each
 * compare an id with one FOLDER_ID constant. isMetaFolder, isVirtual, isThreadEnabled, isSystemId,
 * getSystemName and getStatisticName are built from them. getName(Context) here and in
 * MailBoxFolderEntryImpl uses getSystemName to prefer a localized name over the stored one.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;

/**
 * A mail folder of one account, stored in the "folder" table: the server id is the "_id" column,
 * the row id the generated "id" column. The system folders have fixed server ids (inbox 0, spam
 * 950, sent 500000, drafts 500001, trash 500002, archive 500009, outbox 500014; the meta-thread
 * folders socials 500011, discounts 500012, mailings 500013, as MetaThreadsAdapter draws them); the virtual
 * folders that gather all unread, flagged and with-attachments messages have the ids -2, -3 and
 * -4 and exist only in memory.
 */
@DatabaseTable(tableName = MailBoxFolder.TABLE_NAME)
public class MailBoxFolder implements BaseColumns, Serializable, Identifier<Long>, RawId<Integer>, MailBoxFolderEntry {

    /**
     * Also the last path segment that getContentUri appends for an account.
     */
    public static final String TABLE_NAME = "folder";

    /**
     * Names the ORM-generated row key. It differs from BaseColumns._ID, which holds the server's
     * folder id.
     */
    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_NAME = "name";
    public static final String COL_NAME_FULL_NAME = "full_name";
    public static final String COL_NAME_MESSAGES_COUNT = "messages_count";
    public static final String COL_NAME_UNREAD_COUNT = "unread_count";
    public static final String COL_NAME_INDEX = "index";
    public static final String COL_NAME_PARENT_ID = "parent_id";
    public static final String COL_NAME_SUB_FOLDER = "sub_folder";
    public static final String COL_NAME_ACCESS_TYPE = "access_type";
    public static final String COL_NAME_SYSTEM = "system";
    public static final String COL_NAME_COLLECTOR_ID = "collector_id";
    public static final String COL_NAME_LAST_MESSAGE_ID = "last_message_id";
    public static final String COL_NAME_SERVER_LAST_MESSAGE_ID = "server_last_message_id";
    public static final String COL_NAME_MOVE_TIME = "move_time";
    public static final String COL_NAME_MARK_TIME = "mark_time";
    public static final String COL_NAME_THREADS_COUNT = "threads_count";
    public static final String COL_NAME_THREADS_LAST_MODIFIED = "threads_last_modified";

    public static final long FOLDER_ID_INBOX = 0L;
    public static final long FOLDER_ID_SPAM = 950L;
    public static final long FOLDER_ID_SENT = 500000L;
    public static final long FOLDER_ID_DRAFTS = 500001L;
    public static final long FOLDER_ID_TRASH = 500002L;
    public static final long FOLDER_ID_ARCHIVE = 500009L;
    public static final long FOLDER_ID_OUTBOX = 500014L;
    public static final long FOLDER_ID_SOCIALS = 500011L;
    public static final long FOLDER_ID_MAILINGS = 500013L;
    public static final long FOLDER_ID_DISCOUNTS = 500012L;
    /**
     * isVirtual recognizes exactly these three. getStatisticName reports them as "Virtual", and
     * getSystemName has no name for them, so getName(Context) falls back to mName.
     */
    public static final long FOLDER_ID_VIRTUAL_UNREAD = -2L;
    public static final long FOLDER_ID_VIRTUAL_FLAGGED = -3L;
    public static final long FOLDER_ID_VIRTUAL_WITH_ATTACHMENTS = -4L;

    /**
     * Base of the per-account notification URIs that getContentUri builds.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    private static final long serialVersionUID = 4265430217652315311L;

    /**
     * The access type of a folder that can be opened without a password.
     */
    private static final int ACCESS_TYPE_OPEN = 0;

    /**
     * Stays at the Java default 0 in a new object until ORMLite assigns it when the row is
     * created. map does not copy it, so a mapped row keeps its own key.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private int mGeneratedId;

    /**
     * Unique together with mAccountName, so the same server id may appear once per account.
     */
    @DatabaseField(columnName = _ID, uniqueCombo = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccountName;

    @DatabaseField(columnName = COL_NAME_NAME)
    private String mName;

    @DatabaseField(columnName = COL_NAME_FULL_NAME)
    private String mFullName;

    @DatabaseField(columnName = COL_NAME_MESSAGES_COUNT)
    private int mMessagesCount;

    @DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
    private int mUnreadMessagesCount;

    @DatabaseField(columnName = COL_NAME_INDEX)
    private int mIndex;

    /**
     * -1 marks a top folder. The JSON constructor uses the same default when position 4 is
     * missing.
     */
    @DatabaseField(columnName = COL_NAME_PARENT_ID)
    private long mParentId = -1;

    /**
     * Stored apart from mParentId. Only the JSON constructor derives one from the other;
     * setParentId and setSubFolder change each field on its own.
     */
    @DatabaseField(columnName = COL_NAME_SUB_FOLDER)
    private boolean mSubFolder;

    /**
     * ACCESS_TYPE_OPEN (0) is an open folder, and isAccessRestricted treats any other value as
     * restricted.
     */
    @DatabaseField(columnName = COL_NAME_ACCESS_TYPE)
    private int mAccessType;

    /**
     * Filled from JSON position 7, or from isSystemId when that position is missing.
     */
    @DatabaseField(columnName = COL_NAME_SYSTEM)
    private boolean mSystem;

    @DatabaseField(columnName = COL_NAME_COLLECTOR_ID)
    private long mCollectorId;

    @DatabaseField(columnName = COL_NAME_LAST_MESSAGE_ID)
    private String mLastMessageId;

    /**
     * The newest thread's message of the folder as the server last listed it.
     */
    @DatabaseField(columnName = COL_NAME_SERVER_LAST_MESSAGE_ID)
    private String mServerLastMessageId;

    /**
     * When messages were last moved out of this folder locally and the move is not yet synced; 0
     * when nothing is pending.
     */
    @DatabaseField(columnName = COL_NAME_MOVE_TIME)
    private long mLocalMoveTime;

    /**
     * As mLocalMoveTime, for read and flag marks.
     */
    @DatabaseField(columnName = COL_NAME_MARK_TIME)
    private long mLocalMarkTime;

    @DatabaseField(columnName = COL_NAME_THREADS_COUNT)
    private int mThreadsCount;

    @DatabaseField(columnName = COL_NAME_THREADS_LAST_MODIFIED)
    private long mThreadsLastModified;

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows.
     */
    public MailBoxFolder() {
    }

    /**
     * mFullName stays null, so getFullName returns the name. mParentId stays -1 and mSubFolder
     * false, so the folder is a top folder.
     */
    public MailBoxFolder(String name, long id) {
        mName = name;
        mId = id;
    }

    /**
     * Reads a folder of the server's folder list, an array of the positions [id, name, messages
     * count, unread count, parent id (-1 for a top folder), access type (0: open, 1: password),
     * index, system flag]. The positions after the name may be missing.
     */
    public MailBoxFolder(JSONArray array) throws JSONException {
        // getLong and getString throw JSONException when position 0 or 1 is missing or of the
        // wrong type. The id and name are the only required positions.
        mId = array.getLong(0);
        mName = array.getString(1);
        mFullName = mName;
        // optInt yields 0 when the position is missing or not a number.
        mMessagesCount = array.optInt(2);
        mUnreadMessagesCount = array.optInt(3);
        mParentId = array.optLong(4, -1);
        // For example, [5, "Work", 10, 2, 0] gives parent 0, so it is a subfolder. A missing
        // position 4 gives -1, so it is not.
        mSubFolder = mParentId != -1;
        mAccessType = array.optInt(5, ACCESS_TYPE_OPEN);
        mIndex = array.optInt(6);
        // For [500000, "Sent"] the flag is missing and isSystemId(500000) is true, so the folder
        // is system. For [500011, "Socials"] the flag defaults to false, because isSystemId leaves
        // out the meta folders.
        mSystem = array.optBoolean(7, isSystemId(mId));
    }

    /**
     * Copies what identifies and describes the folder (not its counters or sync state) from one
     * folder to another.
     */
    public static void map(MailBoxFolder from, MailBoxFolder to) {
        // Copies the fields in place, so the target keeps its generated id. The stored row can
        // then be updated with the server's description.
        to.mId = from.mId;
        to.mAccountName = from.mAccountName;
        to.mName = from.mName;
        to.mFullName = from.mFullName;
        to.mIndex = from.mIndex;
        to.mParentId = from.mParentId;
        to.mSubFolder = from.mSubFolder;
        to.mAccessType = from.mAccessType;
        to.mSystem = from.mSystem;
        to.mCollectorId = from.mCollectorId;
    }

    /**
     * withAppendedPath takes its argument as already encoded, so the '/' splits it into two
     * segments: the account name, then "folder".
     */
    public static Uri getContentUri(String account) {
        return Uri.withAppendedPath(CONTENT_URI, account + '/' + TABLE_NAME);
    }

    @Override
    public Long getId() {
        return mId;
    }

    /**
     * The Long is unboxed, so a null id throws NullPointerException.
     */
    @Override
    public void setId(Long id) {
        mId = id;
    }

    @Override
    public Integer getGeneratedId() {
        return mGeneratedId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mGeneratedId = id;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * The system folders show their name in the user's language, the others the name they have
     * on the server.
     */
    @Override
    public String getName(Context context) {
        // Uses the same lookup as the static getName(Context, long), so the meta folders are also
        // localized.
        String systemName = getSystemName(context, mId);
        return systemName != null ? systemName : mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * The folder's path on an IMAP server; the name where there is no path.
     */
    public String getFullName() {
        // For example, when mFullName is null (as after the (name, id) constructor), the name is
        // returned.
        return mFullName != null ? mFullName : mName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    @Override
    public int getMessagesCount() {
        return mMessagesCount;
    }

    /**
     * Returns the same field as getMessagesCount.
     */
    public int getMessageCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    @Override
    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    public void setUnreadMessagesCount(int unreadMessagesCount) {
        mUnreadMessagesCount = unreadMessagesCount;
    }

    /**
     * Sets the same field as setUnreadMessagesCount.
     */
    public void setUnreadCount(int unreadCount) {
        mUnreadMessagesCount = unreadCount;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public boolean isSubFolder() {
        return mSubFolder;
    }

    @Override
    public boolean hasParent() {
        // Reports mSubFolder, not whether mParentId differs from -1. The two can disagree after
        // separate setter calls.
        return mSubFolder;
    }

    public void setSubFolder(boolean subFolder) {
        mSubFolder = subFolder;
    }

    public int getAccessType() {
        return mAccessType;
    }

    public void setAccessType(int accessType) {
        mAccessType = accessType;
    }

    /**
     * A restricted folder opens only after its password is given.
     */
    @Override
    public boolean isAccessRestricted() {
        // Any access type other than 0 counts as restricted, not only the password type 1.
        return mAccessType != ACCESS_TYPE_OPEN;
    }

    public boolean isSystem() {
        return mSystem;
    }

    public void setIsSystem(boolean system) {
        mSystem = system;
    }

    public long getCollectorId() {
        return mCollectorId;
    }

    public void setCollectorId(long collectorId) {
        mCollectorId = collectorId;
    }

    public String getLastMessageId() {
        return mLastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        mLastMessageId = lastMessageId;
    }

    /**
     * Fills the field that the server's folder listing reports.
     */
    public void setServerLastMessageId(String serverLastMessageId) {
        mServerLastMessageId = serverLastMessageId;
    }

    public long getLocalMoveTime() {
        return mLocalMoveTime;
    }

    public long getLocalMarkTime() {
        return mLocalMarkTime;
    }

    public int getThreadsCount() {
        return mThreadsCount;
    }

    public long getThreadsLastModified() {
        return mThreadsLastModified;
    }

    public void setThreadsLastModified(long threadsLastModified) {
        mThreadsLastModified = threadsLastModified;
    }

    public static boolean isIncoming(long folderId) {
        return folderId == FOLDER_ID_INBOX;
    }

    public static boolean isSpam(long folderId) {
        return folderId == FOLDER_ID_SPAM;
    }

    public static boolean isSent(long folderId) {
        return folderId == FOLDER_ID_SENT;
    }

    public static boolean isDraft(long folderId) {
        return folderId == FOLDER_ID_DRAFTS;
    }

    public static boolean isTrash(long folderId) {
        return folderId == FOLDER_ID_TRASH;
    }

    public static boolean isAllMail(long folderId) {
        return folderId == FOLDER_ID_ARCHIVE;
    }

    public static boolean isOutbox(long folderId) {
        return folderId == FOLDER_ID_OUTBOX;
    }

    public static boolean isSocials(long folderId) {
        return folderId == FOLDER_ID_SOCIALS;
    }

    public static boolean isMailings(long folderId) {
        return folderId == FOLDER_ID_MAILINGS;
    }

    public static boolean isDiscounts(long folderId) {
        return folderId == FOLDER_ID_DISCOUNTS;
    }

    /**
     * The meta folders gather the threads of one kind of sender (social networks, mailing lists,
     * shops) from the other folders.
     */
    public static boolean isMetaFolder(long folderId) {
        // True only for 500011, 500012 and 500013.
        return isSocials(folderId) || isMailings(folderId) || isDiscounts(folderId);
    }

    public static boolean isMetaFolder(Long folderId) {
        // A null id is not a meta folder.
        return folderId != null && isMetaFolder(folderId.longValue());
    }

    public static boolean isVirtualUnread(long folderId) {
        return folderId == FOLDER_ID_VIRTUAL_UNREAD;
    }

    public static boolean isVirtualFlagged(long folderId) {
        return folderId == FOLDER_ID_VIRTUAL_FLAGGED;
    }

    public static boolean isVirtualWithAttachments(long folderId) {
        return folderId == FOLDER_ID_VIRTUAL_WITH_ATTACHMENTS;
    }

    public static boolean isVirtual(long folderId) {
        return isVirtualUnread(folderId) || isVirtualFlagged(folderId) || isVirtualWithAttachments(folderId);
    }

    /**
     * Messages are grouped in threads everywhere but in the folders whose messages stand alone:
     * drafts, outbox, spam, trash and archive (and nowhere, -1).
     */
    public static boolean isThreadEnabled(long folderId) {
        // -1 stands for no folder. For example, inbox (0) and socials (500011) are threaded, trash
        // (500002) is not. The virtual ids are not excluded, so -2 is threaded.
        return folderId != -1L && !isDraft(folderId) && !isOutbox(folderId) && !isSpam(folderId)
                && !isTrash(folderId) && !isAllMail(folderId);
    }

    /**
     * These overloads unbox folder.getId() for the long versions, so an entry with a null id
     * throws NullPointerException.
     */
    public static boolean isIncoming(MailBoxFolderEntry folder) {
        return isIncoming(folder.getId());
    }

    public static boolean isSpam(MailBoxFolderEntry folder) {
        return isSpam(folder.getId());
    }

    public static boolean isSent(MailBoxFolderEntry folder) {
        return isSent(folder.getId());
    }

    public static boolean isDraft(MailBoxFolderEntry folder) {
        return isDraft(folder.getId());
    }

    public static boolean isTrash(MailBoxFolderEntry folder) {
        return isTrash(folder.getId());
    }

    public static boolean isAllMail(MailBoxFolderEntry folder) {
        return isAllMail(folder.getId());
    }

    public static boolean isOutbox(MailBoxFolderEntry folder) {
        return isOutbox(folder.getId());
    }

    public static boolean isSocials(MailBoxFolderEntry folder) {
        return isSocials(folder.getId());
    }

    public static boolean isMailings(MailBoxFolderEntry folder) {
        return isMailings(folder.getId());
    }

    public static boolean isDiscounts(MailBoxFolderEntry folder) {
        return isDiscounts(folder.getId());
    }

    public static boolean isVirtualUnread(MailBoxFolderEntry folder) {
        return isVirtualUnread(folder.getId());
    }

    public static boolean isVirtualFlagged(MailBoxFolderEntry folder) {
        return isVirtualFlagged(folder.getId());
    }

    public static boolean isVirtualWithAttachments(MailBoxFolderEntry folder) {
        return isVirtualWithAttachments(folder.getId());
    }

    /**
     * Covers only the seven fixed system folders, not the meta or virtual ones. It supplies the
     * system flag's default in the JSON constructor.
     */
    private static boolean isSystemId(long folderId) {
        return isIncoming(folderId) || isSpam(folderId) || isSent(folderId) || isDraft(folderId)
                || isTrash(folderId) || isAllMail(folderId) || isOutbox(folderId);
    }

    /**
     * The name of a system or meta folder in the user's language; null for the other folders,
     * whose names only the folder itself knows.
     */
    public static String getName(Context context, long folderId) {
        // Public access to the same lookup. MailBoxFolderEntryImpl uses it for entries that hold
        // only an id.
        return getSystemName(context, folderId);
    }

    /**
     * Each id matches at most one branch, so the order of the branches does not change the result.
     * Any other id, including the virtual ones, returns null.
     */
    private static String getSystemName(Context context, long folderId) {
        int resId;
        if (isIncoming(folderId)) {
            resId = R.string.folder_name_inbox;
        } else if (isSpam(folderId)) {
            resId = R.string.folder_name_spam;
        } else if (isSent(folderId)) {
            resId = R.string.folder_name_sent;
        } else if (isDraft(folderId)) {
            resId = R.string.folder_name_drafts;
        } else if (isTrash(folderId)) {
            resId = R.string.folder_name_trash;
        } else if (isAllMail(folderId)) {
            resId = R.string.folder_name_archive;
        } else if (isOutbox(folderId)) {
            resId = R.string.folder_name_outbox;
        } else if (isSocials(folderId)) {
            resId = R.string.folder_name_socials;
        } else if (isMailings(folderId)) {
            resId = R.string.folder_name_mailings;
        } else if (isDiscounts(folderId)) {
            resId = R.string.folder_name_discounts;
        } else {
            return null;
        }
        // The string is resolved in the context's current locale.
        return context.getString(resId);
    }

    /**
     * The folder's name for analytics: fixed English names for the system folders, "Other" for
     * the rest.
     */
    public static String getStatisticName(Long folderId) {
        // A null id becomes -1, which matches no constant, so it reports "Other".
        long id = folderId == null ? -1L : folderId;
        if (isIncoming(id)) {
            return "Inbox";
        } else if (isSpam(id)) {
            return "Spam";
        } else if (isSent(id)) {
            return "Sent";
        } else if (isDraft(id)) {
            return "Drafts";
        } else if (isTrash(id)) {
            return "Trash";
        } else if (isAllMail(id)) {
            return "Archive";
        } else if (isOutbox(id)) {
            return "Outbox";
        } else if (isSocials(id)) {
            return "Socials";
        } else if (isMailings(id)) {
            return "Mailings";
        } else if (isDiscounts(id)) {
            return "Discounts";
        } else if (isVirtual(id)) {
            return "Virtual";
        }
        return "Other";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailBoxFolder that = (MailBoxFolder) o;
        // Two objects are equal when they agree on id, counters, index, parent, subfolder flag,
        // access type, account and name. The generated id, full name, system flag, collector id,
        // last-message ids, local times and thread fields are ignored. A refreshed unread count
        // therefore makes two copies of a folder unequal.
        return mId == that.mId
                && mMessagesCount == that.mMessagesCount
                && mUnreadMessagesCount == that.mUnreadMessagesCount
                && mIndex == that.mIndex
                && mParentId == that.mParentId
                && mSubFolder == that.mSubFolder
                && mAccessType == that.mAccessType
                && (mAccountName != null ? mAccountName.equals(that.mAccountName) : that.mAccountName == null)
                && (mName != null ? mName.equals(that.mName) : that.mName == null);
    }

    @Override
    public int hashCode() {
        // Folds the two 32-bit halves of the id, then mixes in the account. Both fields are
        // compared by equals, so equal folders get equal hashes.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mAccountName != null ? mAccountName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MailBoxFolder{id=" + mId + ", account=" + mAccountName + ", name=" + mName + '}';
    }
}
