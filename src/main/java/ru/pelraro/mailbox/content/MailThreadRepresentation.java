/*
 * Keeps one folder's view of a thread both as a database row and as a parcelable value. A
 * representation is either built from a folder's messages, where the newest one fills the head
 * fields through setLastMessage, or read by ORMLite from the columns below. The owning MailThread
 * lists these rows through its foreign collection. The parcel constructor must read back exactly
 * the sequence that writeToParcel writes, so the two change together. compareTo sorts
 * representations newest first by last message id, and getPayloadAsFoldersList decodes the payload
 * column into folder ids.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelraro.utils.address.ParsedAddress;

/**
 * How a thread shows in one folder, stored in "mail_thread_representation": the thread's messages
 * in that folder are counted, the newest of them ("last") gives the subject, snippet, addresses
 * and date. The "changes" column holds the bits of marks and moves made here and not yet sent to
 * the server; "payload" the folders the thread was moved through locally, oldest first.
 */
@DatabaseTable(tableName = MailThreadRepresentation.TABLE_NAME)
public class MailThreadRepresentation implements MailItem<Integer>, Parcelable, Comparable<MailThreadRepresentation> {

    public static final String TABLE_NAME = "mail_thread_representation";

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_MAIL_THREAD = "mail_thread";
    public static final String COL_NAME_FOLDER_ID = "folder_id";
    /**
     * Holds the server id of the newest message in this folder, which is the value kept in
     * mLastMessageId.
     */
    public static final String COL_NAME_LAST = "last";
    public static final String COL_NAME_MESSAGES_COUNT = "messages_count";
    public static final String COL_NAME_UNREAD_COUNT = "unread_count";
    public static final String COL_NAME_FLAGGED_COUNT = "flagged_count";
    public static final String COL_NAME_SUBJECT = "subject";
    public static final String COL_NAME_SNIPPET = "snippet";
    public static final String COL_NAME_DATE = "date";
    public static final String COL_NAME_FROM = "from_full";
    public static final String COL_NAME_TO = "to_full";
    public static final String COL_NAME_CC = "cc_full";
    public static final String COL_NAME_BCC = "bcc_full";
    public static final String COL_NAME_HAS_ATTACH = "has_attach";
    public static final String COL_NAME_FORWARDED = "is_forwarded";
    public static final String COL_NAME_REPLIED = "is_replied";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_TRANSACTION_CATEGORY = "transaction_category";
    public static final String COL_NAME_CHANGES = "changes";
    public static final String COL_NAME_PAYLOAD = "payload";

    /**
     * getContentUri adds the account and the table name to this base, so account "user" gives
     * ".../account/user/mail_thread_representation".
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    private static final long serialVersionUID = 7037150813720383622L;

    /**
     * getPayloadAsFoldersList splits the payload on this and trims each part, so "3, 5" reads as
     * [3, 5].
     */
    private static final String PAYLOAD_SEPARATOR = ",";

