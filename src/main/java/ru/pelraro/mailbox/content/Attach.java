/*
 * Stores one mail attachment with ORMLite in the mails_attachments table and passes it between
 * Android components as a Parcelable. A row is unique by part id, account and owning message
 * content together. Parcelling writes the fields in a fixed order that the private constructor
 * reads back, and it can carry the parent MailMessageContent, re-linking the attach into its
 * attach list on arrival. Equality and hashing depend only on getUri. The class also builds
 * download and thumbnail URLs.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.util.DeviceInfo2;
import ru.pelraro.utils.FileUtils;

@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach implements Parcelable, BaseColumns, AttachInformation, AttachStatus, Identifier<String>,
        PrefetchableAttach, RawId<Integer>, Copyable<Attach> {

    public static final String TABLE_NAME = "mails_attachments";

    public static final String MESSAGE_ID_INDEX = "attach_message_id_index";

    /**
     * The database-generated row id, kept in the column "id" that getIdColumn returns. It is
     * separate from the _ID column, which holds the part id.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    int _id;
    /**
     * The BaseColumns _ID column stores the part id as a string, not the row id.
     */
    @DatabaseField(columnName = _ID, uniqueCombo = true, dataType = DataType.STRING)
    private String mPartId;
    /**
     * Has no DatabaseField, so it is not persisted, but it is parcelled and copied.
     */
    private String mFileId;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String accountName;

    @DatabaseField(columnName = COL_NAME_ATTACH_NAME)
    private String mAttachName;
    @DatabaseField(columnName = COL_NAME_ATTACH_CONTENT_TYPE)
    private String mAttachContentType;
    @DatabaseField(columnName = COL_DOWNLOAD_LINK)
    private String mDownloadLink;

    @DatabaseField(columnName = "path_to_prefetch")
    private String mPrefetchPath;

    @DatabaseField(columnName = COL_NAME_SHOW_THUMBNAIL)
    private boolean mShowThumbnails;
    @DatabaseField(columnName = COL_NAME_ORIGINAL_BODY_LEN)
    private long mAttachBodyLength;

    @DatabaseField(columnName = "times_downloaded")
    private int mTimesDownloaded;
    @DatabaseField(columnName = "times_requested")
    private int mTimesRequested;

    @DatabaseField(columnName = COL_NAME_DISPOSITION, dataType = DataType.ENUM_STRING)
    private Disposition mDisposition;
    @DatabaseField(columnName = COL_NAME_CID)
    private String mCid;

    /**
     * Because foreignAutoRefresh is off, a loaded Attach holds a MailMessageContent with only its
     * id filled until it is refreshed elsewhere.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGE_ID, foreign = true, foreignAutoRefresh = false,
            uniqueCombo = true, indexName = MESSAGE_ID_INDEX)
    private MailMessageContent mMessageContent;

    /**
     * Not persisted. It decides whether writeToParcel includes the parent message content, and it
     * defaults to true.
     */
    private boolean mParcelParent = true;

    /**
     * An attach built this way defaults to ATTACHMENT with an empty cid; the (partId, cid)
     * constructor makes an INLINE one.
     */
    public Attach() {
        mCid = "";
        mDisposition = Disposition.ATTACHMENT;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The disposition travels as an
     * ordinal, so reordering Disposition breaks parcels across the change. If a parent was
     * written, this attach is appended to the parent's attach list so the link points both ways
     * again.
     */
    private Attach(final Parcel in) {
        _id = in.readInt();
        mPartId = in.readString();
        mFileId = in.readString();
        accountName = in.readString();
        mAttachName = in.readString();
        mAttachContentType = in.readString();
        mDownloadLink = in.readString();
        mPrefetchPath = in.readString();
        mShowThumbnails = in.readByte() != 0x00;
        mAttachBodyLength = in.readLong();
        mDisposition = Disposition.values()[in.readInt()];
        mCid = in.readString();
        mParcelParent = in.readByte() != 0x00;
        mTimesDownloaded = in.readInt();
        mTimesRequested = in.readInt();
        if (mParcelParent) {
            mMessageContent = in.readParcelable(MailMessageContent.class.getClassLoader());
            if (mMessageContent != null) {
                mMessageContent.getAttachList().add(this);
            }
        }
    }

    private static final long serialVersionUID = -8257340104825525754L;

    public Attach(String partId, @NonNull final String cid) {
        mCid = cid;
        mDisposition = Disposition.INLINE;
        mPartId = partId;
    }

    @Override
    public Integer getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(Integer generatedId) {
        setRowId(generatedId);
    }

    public void setRowId(int id) {
        _id = id;
    }

    /**
     * Needs mMessageContent set; after trimForSerialization it is null and this call throws.
     */
    public String getMailId() {
        return mMessageContent.getId();
    }

    public String getPartId() {
        return mPartId;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String getFullName() {
        return mAttachName;
    }

    public void setAttachName(String attachName) {
        mAttachName = attachName;
    }

    public void setAttachBodyLength(long attachBodyLength) {
        mAttachBodyLength = attachBodyLength;
    }

    public void setPartId(String partId) {
        mPartId = partId;
    }

    String getAttachName() {
        return mAttachName;
    }

    String getAttachContentType() {
        return mAttachContentType;
    }

    public void setAttachContentType(String attachContentType) {
        mAttachContentType = attachContentType;
    }

    boolean isShowThumbnails() {
        return mShowThumbnails;
    }

    public void setShowThumbnails(boolean showThumbnails) {
        mShowThumbnails = showThumbnails;
    }

    long getAttachBodyLength() {
        return mAttachBodyLength;
    }

    @Override
    public Uri buildUri(Uri.Builder uriBuilder) throws UnsupportedEncodingException {
        final Uri parsedUri = Uri.parse(mDownloadLink);

        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(parsedUri.getScheme()).encodedAuthority(parsedUri.getEncodedAuthority());
        for (String pathSegment: parsedUri.getPathSegments()) {
            builder.appendPath(pathSegment);
        }
        builder.encodedQuery(parsedUri.getEncodedQuery());
        builder.appendQueryParameter("notype", "1");

        return builder.build();
    }

    @Override
    public String getContentType() {
        return mAttachContentType;
    }

    @Override
    public boolean hasThumbnail() {
        return needShowThumbnail();
    }

    /**
     * Falls back to the account name joined directly to the part id, so "acc" and "1.2" give
     * "acc1.2". String concatenation never yields null, which keeps equals and hashCode from
     * throwing.
     */
    @Override
    public String getUri() {
        if(mDownloadLink == null) {
            return accountName + mPartId;
        }
        return mDownloadLink;
    }

    /**
     * Drops the parent reference. Afterwards getMailId throws, and writeToParcel writes a null
     * parent if mParcelParent is set.
     */
    @Override
    public void trimForSerialization() {
        mMessageContent = null;
    }

    @Override
    public UploadType getUploadType() {
        return UploadType.DEFAULT;
    }

    /**
     * Formats the stored body length through the static overload.
     */
    public String getFormattedSize(Context context) {
        return getFormattedSize((int) getFileSizeInBytes(), context);
    }

    public static String getFormattedSize(long size, Context context) {
        return FileUtils.formatFileSize(context, size);
    }

    @Override
    public long getFileSizeInBytes() {
        return mAttachBodyLength;
    }

    public static final String COL_DOWNLOAD_LINK = "download_link";

    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_ATTACH_NAME = "name";
    public static final String COL_NAME_ATTACH_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_SHOW_THUMBNAIL = "show_thumbnail";
    public static final String COL_NAME_ORIGINAL_BODY_LEN = "original_body_len";
    public static final String COL_NAME_MESSAGE_ID = "mMessageContent_id";
    public static final String COL_NAME_DISPOSITION = "disposition";
    public static final String COL_NAME_CID = "cid";

    public static final Parcelable.Creator<Attach> CREATOR = new Parcelable.Creator<Attach>() {
        @Override
        public Attach createFromParcel(Parcel source) {
            return new Attach(source);
        }

        @Override
        public Attach[] newArray(int size) {
            return new Attach[size];
        }
    };

    @Override
    public String getId() {
        return mPartId;
    }

    @Override
    public void setId(String id) {
        this.mPartId = id;
    }

    @Override
    public void setPrefetchPath(String prefetchPath) {
        mPrefetchPath = prefetchPath;
    }

    @Override
    public String getPrefetchPath() {
        return mPrefetchPath;
    }

    public boolean needShowThumbnail() {
        return mShowThumbnails;
    }


    public String getThumbnailUrl(Context ctx, int width, int height) {
        return getThumbnailUrl(ctx, mPartId, width, height);
    }

    /**
     * Preference key that PreferenceHostProvider uses to look up the thumbnail host.
     */
    public static final String PREF_ATTACH_PREVIEW = "attach_preview";

    @Override
    public int getTimesRequested() {
        return mTimesRequested;
    }

    @Override
    public void incrementRequested() {
        mTimesRequested++;
    }

    @Override
    public String getIdColumn() {
        return "id";
    }

    @Override
    public int getTimesDownloaded() {
        return mTimesDownloaded;
    }

    @Override
    public void incrementDownloaded() {
        mTimesDownloaded++;
    }

    MailMessageContent getMessageContent() {
        return mMessageContent;
    }

    /**
     * Takes the scheme and host from PreferenceHostProvider under PREF_ATTACH_PREVIEW, falling
     * back to the default scheme and host resources, and appends the path
     * cgi-bin/readmsg/thumbnail.jpg. ps is the larger of width and height, so a 200x150 request
     * sends ps=200. device_year comes from DeviceInfo2.
     */
    public static String getThumbnailUrl(Context ctx, String id, int width, int height) {
        return new PreferenceHostProvider(ctx,
                PREF_ATTACH_PREVIEW, R.string.attach_preview_default_scheme, R.string.attach_preview_default_host).getUrlBuilder()
                .appendPath("cgi-bin")
                .appendPath("readmsg")
                .appendEncodedPath("thumbnail.jpg")
                .appendQueryParameter("id", id)
                .appendQueryParameter("mode", "attachment")
                .appendQueryParameter("channel", "")
                .appendQueryParameter("preview", String.valueOf(1))
                .appendQueryParameter("full", String.valueOf(1))
                .appendQueryParameter("ps", String.valueOf(Math.max(width, height)))
                .appendQueryParameter("exif", String.valueOf(1))
                .appendQueryParameter("device_year", String.valueOf(DeviceInfo2.getDeviceYear()))
                .build().toString();
    }

    public void setMessageContent(MailMessageContent messageContent) {
        mMessageContent = messageContent;
    }

    /**
     * Stored in the database by name (ENUM_STRING) but written to parcels by ordinal.
     */
    public static enum Disposition {
        ATTACHMENT, INLINE;
    }

    public Disposition getDisposition() {
        return mDisposition;
    }

    public void setDisposition(Disposition disposition) {
        this.mDisposition = disposition;
    }

    public void setDownloadLink(String downloadLink) {
        mDownloadLink = downloadLink;
    }

    public String getDownloadLink() {
        return mDownloadLink;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    /**
     * Requires the exact same class and compares only getUri. Two attaches with the same download
     * link are equal even if every other field differs, and hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attach attach = (Attach) o;

        return getUri().equals(attach.getUri());
    }

    @Override
    public int hashCode() {
        return getUri().hashCode();
    }

    /**
     * Copies every field except mMessageContent, so the copy has no parent. mParcelParent is not
     * copied and falls back to its default of true.
     */
    @Override
    public Attach copy() {
        Attach attach = new Attach();
        attach._id = this._id;
        attach.mAttachName = this.mAttachName;
        attach.mAttachBodyLength = this.mAttachBodyLength;
        attach.mAttachContentType = this.mAttachContentType;
        attach.mShowThumbnails = this.mShowThumbnails;
        attach.mPartId = this.mPartId;
        attach.accountName = this.accountName;
        attach.mFileId = this.mFileId;
        attach.mTimesDownloaded = this.mTimesDownloaded;
        attach.mTimesRequested = this.mTimesRequested;
        attach.mDownloadLink = this.mDownloadLink;
        attach.mPrefetchPath = this.mPrefetchPath;
        attach.mDisposition = this.mDisposition;
        attach.mCid = this.mCid;
        return attach;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor. Before the
     * parent is written, this attach is passed to its setSkipAttachParcel. When mParcelParent is
     * set, the parent is written even if it is null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(mPartId);
        dest.writeString(mFileId);
        dest.writeString(accountName);
        dest.writeString(mAttachName);
        dest.writeString(mAttachContentType);
        dest.writeString(mDownloadLink);
        dest.writeString(mPrefetchPath);
        dest.writeByte(mShowThumbnails ? (byte) 0x01 : 0x00);
        dest.writeLong(mAttachBodyLength);
        dest.writeInt(mDisposition.ordinal());
        dest.writeString(mCid);
        dest.writeByte(mParcelParent ? (byte) 0x01 : 0x00);
        dest.writeInt(mTimesDownloaded);
        dest.writeInt(mTimesRequested);

        if (mParcelParent) {
            if(mMessageContent != null) {
                mMessageContent.setSkipAttachParcel(this);
            }
            dest.writeParcelable(mMessageContent, 0);
        }
    }

    /**
     * Set to false to leave the parent message content out of the parcel.
     */
    public void setParcelParent(boolean parcelParent) {
        mParcelParent = parcelParent;
    }

    public boolean isParcelParent() {
        return mParcelParent;
    }

    /**
     * Adds getFileSizeInBytes over the collection; an empty collection gives 0.
     */
    public static long calcTotalAttachesSize(Collection<AttachInformation> attaches) {
        long sum = 0L;
        for (AttachInformation attach : attaches) {
            sum += attach.getFileSizeInBytes();
        }
        return sum;
    }
}
