/*
 * Maps one full message to an ORMLite row and also carries it across Android parcels. Five eager
 * foreign collections hold the stored attachments; each getter copies its collection into a
 * transient list on first use, and a setter replaces that list, after which the stored collection
 * is no longer read. writeToParcel and the private Parcel constructor must keep the same field
 * order, with Attach and AttachCloud lists written as a count and then each item, and the link and
 * cloud-stock lists as generic lists. An attachment that is parcelling this content as its parent
 * marks itself with setSkipAttachParcel beforehand, and the next writeToParcel leaves it out.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.mailbox.newmail.LinkedMessageContent;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The whole of one message as the reading screen shows it, stored in "mail_message_content": the
 * server id is the "_id" column, the row id (which the attachments point at) the generated "id"
 * column. The three bodies (HTML as received, HTML formatted for the screen, plain text) are
 * loaded only when asked for. The attachments of every kind come along as lists; changing a list
 * changes no row.
 */
@DatabaseTable(tableName = MailMessageContent.TABLE_NAME)
public class MailMessageContent implements LinkedMessageContent, BaseColumns, Parcelable, Identifier<String>, RawId<Integer> {

    public static final String TABLE_NAME = "mail_message_content";

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_BODY_HTML = "let_body_html";
    public static final String COL_NAME_FORMATTED_BODY_HTML = "formatted_html_body";
    public static final String COL_NAME_BODY_PLAIN = "let_body_plain";

    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    private static final long serialVersionUID = 5237043186420019851L;

    /**
     * Row key filled in by ORMLite on insert; getGeneratedId and getRowId both return it.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private int mRowId;

    /**
     * Server id and account are unique as a pair, so one server id can appear once for each
     * account.
     */
    @DatabaseField(columnName = _ID, uniqueCombo = true)
    private String mId;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccount;

    @DatabaseField(columnName = "subject")
    private String mSubject;

    @DatabaseField(columnName = "from")
    private String mFrom;

    @DatabaseField(columnName = "from_full")
    private String mFromFull;

    @DatabaseField(columnName = "to")
    private String mTo;

    @DatabaseField(columnName = "copy")
    private String mCc;

    @DatabaseField(columnName = "blind_copy")
    private String mBcc;

    @DatabaseField(columnName = "reply_to")
    private String mReplyTo;

    @DatabaseField(columnName = "reply_all_to")
    private String mReplyAllTo;

    @DatabaseField(columnName = "reply_all_cc")
    private String mReplyAllCC;

    @DatabaseField(columnName = COL_NAME_BODY_HTML)
    private String mBodyHTML;

    @DatabaseField(columnName = COL_NAME_FORMATTED_BODY_HTML)
    private String mFormattedBodyHtml;

    @DatabaseField(columnName = COL_NAME_BODY_PLAIN)
    private String mBodyPlain;

    /**
     * A long timestamp kept as the server gave it; nothing here converts it.
     */
    @DatabaseField(columnName = "date_full")
    private long mFullDate;

    @DatabaseField(columnName = "is_read")
    private boolean mIsRead;

    @DatabaseField(columnName = "is_flagged")
    private boolean mIsFlagged;

    @DatabaseField(columnName = "is_replied")
    private boolean mIsReplied;

    @DatabaseField(columnName = "is_forwarded")
    private boolean mIsForwarded;

    @DatabaseField(columnName = "next_message_id")
    private String mNextMessageId;

    @DatabaseField(columnName = "prev_message_id")
    private String mPrevMessageId;

    /**
     * The group the server keeps the message's link attachments in, and until when (as the server
     * writes it, the date first, then a comma and more).
     */
    @DatabaseField(columnName = "attach_link_group_id")
    private String mAttachLinkGroupId;

    @DatabaseField(columnName = "attach_link_due_date")
    private String mAttachLinkDueDate;

    /**
     * The short answers the server suggests for the message (its smart replies), one a line;
     * null when it suggests none.
     */
    @DatabaseField(columnName = "smart_reply")
    private String mSmartReply;

    /** Whether the message came through a mailing list the user can unsubscribe from. */
    @DatabaseField(columnName = "can_unsubscribe")
    private boolean mCanUnsubscribe;

    /**
     * Name of the trusted-url entry (config "trusted_urls") the message was matched to; null when
     * none was matched for it.
     */
    private String mTrustedUrlName;

    /**
     * Eager, so ORMLite loads the attachment rows together with the message row; the getters copy
     * them into the lists below.
     */
    @ForeignCollectionField(eager = true, columnName = "attachments")
    private ForeignCollection<Attach> mStoredAttaches;

    @ForeignCollectionField(eager = true, columnName = "attach_cloud")
    private ForeignCollection<AttachCloud> mStoredAttachmentsCloud;

