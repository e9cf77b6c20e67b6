/*
 * Maps one message header to an ORMLite row and back, with bean-style accessors over the annotated
 * fields. The setters of from, to, subject and snippet each also write a lower-cased copy into the
 * matching index field, so those four values should be changed only through them. Address headers
 * stay as raw strings, and parseHeader parses them again on each getParsedFrom or getParsedTo
 * call. Server id plus account name identify a row, and hashCode uses only those two, while equals
 * compares more of the state and compareTo orders by server id alone.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.ParsedAddress;

/**
 * A message header as the lists show it, stored in "mail_message": the server id is the "_id"
 * column, the folder the "mFolder" column and the server id of its thread "mail_thread_id". The
 * "changes" column holds the bits of marks and moves made locally and not yet sent to the server.
 * The "*_index" columns keep lower-case copies of the addresses, subject and snippet for the local
 * search.
 */
@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage implements MailItem<String>, Comparable<MailMessage> {

    public static final String TABLE_NAME = "mail_message";

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_FOLDER = "mFolder";
    public static final String COL_NAME_THREAD_ID = "mail_thread_id";
    public static final String COL_NAME_CHANGES = "changes";
    public static final String COL_NAME_DATE = "date";
    public static final String COL_NAME_SEND_DATE = "send_date";
    public static final String COL_NAME_FROM = "from_full";
    public static final String COL_NAME_TO = "to_full";
    public static final String COL_NAME_SUBJECT = "theme";
    public static final String COL_NAME_SNIPPET = "snippet";
    public static final String COL_NAME_AUTHOR = "author";
    public static final String COL_NAME_FROM_INDEX = "from_full_index";
    public static final String COL_NAME_TO_INDEX = "to_full_index";
    public static final String COL_NAME_SUBJECT_INDEX = "theme_index";
    public static final String COL_NAME_SNIPPET_INDEX = "snippet_index";
    public static final String COL_NAME_UNREAD = "is_new";
    public static final String COL_NAME_FLAGGED = "is_flagged";
    public static final String COL_NAME_REPLIED = "is_replied";
    public static final String COL_NAME_FORWARDED = "is_forwarded";
    public static final String COL_NAME_HAS_ATTACH = "has_attach";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_TRANSACTION_CATEGORY = "transaction_category";
    public static final String COL_NAME_MAILBOX_SEARCH = "mailbox_search";

    /**
     * Base for getContentUri, which appends the account and the table name as two further path
     * segments.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    private static final long serialVersionUID = -6790442916425302870L;

    /**
     * Local row key that ORMLite fills in on insert; it is separate from the server id in mId.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private int mGeneratedId;

    /**
     * Server id and account form a unique combination, so the same server id may be stored once
     * for each account but never twice for one account.
     */
    @DatabaseField(columnName = _ID, uniqueCombo = true)
    private String mId;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccountName;

    @DatabaseField(columnName = COL_NAME_FOLDER)
    private long mFolder;

    @DatabaseField(columnName = COL_NAME_THREAD_ID)
    private String mMailThreadId;

    /**
     * Held as a plain int; the meaning of the bits is decided by the code that reads and writes
     * them.
     */
    @DatabaseField(columnName = COL_NAME_CHANGES)
    private int mLocalChangesBitmask;

    /**
     * Milliseconds since the epoch; a null date passed to setDate is stored as 0.
     */
    @DatabaseField(columnName = COL_NAME_DATE)
    private long mDate;

    /**
     * When a message waiting in the outbox is to be sent; 0 to send at once.
     */
    @DatabaseField(columnName = COL_NAME_SEND_DATE)
    private long mSendDate;

    @DatabaseField(columnName = COL_NAME_FROM)
    private String mFrom;

    @DatabaseField(columnName = COL_NAME_TO)
    private String mTo;

    @DatabaseField(columnName = COL_NAME_SUBJECT)
    private String mSubject;

    @DatabaseField(columnName = COL_NAME_SNIPPET)
    private String mSnippet;

    @DatabaseField(columnName = COL_NAME_AUTHOR)
    private String mAuthor;

    @DatabaseField(columnName = COL_NAME_FROM_INDEX)
    private String mFromIndex;

    @DatabaseField(columnName = COL_NAME_TO_INDEX)
    private String mToIndex;

    @DatabaseField(columnName = COL_NAME_SUBJECT_INDEX)
    private String mSubjectIndex;

    @DatabaseField(columnName = COL_NAME_SNIPPET_INDEX)
    private String mSnippetIndex;

    @DatabaseField(columnName = COL_NAME_UNREAD)
    private boolean mUnread;

    @DatabaseField(columnName = COL_NAME_FLAGGED)
    private boolean mFlagged;

    @DatabaseField(columnName = COL_NAME_REPLIED)
    private boolean mReplied;

    @DatabaseField(columnName = COL_NAME_FORWARDED)
    private boolean mForwarded;

    @DatabaseField(columnName = COL_NAME_HAS_ATTACH)
    private boolean mHasAttaches;

    /**
     * Stored as the constant's name, so renaming a MailPriority constant leaves older rows
     * unreadable; new objects start as NORMAL.
     */
    @DatabaseField(columnName = COL_NAME_PRIORITY, dataType = DataType.ENUM_STRING)
    private MailPriority mPriority = MailPriority.NORMAL;

    /**
     * Stored by constant name, like the priority; new objects start with NO_CATEGORIES.
     */
    @DatabaseField(columnName = COL_NAME_TRANSACTION_CATEGORY, dataType = DataType.ENUM_STRING)
    private MailItemTransactionCategory mTransactionCategory = MailItemTransactionCategory.NO_CATEGORIES;

    /**
     * The search that found the message, for a message the server found in a search; null for
     * the messages of a folder.
     */
    @DatabaseField(columnName = COL_NAME_MAILBOX_SEARCH, dataType = DataType.SERIALIZABLE)
    private MailboxSearch mMailboxSearch;

    /**
     * Where the message came from, for the log only; not stored.
     */
    private transient String mMetaData;

    /**
     * ORMLite builds rows through this no-argument constructor, so it must stay.
     */
    public MailMessage() {
    }

    /**
     * An empty message, for asking what any message answers the same way (its column names).
     */
    public static MailMessage stub() {
        return new MailMessage();
    }

    /**
     * Keeps the order of the list and sizes the result up front; a message without a server id
     * adds a null.
     */
    public static List<String> extractIds(List<MailMessage> messages) {
        List<String> ids = new ArrayList<>(messages.size());
        for (MailMessage message : messages) {
            ids.add(message.getId());
        }
        return ids;
    }

    public static Uri getContentUri(String account) {
        return Uri.withAppendedPath(CONTENT_URI, account + '/' + TABLE_NAME);
    }

    /**
     * The first address of a header, carrying the header's further addresses; an address with
     * neither name nor email when the header is empty.
     */
    static ParsedAddress parseHeader(String header) {
        // A header with no parsable address gives an empty array and the empty ParsedAddress
        // below.
        ParsedAddress[] addresses = AddressParser.parse(header);
        if (addresses.length == 0) {
            return new ParsedAddress(null, null, null);
        }
        // Every address after the first is gathered in order; for a header with addresses A, B and
        // C the result is A carrying the list [B, C].
        List<ParsedAddress> others = new ArrayList<>();
        for (int i = 1; i < addresses.length; i++) {
            others.add(addresses[i]);
        }
        return new ParsedAddress(addresses[0].getName(), addresses[0].getEmail(), others);
    }

    /**
     * Uses the device's default locale, so the same text can lower-case differently on different
     * devices; null stays null, so a missing value also has no index.
     */
    private static String toIndex(String value) {
        return value == null ? null : value.toLowerCase(Locale.getDefault());
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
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

    /**
     * The same value as getId: a header is itself identified by its server id.
     */
    @Override
    public String getMailMessageId() {
        return mId;
    }

    public MailboxSearch getMailboxSearch() {
        return mMailboxSearch;
    }

    public void setMailboxSearch(MailboxSearch mailboxSearch) {
        mMailboxSearch = mailboxSearch;
    }

    public void setMetaData(String metaData) {
        mMetaData = metaData;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public long getFolderId() {
        return mFolder;
    }

    public void setFolderId(long folderId) {
        mFolder = folderId;
    }

    public String getMailThreadId() {
        return mMailThreadId;
    }

    public void setMailThreadId(String mailThreadId) {
        mMailThreadId = mailThreadId;
    }

    public int getLocalChangesBitmask() {
        return mLocalChangesBitmask;
    }

    public void setLocalChangesBitmask(int localChangesBitmask) {
        mLocalChangesBitmask = localChangesBitmask;
    }

    public Date getDate() {
        // Builds a new Date on each call, so a caller changing it leaves mDate untouched; a stored
        // 0 comes back as the epoch.
        return new Date(mDate);
    }

    public void setDate(Date date) {
        mDate = date == null ? 0 : date.getTime();
    }

    public long getSendDate() {
        return mSendDate;
    }

    public void setSendDate(long sendDate) {
        mSendDate = sendDate;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
        // Kept in step with mFrom here; writing mFrom by any other path would leave the search
        // copy stale.
        mFromIndex = toIndex(from);
    }

    public String getTo() {
        return mTo;
    }

    @Override
    public ParsedAddress getParsedFrom() {
        // Not cached: each call parses mFrom again.
        return parseHeader(mFrom);
    }

    @Override
    public ParsedAddress getParsedTo() {
        return parseHeader(mTo);
    }

    public void setTo(String to) {
        mTo = to;
        // The index copy follows the new value, null included.
        mToIndex = toIndex(to);
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
        // Same rule as for the sender: the index copy changes with the subject.
        mSubjectIndex = toIndex(subject);
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
        // The snippet's index copy is refreshed on every set.
        mSnippetIndex = toIndex(snippet);
    }

    /**
     * The sender's name as the search results show it.
     */
    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    @Override
    public boolean isUnread() {
        return mUnread;
    }

    @Override
    public void setUnread(boolean unread) {
        mUnread = unread;
    }

    @Override
    public String getReadMarkableFieldName() {
        // Column name the read-state change is written to, so a rename of COL_NAME_UNREAD moves it
        // too.
        return COL_NAME_UNREAD;
    }

    @Override
    public boolean isFlagged() {
        return mFlagged;
    }

    @Override
    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }

    @Override
    public String getFlagMarkableFieldName() {
        // Column name the flag change is written to.
        return COL_NAME_FLAGGED;
    }

    public boolean isReplied() {
        return mReplied;
    }

    public void setReplied(boolean replied) {
        mReplied = replied;
    }

    public boolean isForwarded() {
        return mForwarded;
    }

    public void setForwarded(boolean forwarded) {
        mForwarded = forwarded;
    }

    public boolean hasAttach() {
        return mHasAttaches;
    }

    public void setHasAttaches(boolean hasAttaches) {
        mHasAttaches = hasAttaches;
    }

    public MailPriority getPriority() {
        return mPriority;
    }

    public void setPriority(MailPriority priority) {
        mPriority = priority;
    }

    public MailItemTransactionCategory getTransactionCategory() {
        return mTransactionCategory;
    }

    public void setTransactionCategory(MailItemTransactionCategory transactionCategory) {
        mTransactionCategory = transactionCategory;
    }

    /**
     * Descending by server id, so the newest message, whose id is the largest, sorts first. The
     * ids compare as strings.
     */
    @Override
    public int compareTo(MailMessage another) {
        // The strings compare character by character, so "200" sorts before "1000"; both ids must
        // be non-null, since a null mId on either side throws NullPointerException.
        return another.mId.compareTo(mId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailMessage that = (MailMessage) o;
        // Two objects for the same message differ here when folder, read, flag, replied,
        // forwarded, local changes, date, thread or subject differ; sender, recipients, snippet,
        // priority and search are not compared.
        return mFolder == that.mFolder && mUnread == that.mUnread && mFlagged == that.mFlagged
                && mReplied == that.mReplied && mForwarded == that.mForwarded
                && mLocalChangesBitmask == that.mLocalChangesBitmask && mDate == that.mDate
                && (mId != null ? mId.equals(that.mId) : that.mId == null)
                && (mAccountName != null ? mAccountName.equals(that.mAccountName) : that.mAccountName == null)
                && (mMailThreadId != null ? mMailThreadId.equals(that.mMailThreadId) : that.mMailThreadId == null)
                && (mSubject != null ? mSubject.equals(that.mSubject) : that.mSubject == null);
    }

    @Override
    public int hashCode() {
        // Built from id and account only, both of which equals also checks, so equal objects
        // always hash alike; objects that differ only in flags share a hash yet stay unequal.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mAccountName != null ? mAccountName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The meta data is appended only when it was set, for example ", from push" giving
        // "MailMessage{id=7, account=a, folder=0, from push}".
        return "MailMessage{id=" + mId + ", account=" + mAccountName + ", folder=" + mFolder
                + (mMetaData != null ? ", " + mMetaData : "") + '}';
    }
}
