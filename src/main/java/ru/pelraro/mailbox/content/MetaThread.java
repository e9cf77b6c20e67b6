/*
 * Holds one row of the meta_threads table: a per-account, per-folder summary with counts, date,
 * priority, category and recently seen sender domains. Two identifiers coexist. The folder id is
 * the logical id returned by getId, while an ORMLite-generated integer is exposed through the
 * RawId methods. The domain list is stored as one encoded string and rebuilt on each read.
 * Ordering follows the greater of the server and local last message ids.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.ListUtils;
import ru.pelraro.utils.StringCodec;

@DatabaseTable(tableName = MetaThread.TABLE_NAME)
public class MetaThread implements Serializable, Comparable<MetaThread>, Identifier<Long>, RawId<Integer> {

    public static final String TABLE_NAME = "meta_threads";

    private static final long serialVersionUID = 1116083797217250519L;

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content." + TABLE_NAME;

    /**
     * Содержимое (необработанный тип MIME)
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content." + TABLE_NAME;

    private static final String CONTENT_URI_PATH = TABLE_NAME;

    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_FOLDER_ID = "folder_id";
    public static final String COL_NAME_CATEGORY = "category";
    public static final String COL_NAME_FOLDER_NAME = "folder_name";
    public static final String COL_NAME_LAST_DOMAINS = "last_domains";
    public static final String COL_NAME_NEW_EMAILS_COUNT = "new_emails_count";
    public static final String COL_NAME_SERVER_LAST_MESSAGE_ID = "server_last_message_id";
    public static final String COL_NAME_LOCAL_LAST_MESSAGE_ID = "local_last_message_id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_MESSAGES_COUNT = "messages_count";
    public static final String COL_NAME_DATE = "date";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_UNREAD_COUNT = "unread_count";

    public static final int ALREADY_MOVED_VALUE = -1;


    /**
     * Builds the per-account collection URI by appending the account and the table name to the
     * account base URI; the account a yields a path ending in account/a/meta_threads.
     */
    public static Uri getContentUri(String account) {
        return Uri.withAppendedPath(CONTENT_URI, account + '/' + TABLE_NAME);
    }

    /**
     * Database row key generated on insert; it is separate from the folder id that getId exposes,
     * and equals and hashCode leave it out.
     */
    @DatabaseField(id = false, generatedId = true, columnName = COL_NAME_ID)
    private int mId;

    @DatabaseField(canBeNull = false, columnName = COL_NAME_CATEGORY)
    private String mCategory = "";

    @DatabaseField(canBeNull = false, columnName = COL_NAME_FOLDER_ID)
    private long mFolderId;

    @DatabaseField(canBeNull = false, columnName = COL_NAME_FOLDER_NAME)
    private String mFolderName = "";

    /**
     * Joined and encoded domain string; setLastDomains and getLastDomains convert to and from a
     * list, so it is read and written only through them.
     */
    @DatabaseField(canBeNull = false, columnName = COL_NAME_LAST_DOMAINS)
    private String mLastDomains = ListUtils.join(new ArrayList<String>());

    @DatabaseField(canBeNull = false, columnName = COL_NAME_NEW_EMAILS_COUNT)
    private int mNewEmailsCount;

    @DatabaseField(canBeNull = false, columnName = COL_NAME_DATE)
    private long mDate;

    /**
     * Has no default value, unlike the string columns, so it must be set before the row is
     * inserted into this non-null column.
     */
    @DatabaseField(canBeNull = false, columnName = COL_NAME_PRIORITY)
    private MailPriority mPriority;

    @DatabaseField(canBeNull = false, columnName = COL_NAME_SERVER_LAST_MESSAGE_ID)
    private String mServerLastMessageId = "";

    @DatabaseField(canBeNull = false, columnName = COL_NAME_LOCAL_LAST_MESSAGE_ID)
    private String mLocalLastMessageId = "";

    @DatabaseField(canBeNull = false, columnName = COL_NAME_UNREAD_COUNT)
    private long mUnreadCount;

    /**
     * Login of the owning account; the schema requires a value, but there is no default here, so
     * it must be set before saving.
     */
    @DatabaseField(canBeNull = false, columnName = COL_NAME_ACCOUNT)
    private String mAccount;

    @DatabaseField(canBeNull = false, columnName = COL_NAME_MESSAGES_COUNT)
    private int mMessagesCount;

    public void setCategory(@NonNull String category) {
        mCategory = category;
    }

    @NonNull
    public String getCategory() {
        return mCategory;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderName(@NonNull String folderName) {
        mFolderName = folderName;
    }

    @NonNull
    public String getFolderName() {
        return mFolderName;
    }

    /**
     * Joins the list into one string and then encodes it; getLastDomains reverses these steps by
     * decoding first and then splitting.
     */
    public void setLastDomains(@NonNull List<String> lastDomains) {
        mLastDomains = StringCodec.encode(ListUtils.join(lastDomains));
    }

    @NonNull
    public List<String> getLastDomains() {
        return ListUtils.split(StringCodec.decode(mLastDomains));
    }

    public void setNewEmailsCount(int newEmailsCount) {
        mNewEmailsCount = newEmailsCount;
    }

    public int getNewEmailsCount() {
        return mNewEmailsCount;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public long getDate() {
        return mDate;
    }

    public void setPriority(MailPriority priority) {
        mPriority = priority;
    }

    public MailPriority getPriority() {
        return mPriority;
    }

    public String getServerLastMessageId() {
        return mServerLastMessageId;
    }

    public void setServerLastMessageId(String serverLastMessageId) {
        mServerLastMessageId = serverLastMessageId;
    }

    public String getLocalLastMessageId() {
        return mLocalLastMessageId;
    }

    public void setLocalLastMessageId(String localLastMessageId) {
        mLocalLastMessageId = localLastMessageId;
    }

    /**
     * Picks the greater of the server and local ids using String.compareTo, which compares
     * lexicographically, not numerically; on a tie the local id is returned. With server id 00124
     * and local id 00123, the server id wins.
     */
    public String getLastMessageId() {
        if (mServerLastMessageId.compareTo(mLocalLastMessageId) > 0) {
            return mServerLastMessageId;
        } else {
            return mLocalLastMessageId;
        }
    }

    /**
     * Any positive unread count marks the thread as unread; zero and negative counts do not.
     */
    public boolean isUnread() {
        return mUnreadCount > 0;
    }

    public void setUnreadCount(long unreadCount) {
        mUnreadCount = unreadCount;
    }

    public long getUnreadCount() {
        return mUnreadCount;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    /**
     * The arguments are swapped so that sorting is descending, with the thread that has the
     * greater last message id first. Both id strings must be non-null, which the empty-string
     * defaults provide unless a setter stores null.
     */
    @Override
    public int compareTo(@NonNull MetaThread another) {
        return another.getLastMessageId().compareTo(getLastMessageId());
    }

    /**
     * The logical identity is the folder id, boxed to Long; setId writes the same field, so it
     * changes which folder this row describes.
     */
    @Override
    public Long getId() {
        return mFolderId;
    }

    @Override
    public void setId(Long id) {
        mFolderId = id;
    }

    /**
     * Compares every persisted column except the generated row id, so two separately stored rows
     * for the same folder with identical contents are equal. The classes must match exactly, so a
     * subclass instance never equals a MetaThread.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetaThread that = (MetaThread) o;

        return mFolderId == that.mFolderId
                && mNewEmailsCount == that.mNewEmailsCount
                && mMessagesCount == that.mMessagesCount
                && mDate == that.mDate
                && mUnreadCount == that.mUnreadCount
                && !(mAccount != null ? !mAccount.equals(that.mAccount) : that.mAccount != null)
                && !(mCategory != null ? !mCategory.equals(that.mCategory) : that.mCategory != null)
                && !(mFolderName != null ? !mFolderName.equals(that.mFolderName) : that.mFolderName != null)
                && !(mLastDomains != null ? !mLastDomains.equals(that.mLastDomains) : that.mLastDomains != null)
                && mPriority == that.mPriority
                && !(mServerLastMessageId != null ? !mServerLastMessageId.equals(that.mServerLastMessageId) : that.mServerLastMessageId != null)
                && !(mLocalLastMessageId != null ? !mLocalLastMessageId.equals(that.mLocalLastMessageId) : that.mLocalLastMessageId != null);
    }

    /**
     * Mixes the same fields as equals, folding each long to an int by xor-ing its high and low
     * halves, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = mAccount != null ? mAccount.hashCode() : 0;
        result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
        result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        result = 31 * result + (mFolderName != null ? mFolderName.hashCode() : 0);
        result = 31 * result + (mLastDomains != null ? mLastDomains.hashCode() : 0);
        result = 31 * result + mNewEmailsCount;
        result = 31 * result + mMessagesCount;
        result = 31 * result + (int) (mDate ^ (mDate >>> 32));
        result = 31 * result + (mPriority != null ? mPriority.hashCode() : 0);
        result = 31 * result + (mServerLastMessageId != null ? mServerLastMessageId.hashCode() : 0);
        result = 31 * result + (mLocalLastMessageId != null ? mLocalLastMessageId.hashCode() : 0);
        result = 31 * result + (int) (mUnreadCount ^ (mUnreadCount >>> 32));
        return result;
    }

    /**
     * Setter and getter for the generated row id, used through RawId; passing a null id here
     * throws NullPointerException when it is unboxed.
     */
    @Override
    public void setGeneratedId(Integer id) {
        mId = id;
    }

    @Override
    public Integer getGeneratedId() {
        return mId;
    }
}