    @ForeignCollectionField(eager = true, columnName = "attachlinks")
    private ForeignCollection<AttachLink> mStoredAttachLinks;

    @ForeignCollectionField(eager = true, columnName = "attach_cloud_stock")
    private ForeignCollection<AttachCloudStock> mStoredAttachmentsCloudStock;

    @ForeignCollectionField(eager = true, columnName = "attach_money")
    private ForeignCollection<AttachMoney> mStoredAttachMoney;

    /**
     * Null until the matching getter runs; from then on that list, not the stored collection, is
     * what getters return and what gets parcelled.
     */
    private transient List<Attach> mAttaches;
    private transient List<AttachCloud> mAttachmentsCloud;
    private transient List<AttachLink> mAttachLinks;
    private transient List<AttachCloudStock> mAttachmentsCloudStock;
    private transient List<AttachMoney> mAttachMoney;

    /**
     * An attachment that is being parcelled itself and parcels this content as its parent, so it
     * is left out here (see Attach.writeToParcel).
     */
    private transient Object mSkipAttachParcel;

    public MailMessageContent() {
    }

    /**
     * Reads back in exactly the order writeToParcel writes; adding or moving a field on one side
     * without the other shifts every later value. Booleans come as bytes, any non-zero byte
     * meaning true.
     */
    private MailMessageContent(Parcel in) {
        mRowId = in.readInt();
        mId = in.readString();
        mAccount = in.readString();
        mSubject = in.readString();
        mFrom = in.readString();
        mFromFull = in.readString();
        mTo = in.readString();
        mCc = in.readString();
        mBcc = in.readString();
        mReplyTo = in.readString();
        mReplyAllTo = in.readString();
        mReplyAllCC = in.readString();
        mBodyHTML = in.readString();
        mFormattedBodyHtml = in.readString();
        mBodyPlain = in.readString();
        mFullDate = in.readLong();
        mIsRead = in.readByte() != 0;
        mIsFlagged = in.readByte() != 0;
        mIsReplied = in.readByte() != 0;
        mIsForwarded = in.readByte() != 0;
        mNextMessageId = in.readString();
        mPrevMessageId = in.readString();
        mAttachLinkGroupId = in.readString();
        mAttachLinkDueDate = in.readString();
        mSmartReply = in.readString();
        mCanUnsubscribe = in.readByte() != 0;
        // Each read attachment has its parent set back to this new object.
        mAttaches = readAttaches(in, Attach.class);
        mAttachmentsCloud = readAttaches(in, AttachCloud.class);
        // Links and cloud-stock items come back as generic list values, with no parent to restore.
        mAttachLinks = readSerializedAttaches(in);
        mAttachmentsCloudStock = readSerializedAttaches(in);
    }

    /**
     * Android looks up this static field by name to rebuild the object from a parcel, so it must
     * stay public and named CREATOR.
     */
    public static final Creator<MailMessageContent> CREATOR = new Creator<MailMessageContent>() {
        @Override
        public MailMessageContent createFromParcel(Parcel source) {
            return new MailMessageContent(source);
        }

        @Override
        public MailMessageContent[] newArray(int size) {
            return new MailMessageContent[size];
        }
    };

    /**
     * Same base and layout as the header's URI, ending in this table's name instead.
     */
    public static Uri getContentUri(String account) {
        return Uri.withAppendedPath(CONTENT_URI, account + '/' + TABLE_NAME);
    }