    /**
     * ORMLite assigns this row id when the row is created, and it stays 0 until then; getId and
     * getGeneratedId both return it, and both setters write it.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private int mId;

    /**
     * The column stores only the thread's generated id; foreignAutoRefresh fills in the thread's
     * other fields whenever this row is read. Together with the folder id it forms a unique pair,
     * so each thread has at most one row per folder.
     */
    @DatabaseField(columnName = COL_NAME_MAIL_THREAD, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
    private MailThread mMailThread;

    @DatabaseField(columnName = COL_NAME_FOLDER_ID, uniqueCombo = true)
    private long mFolderId;

    /**
     * Serves three uses: the MailItem message id, the key that compareTo sorts on, and the value
     * that getLastMessageId on MailThread looks up by folder.
     */
    @DatabaseField(columnName = COL_NAME_LAST)
    private String mLastMessageId;

    @DatabaseField(columnName = COL_NAME_MESSAGES_COUNT)
    private int mMessagesCount;

    /**
     * isUnread and isFlagged look only at whether these counts are above zero.
     */
    @DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
    private int mUnreadCount;

    @DatabaseField(columnName = COL_NAME_FLAGGED_COUNT)
    private int mFlaggedCount;

    @DatabaseField(columnName = COL_NAME_SUBJECT)
    private String mSubject;

    @DatabaseField(columnName = COL_NAME_SNIPPET)
    private String mSnippet;

    /**
     * Milliseconds since the epoch; 0 when the message had no date.
     */
    @DatabaseField(columnName = COL_NAME_DATE)
    private long mDate;

    @DatabaseField(columnName = COL_NAME_FROM)
    private String mFrom;

    @DatabaseField(columnName = COL_NAME_TO)
    private String mTo;

    @DatabaseField(columnName = COL_NAME_CC)
    private String mCC;

    @DatabaseField(columnName = COL_NAME_BCC)
    private String mBCC;

    @DatabaseField(columnName = COL_NAME_HAS_ATTACH)
    private boolean mHasAttach;

    @DatabaseField(columnName = COL_NAME_FORWARDED)
    private boolean mForwarded;

    @DatabaseField(columnName = COL_NAME_REPLIED)
    private boolean mReplied;

    /**
     * Stored as the constant's name. It starts at NORMAL because writeToParcel calls name() on
     * this field.
     */
    @DatabaseField(columnName = COL_NAME_PRIORITY, dataType = DataType.ENUM_STRING)
    private MailPriority mPriority = MailPriority.NORMAL;

    @DatabaseField(columnName = COL_NAME_TRANSACTION_CATEGORY, dataType = DataType.ENUM_STRING)
    private MailItemTransactionCategory mTransactionCategory = MailItemTransactionCategory.NO_CATEGORIES;

    /**
     * Starts at 0, which means no local changes are waiting.
     */
    @DatabaseField(columnName = COL_NAME_CHANGES)
    private int mLocalChangesBitmask;

    /**
     * Comma-separated folder ids, or null or empty when the thread was not moved.
     */
    @DatabaseField(columnName = COL_NAME_PAYLOAD)
    private String mLocalChangesPayload;

    /**
     * ORMLite uses this no-argument constructor when it builds rows from a query.
     */
    public MailThreadRepresentation() {
    }

    /**
     * Reads what writeToParcel wrote, in the same order. The thread comes back with its ids and
     * account only.
     */
    private MailThreadRepresentation(Parcel in) {
        // Each read matches the write at the same position in writeToParcel; reading one field out
        // of order shifts every later field.
        mId = in.readInt();
        // The presence byte written by writeToParcel tells whether three thread fields follow.
        if (in.readByte() != 0) {
            // The rebuilt thread has no representation collection, so getMailThreadRepresentations
            // on it returns an empty list.
            mMailThread = new MailThread();
            mMailThread.setGeneratedId(in.readInt());
            mMailThread.setId(in.readString());
            mMailThread.setAccountName(in.readString());
        }
        mFolderId = in.readLong();
        mLastMessageId = in.readString();
        mMessagesCount = in.readInt();
        mUnreadCount = in.readInt();
        mFlaggedCount = in.readInt();
        mSubject = in.readString();
        mSnippet = in.readString();
        mDate = in.readLong();
        mFrom = in.readString();
        mTo = in.readString();
        mCC = in.readString();
        mBCC = in.readString();
        mHasAttach = in.readByte() != 0;
        mForwarded = in.readByte() != 0;
        mReplied = in.readByte() != 0;
        // Both enums come back by name; valueOf throws IllegalArgumentException when the name
        // matches no constant.
        mPriority = MailPriority.valueOf(in.readString());
        mTransactionCategory = MailItemTransactionCategory.valueOf(in.readString());
        mLocalChangesBitmask = in.readInt();
        mLocalChangesPayload = in.readString();
    }

    /**
     * Android's Parcelable mechanism uses this to rebuild instances and arrays from a parcel.
     */
    public static final Creator<MailThreadRepresentation> CREATOR = new Creator<MailThreadRepresentation>() {
        @Override
        public MailThreadRepresentation createFromParcel(Parcel source) {
            return new MailThreadRepresentation(source);
        }

        @Override
        public MailThreadRepresentation[] newArray(int size) {
            return new MailThreadRepresentation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        // Writes 1 when a thread follows and 0 when none does, so the reader knows whether to read
        // the thread's id, server id and account.
        dest.writeByte(mMailThread != null ? (byte) 1 : 0);
        if (mMailThread != null) {
            // The Integer that getGeneratedId returns is unboxed to an int here.
            dest.writeInt(mMailThread.getGeneratedId());
            dest.writeString(mMailThread.getId());
            dest.writeString(mMailThread.getAccountName());
        }
        dest.writeLong(mFolderId);
        dest.writeString(mLastMessageId);
        dest.writeInt(mMessagesCount);
        dest.writeInt(mUnreadCount);
        dest.writeInt(mFlaggedCount);
        dest.writeString(mSubject);
        dest.writeString(mSnippet);
        dest.writeLong(mDate);
        dest.writeString(mFrom);
        dest.writeString(mTo);
        dest.writeString(mCC);
        dest.writeString(mBCC);
        dest.writeByte(mHasAttach ? (byte) 1 : 0);
        dest.writeByte(mForwarded ? (byte) 1 : 0);
        dest.writeByte(mReplied ? (byte) 1 : 0);
        dest.writeString(mPriority.name());
        dest.writeString(mTransactionCategory.name());
        dest.writeInt(mLocalChangesBitmask);
        dest.writeString(mLocalChangesPayload);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * A representation of the thread for the folder the given messages are in, headed by the
     * newest of them.
     */
    public MailThreadRepresentation(MailThread thread, List<MailMessage> messages) {
        // Example: for messages dated 10:00, 12:00 and 11:00, the 12:00 message becomes the head
        // and the count is 3. Because the test is strictly "after", the first of several messages
        // with equal dates wins. An empty list leaves the head fields, including the folder id, at
        // their defaults, and the count at 0.
        mMailThread = thread;
        MailMessage last = null;
        for (MailMessage message : messages) {
            if (last == null || message.getDate().after(last.getDate())) {
                last = message;
            }
        }
        if (last != null) {
            // setLastMessage also takes the folder id from the message, which places the
            // representation in that message's folder.
            setLastMessage(last);
        }
        // Only the total is set; the unread and flagged counts stay 0 until they are set
        // separately.
        mMessagesCount = messages.size();
    }

    public static Uri getContentUri(String account) {
        return Uri.withAppendedPath(CONTENT_URI, account + '/' + TABLE_NAME);
    }

    @Override
    public Integer getId() {
        return mId;
    }

    @Override
    public void setId(Integer id) {
        mId = id;
    }

    @Override
    public Integer getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mId = id;
    }

    public MailThread getMailThread() {
        return mMailThread;
    }

    public void setMailThread(MailThread mailThread) {
        mMailThread = mailThread;
    }

    /**
     * Null when the representation has no thread attached.
     */
    public String getMailThreadId() {
        return mMailThread == null ? null : mMailThread.getId();
    }

    public long getFolderId() {
        return mFolderId;
    }

    /**
     * The Long is unboxed into the primitive field.
     */
    public void setFolderId(Long folderId) {
        mFolderId = folderId;
    }

    /**
     * The folders outside threads (drafts, outbox, spam, trash, archive, nowhere) hold their part
     * of a thread apart: its marks are not shared with the rest of the thread.
     */
    public boolean isOutlawFolder() {
        // True exactly when MailBoxFolder.isThreadEnabled is false for this folder id.
        return !MailBoxFolder.isThreadEnabled(mFolderId);
    }

    public String getLastMessageId() {
        return mLastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        mLastMessageId = lastMessageId;
    }

    /**
     * Descending by the server id of the last message, as messages sort, so the thread with the
     * newest message comes first; threads without one come last.
     */
    @Override
    public int compareTo(MailThreadRepresentation another) {
        // Sorts missing ids last. A representation without an id compared with one that has an id
        // returns 1; two without ids are equal.
        if (mLastMessageId == null || another.mLastMessageId == null) {
            return mLastMessageId == null ? (another.mLastMessageId == null ? 0 : 1) : -1;
        }
        // Swapping the operands gives descending order. The ids compare as strings, not as
        // numbers: "99" sorts before "100" because '9' is greater than '1'.
        return another.mLastMessageId.compareTo(mLastMessageId);
    }

    @Override
    public String getMailMessageId() {
        // A representation answers for its thread through the id of its last message.
        return mLastMessageId;
    }

    /**
     * Takes the head of the representation (ids, subject, snippet, addresses, date and marks)
     * from the thread's newest message in this folder.
     */
    public void setLastMessage(MailMessage message) {
        // Counts, CC and BCC are not touched here, so callers that need them set them separately.
        mLastMessageId = message.getId();
        mFolderId = message.getFolderId();
        mSubject = message.getSubject();
        mSnippet = message.getSnippet();
        mFrom = message.getFrom();
        mTo = message.getTo();
        // A null message date is stored as 0.
        mDate = message.getDate() == null ? 0 : message.getDate().getTime();
        mHasAttach = message.hasAttach();
        mForwarded = message.isForwarded();
        mReplied = message.isReplied();
        mPriority = message.getPriority();
        mTransactionCategory = message.getTransactionCategory();
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public int getFlaggedCount() {
        return mFlaggedCount;
    }

    public void setFlaggedCount(int flaggedCount) {
        mFlaggedCount = flaggedCount;
    }

    @Override
    public boolean isUnread() {
        return mUnreadCount > 0;
    }

    /**
     * Marking a thread read clears its unread count; marking it unread counts one unread message
     * until the server gives the real count.
     */
    @Override
    public void setUnread(boolean unread) {
        // Example: a count of 3 stays 3 when marked unread, a count of 0 becomes 1, and marking
        // read sets any count to 0.
        mUnreadCount = unread ? Math.max(mUnreadCount, 1) : 0;
    }

    @Override
    public String getReadMarkableFieldName() {
        return COL_NAME_UNREAD_COUNT;
    }

    @Override
    public boolean isFlagged() {
        return mFlaggedCount > 0;
    }

    @Override
    public void setFlagged(boolean flagged) {
        // Follows the same rule as setUnread: flagging keeps a positive count or raises 0 to 1,
        // and unflagging sets 0.
        mFlaggedCount = flagged ? Math.max(mFlaggedCount, 1) : 0;
    }

    @Override
    public String getFlagMarkableFieldName() {
        return COL_NAME_FLAGGED_COUNT;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public Date getDate() {
        // Returns a new Date on each call; a stored 0 gives the epoch.
        return new Date(mDate);
    }

    public void setDate(Date date) {
        // A null date is stored as 0.
        mDate = date == null ? 0 : date.getTime();
    }

    public long getSendDate() {
        return 0;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getTo() {
        return mTo;
    }

    @Override
    public ParsedAddress getParsedFrom() {
        // The raw header string is parsed again on every call; nothing is cached.
        return MailMessage.parseHeader(mFrom);
    }

    @Override
    public ParsedAddress getParsedTo() {
        return MailMessage.parseHeader(mTo);
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getCC() {
        return mCC;
    }

    public void setCC(String cc) {
        mCC = cc;
    }

    public String getBCC() {
        return mBCC;
    }

    public void setBCC(String bcc) {
        mBCC = bcc;
    }

    public boolean hasAttach() {
        return mHasAttach;
    }

    public void setHasAttach(boolean hasAttach) {
        mHasAttach = hasAttach;
    }

    public boolean isForwarded() {
        return mForwarded;
    }

    public void setForwarded(boolean forwarded) {
        mForwarded = forwarded;
    }

    public boolean isReplied() {
        return mReplied;
    }

    public void setReplied(boolean replied) {
        mReplied = replied;
    }

    public MailPriority getPriority() {
        return mPriority;
    }

    public MailItemTransactionCategory getTransactionCategory() {
        return mTransactionCategory;
    }

    public void setTransactionCategory(MailItemTransactionCategory transactionCategory) {
        mTransactionCategory = transactionCategory;
    }

    public int getLocalChangesBitmask() {
        return mLocalChangesBitmask;
    }

    public void setLocalChangesBitmask(int localChangesBitmask) {
        mLocalChangesBitmask = localChangesBitmask;
    }

    public String getLocalChangesPayload() {
        return mLocalChangesPayload;
    }

    /**
     * The folders the thread was moved through locally, oldest first; empty when it was not moved.
     */
    public List<Long> getPayloadAsFoldersList() {
        // Example: "12,7" gives [12, 7]. Null or empty gives an empty list, and a part that is not
        // a number makes Long.valueOf throw NumberFormatException.
        List<Long> folders = new ArrayList<>();
        if (!TextUtils.isEmpty(mLocalChangesPayload)) {
            for (String folder : mLocalChangesPayload.split(PAYLOAD_SEPARATOR)) {
                folders.add(Long.valueOf(folder.trim()));
            }
        }
        return folders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailThreadRepresentation that = (MailThreadRepresentation) o;
        // Two representations are equal when the row id, the folder and the last message id all
        // match.
        return mId == that.mId && mFolderId == that.mFolderId
                && (mLastMessageId != null ? mLastMessageId.equals(that.mLastMessageId) : that.mLastMessageId == null);
    }

    @Override
    public int hashCode() {
        // Uses only the row id and the folder, which equal objects always share, so the result is
        // consistent with equals.
        int result = mId;
        // Folds the 64-bit folder id into 32 bits by XOR of its high and low halves.
        result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "MailThreadRepresentation{id=" + mId + ", folder=" + mFolderId + ", last=" + mLastMessageId
                + ", messages=" + mMessagesCount + '}';
    }
}