    /**
     * The attachments are written without their parent (this content), which the reader sets
     * back on each of them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order of writes must match the Parcel constructor field for field.
        dest.writeInt(mRowId);
        dest.writeString(mId);
        dest.writeString(mAccount);
        dest.writeString(mSubject);
        dest.writeString(mFrom);
        dest.writeString(mFromFull);
        dest.writeString(mTo);
        dest.writeString(mCc);
        dest.writeString(mBcc);
        dest.writeString(mReplyTo);
        dest.writeString(mReplyAllTo);
        dest.writeString(mReplyAllCC);
        dest.writeString(mBodyHTML);
        dest.writeString(mFormattedBodyHtml);
        dest.writeString(mBodyPlain);
        dest.writeLong(mFullDate);
        dest.writeByte(mIsRead ? (byte) 1 : 0);
        dest.writeByte(mIsFlagged ? (byte) 1 : 0);
        dest.writeByte(mIsReplied ? (byte) 1 : 0);
        dest.writeByte(mIsForwarded ? (byte) 1 : 0);
        dest.writeString(mNextMessageId);
        dest.writeString(mPrevMessageId);
        dest.writeString(mAttachLinkGroupId);
        dest.writeString(mAttachLinkDueDate);
        dest.writeString(mSmartReply);
        dest.writeByte(mCanUnsubscribe ? (byte) 1 : 0);
        // Read and cleared before anything else is written, so the mark holds for this one write
        // only; a later parcel of this content again includes every attachment.
        Object skipped = mSkipAttachParcel;
        mSkipAttachParcel = null;
        // The getters are called here, so a content never read from the database still writes
        // empty lists rather than failing on a null.
        writeAttaches(dest, getAttachList(), skipped);
        writeAttaches(dest, getAttachmentsCloud(), skipped);
        // Parcel.writeList writes each element as a typed value, so every element must be of a
        // type Parcel can write.
        dest.writeList(getAttachLinksList());
        dest.writeList(getAttachmentsCloudStock());
    }

    private static <T extends Parcelable> void writeAttaches(Parcel dest, List<T> attaches, Object skipped) {
        // Filtered first so the count written matches the items that follow; with three
        // attachments and one skipped, 2 is written and then two parcelables, which is what
        // readAttaches expects.
        List<T> written = new ArrayList<>();
        for (T attach : attaches) {
            // Compared by identity, so only the very object marked is left out; an equal but
            // distinct attachment is still written.
            if (attach != skipped) {
                written.add(attach);
            }
        }
        dest.writeInt(written.size());
        for (T attach : written) {
            // Only Attach and AttachCloud carry this setting; other parcelables are written
            // unchanged.
            if (attach instanceof Attach) {
                ((Attach) attach).setParcelParent(false);
            } else if (attach instanceof AttachCloud) {
                ((AttachCloud) attach).setParcelParent(false);
            }
            dest.writeParcelable(attach, 0);
        }
    }

    private <T extends Parcelable> List<T> readAttaches(Parcel in, Class<T> type) {
        // The count is the one writeAttaches wrote after skipping, so the loop reads exactly that
        // many items.
        int count = in.readInt();
        List<T> attaches = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Uses the class loader of the requested type so the concrete attachment class can be
            // found when unparcelling.
            T attach = in.readParcelable(type.getClassLoader());
            // Restores the parent that writeAttaches left out, for the two attachment types that
            // have one.
            if (attach instanceof Attach) {
                ((Attach) attach).setMessageContent(this);
            } else if (attach instanceof AttachCloud) {
                ((AttachCloud) attach).setMessageContent(this);
            }
            attaches.add(attach);
        }
        return attaches;
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> readSerializedAttaches(Parcel in) {
        List<T> attaches = new ArrayList<>();
        // This class's loader is used to find the element classes; elements are appended to the
        // new empty list.
        in.readList(attaches, MailMessageContent.class.getClassLoader());
        return attaches;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Must be called right before this content is written; writeToParcel clears it, so it applies
     * once.
     */
    public void setSkipAttachParcel(Attach attach) {
        mSkipAttachParcel = attach;
    }

    public void setSkipAttachParcel(AttachCloud attach) {
        mSkipAttachParcel = attach;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    public void setMailMessageId(String mailMessageId) {
        // Same field as setId: the content is identified by its message's server id.
        mId = mailMessageId;
    }

    @Override
    public Integer getGeneratedId() {
        // The int is boxed here; passing null to setGeneratedId throws NullPointerException when
        // it is unboxed.
        return mRowId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mRowId = id;
    }

    public int getRowId() {
        return mRowId;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getFromFull() {
        return mFromFull;
    }

    public void setFromFull(String fromFull) {
        mFromFull = fromFull;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getCC() {
        return mCc;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public String getBcc() {
        return mBcc;
    }

    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }

    public String getReplyAllTo() {
        return mReplyAllTo;
    }

    public void setReplyAllTo(String replyAllTo) {
        mReplyAllTo = replyAllTo;
    }

    public String getReplyAllCC() {
        return mReplyAllCC;
    }

    public void setReplyAllCC(String replyAllCC) {
        mReplyAllCC = replyAllCC;
    }

    /**
     * Replying to all makes sense only when someone besides the sender got the message.
     */
    public boolean canReplyAll() {
        // TextUtils.isEmpty is true for null and "", so both fields empty or missing gives false;
        // one non-empty field is enough for true.
        return !TextUtils.isEmpty(mReplyAllTo) || !TextUtils.isEmpty(mReplyAllCC);
    }

    public String getBodyHTML() {
        return mBodyHTML;
    }

    public void setBodyHTML(String bodyHTML) {
        mBodyHTML = bodyHTML;
    }

    public String getFormattedBodyHtml() {
        return mFormattedBodyHtml;
    }

    public void setFormattedBody(String formattedBodyHtml) {
        mFormattedBodyHtml = formattedBodyHtml;
    }

    public String getBodyPlain() {
        return mBodyPlain;
    }

    public void setBodyPlain(String bodyPlain) {
        mBodyPlain = bodyPlain;
    }

    public long getFullDate() {
        return mFullDate;
    }

    public void setFullDate(long fullDate) {
        mFullDate = fullDate;
    }

    public void setIsRead(boolean isRead) {
        mIsRead = isRead;
    }

    public void setIsFlagged(boolean isFlagged) {
        mIsFlagged = isFlagged;
    }

    public void setIsReplied(boolean isReplied) {
        mIsReplied = isReplied;
    }

    public void setIsForwarded(boolean isForwarded) {
        mIsForwarded = isForwarded;
    }

    public String getNextMessageId() {
        return mNextMessageId;
    }

    public String getPrevMessageId() {
        return mPrevMessageId;
    }

    public String getAttachLinkGroupId() {
        return mAttachLinkGroupId;
    }

    public String getAttachLinkDueDate() {
        return mAttachLinkDueDate;
    }

    public String getSmartReply() {
        return mSmartReply;
    }

    public void setSmartReply(String smartReply) {
        mSmartReply = smartReply;
    }

    public boolean canUnsubscribe() {
        return mCanUnsubscribe;
    }

    public void setCanUnsubscribe(boolean canUnsubscribe) {
        mCanUnsubscribe = canUnsubscribe;
    }

    public String getTrustedUrlName() {
        return mTrustedUrlName;
    }

    public List<Attach> getAttachList() {
        // Copies the stored collection once; later changes to that collection are not seen, and a
        // null collection gives an empty list.
        if (mAttaches == null) {
            mAttaches = copy(mStoredAttaches);
        }
        return mAttaches;
    }

    public Collection<Attach> getAttachList(Attach.Disposition disposition) {
        // A new list on every call, so changing it leaves the cached list unchanged.
        List<Attach> attaches = new ArrayList<>();
        for (Attach attach : getAttachList()) {
            // Enum constants compare by identity, so == is exact here; an attachment with a null
            // disposition matches only a null argument.
            if (attach.getDisposition() == disposition) {
                attaches.add(attach);
            }
        }
        return attaches;
    }

    public void setAttachments(List<Attach> attaches) {
        mAttaches = attaches;
    }

    public boolean hasInlineAttaches() {
        // True as soon as one attachment has INLINE disposition.
        return !getAttachList(Attach.Disposition.INLINE).isEmpty();
    }

    public List<AttachCloud> getAttachmentsCloud() {
        // Lazy copy on first call, as for the plain attachments.
        if (mAttachmentsCloud == null) {
            mAttachmentsCloud = copy(mStoredAttachmentsCloud);
        }
        return mAttachmentsCloud;
    }

    public void setAttachmentsCloud(List<AttachCloud> attachmentsCloud) {
        mAttachmentsCloud = attachmentsCloud;
    }

    public List<AttachLink> getAttachLinksList() {
        if (mAttachLinks == null) {
            // Lazily copied like the other lists; a null stored collection gives an empty list.
            mAttachLinks = copy(mStoredAttachLinks);
        }
        return mAttachLinks;
    }

    public void setAttachLinks(List<AttachLink> attachLinks) {
        mAttachLinks = attachLinks;
    }

    public List<AttachCloudStock> getAttachmentsCloudStock() {
        if (mAttachmentsCloudStock == null) {
            // Cloud-stock items count towards getAttachCount too.
            mAttachmentsCloudStock = copy(mStoredAttachmentsCloudStock);
        }
        return mAttachmentsCloudStock;
    }

    /**
     * The money transfers attached to the message.
     */
    public List<AttachMoney> getAttachMoney() {
        // Same lazy copy; these are not counted in getAttachCount.
        if (mAttachMoney == null) {
            mAttachMoney = copy(mStoredAttachMoney);
        }
        return mAttachMoney;
    }

    public void setAttachMoney(List<AttachMoney> attachMoney) {
        mAttachMoney = attachMoney;
    }

    /**
     * The files the reader can open: the attachments proper (not the pictures inside the text),
     * the cloud ones and the links.
     */
    public int getAttachCount() {
        // Inline pictures and money transfers are left out; for example two ATTACHMENT items, one
        // INLINE item and one cloud file give 2 + 1 + 0 + 0 = 3.
        return getAttachList(Attach.Disposition.ATTACHMENT).size() + getAttachmentsCloud().size()
                + getAttachLinksList().size() + getAttachmentsCloudStock().size();
    }

    private static <T> List<T> copy(Collection<T> stored) {
        // Always a new ArrayList, never the ORMLite collection itself, so adding to or removing
        // from the result touches only the copy.
        return stored == null ? new ArrayList<T>() : new ArrayList<T>(stored);
    }
}
