/*
 * Models a cloud-hosted mail attachment. ORMLite stores it in its own table, linked through an
 * indexed foreign column to its MailMessageContent, and it travels between Android components as a
 * Parcelable. The stored download link is the attachment's only identity for equals and hashCode.
 * The same link is also the encoded tail of two URLs: the referer URL, built from a host held in
 * preferences, and the download URI, built from a dispatcher URL that setDispatcherUrl must supply
 * first. Parceling can carry the parent content along and reconnect the attachment to it on the
 * reading side. The prefetch path and the two counters serve prefetching.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.io.UnsupportedEncodingException;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.util.DeviceInfo2;

/**
 * Each row keeps the name, MIME type, size, download link, prefetch path and two counters.
 * mDispatcherUrl has no column and is not parceled, so it must be set again after loading or
 * unparceling, before buildUri runs.
 */
@DatabaseTable(tableName = AttachCloud.TABLE_NAME)
public class AttachCloud implements Parcelable, BaseColumns, AttachInformation, AttachStatus, PrefetchableAttach, RawId<Integer>, Copyable<AttachCloud> {

    public static final String TABLE_NAME = "mails_cloud_attachments";

    public static final String COL_NAME_FILE_NAME = "file_name";
    public static final String COL_NAME_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_EXACT_SIZE = "size";
    public static final String COL_NAME_DOWNLOAD_LINK = "download_link";
    /**
     * Index on the foreign column, so attachments can be looked up by their message content
     * without a full table scan.
     */
    public static final String MESSAGE_CONTENT_INDEX = "attach_cloud_message_content_index";
    public static final String COL_NAME_MESSAGE_CONTENT = "messageContent";

    private static final long serialVersionUID = 1519536435733540367L;

    @DatabaseField(columnName = _ID, generatedId = true)
    private Integer mId;
    @DatabaseField(columnName = COL_NAME_FILE_NAME)
    private String mName;
    @DatabaseField(columnName = COL_NAME_CONTENT_TYPE)
    private String mContentType;
    @DatabaseField(columnName = COL_NAME_EXACT_SIZE)
    private Long mSize;
    @DatabaseField(columnName = COL_NAME_DOWNLOAD_LINK)
    private String mStaticPartDownloadLink;
    @DatabaseField(columnName = "path_to_prefetch")
    private String mPrefetchPath;
    @DatabaseField(columnName = "times_downloaded")
    private int mTimesDownloaded;
    @DatabaseField(columnName = "times_requested")
    private int mTimesRequested;

    /**
     * Used only by buildUri, which parses it; it stays null until setDispatcherUrl is called.
     */
    private transient String mDispatcherUrl;
    @DatabaseField(columnName = COL_NAME_MESSAGE_CONTENT, foreign = true, indexName = MESSAGE_CONTENT_INDEX)
    private MailMessageContent mMessageContent;
    /**
     * Defaults to true, and copy() also leaves it true, so unless it is cleared, writeToParcel
     * writes the parent content as well.
     */
    private boolean mParcelParent = true;

    public AttachCloud() {
    }

    public AttachCloud(String name, String contentType, long size, String downloadLink, MailMessageContent messageContent) {
        mName = name;
        mContentType = contentType;
        mSize = size;
        mStaticPartDownloadLink = downloadLink;
        mMessageContent = messageContent;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. When the flag says a parent was written, the parent is
     * unparceled and this instance is appended to its cloud attachment list, so the parent on the
     * reading side refers to the very object being built.
     */
    AttachCloud(Parcel in) {
        // readValue/writeValue are used for the boxed id and size because either may be null,
        // which readInt/readLong cannot carry.
        mId = (Integer) in.readValue(Integer.class.getClassLoader());
        mName = in.readString();
        mContentType = in.readString();
        mSize = (Long) in.readValue(Long.class.getClassLoader());
        mStaticPartDownloadLink = in.readString();
        mPrefetchPath = in.readString();
        mParcelParent = in.readByte() != 0;
        mTimesDownloaded = in.readInt();
        mTimesRequested = in.readInt();
        if (mParcelParent) {
            mMessageContent = in.readParcelable(MailMessageContent.class.getClassLoader());
            if (mMessageContent != null) {
                mMessageContent.getAttachmentsCloud().add(this);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttachCloud)) {
            return false;
        }

        AttachCloud that = (AttachCloud) o;

        // Identity is the download link alone: two rows with different ids but the same link are
        // equal, and two attachments with null links are equal too.
        return getUri() != null ? getUri().equals(that.getUri()) : that.getUri() == null;
    }

    @Override
    public int hashCode() {
        return getUri() != null ? getUri().hashCode() : 0;
    }

    @Override
    public Integer getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Integer generatedId) {
        mId = generatedId;
    }

    public void setMessageContent(MailMessageContent messageContent) {
        mMessageContent = messageContent;
    }

    public void setDownloadLink(String downloadLink) {
        mStaticPartDownloadLink = downloadLink;
    }

    public void setDispatcherUrl(String url) {
        mDispatcherUrl = url;
    }

    /**
     * Starts from the preference-backed base URL, adds the segment "public", then the device year
     * and current bandwidth class as query parameters, then the link as an already-encoded path.
     * Uri.Builder always places the query after the path, so a link "a/b" gives
     * base/public/a/b?device_year=…&connection_class=….
     */
    public String getReferer(Context context) {
        PreferenceHostProvider hostProvider = getHostProvider(context);
        Uri.Builder builder = hostProvider.getUrlBuilder();
        builder.appendPath("public");
        builder.appendQueryParameter("device_year", String.valueOf(DeviceInfo2.getDeviceYear()));
        builder.appendQueryParameter("connection_class", ConnectionClassManagerWrapper.getCurrentBandwidthQuality().name());
        builder.appendEncodedPath(getStaticPartDownloadLink());
        return builder.toString();
    }

    @NonNull
    private static PreferenceHostProvider getHostProvider(Context context) {
        return new PreferenceHostProvider(context, "cloud_referer",
                R.string.cloud_referer_default_scheme, R.string.cloud_referer_default_host);
    }

    /**
     * Needs the parent content; after trimForSerialization or copy() it is null, so callers must
     * keep the parent attached.
     */
    public String getMailId() {
        return mMessageContent.getId();
    }

    @Override
    public String getFullName() {
        return mName;
    }

    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    public void setSize(long fileSize) {
        mSize = fileSize;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public boolean hasThumbnail() {
        return false;
    }

    @Override
    public String getUri() {
        return mStaticPartDownloadLink;
    }

    @Override
    public void trimForSerialization() {
        // Drops the parent reference; getMailId and parcelling of the parent are not usable
        // afterwards.
        mMessageContent = null;
    }

    @Override
    public UploadType getUploadType() {
        return UploadType.DEFAULT;
    }

    /**
     * The passed builder is not used. Scheme, authority and path come from the dispatcher URL, and
     * its query and fragment are dropped. A dispatcher path /get with link x/y yields path
     * /get/x/y. setDispatcherUrl must have been called first.
     */
    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        Uri uri = Uri.parse(mDispatcherUrl);
        return new Uri.Builder()
                .scheme(uri.getScheme())
                .authority(uri.getAuthority())
                .path(uri.getPath())
                .appendEncodedPath(getStaticPartDownloadLink())
                .build();
    }

    public String getDownloadLink() {
        return mStaticPartDownloadLink;
    }

    public String getStaticPartDownloadLink() {
        return mStaticPartDownloadLink;
    }

    public Long getSize() {
        return mSize;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /**
     * Copies the persisted scalar fields, including the id. It leaves out the parent content and
     * the dispatcher URL, and the parcel-parent flag returns to true.
     */
    @Override
    public AttachCloud copy() {
        AttachCloud copy = new AttachCloud();
        copy.mId = mId;
        copy.mName = mName;
        copy.mContentType = mContentType;
        copy.mSize = mSize;
        copy.mStaticPartDownloadLink = mStaticPartDownloadLink;
        copy.mPrefetchPath = mPrefetchPath;
        copy.mTimesDownloaded = mTimesDownloaded;
        copy.mTimesRequested = mTimesRequested;
        return copy;
    }

    public void setParcelParent(boolean parcelParent) {
        mParcelParent = parcelParent;
    }

    public boolean isParcelParent() {
        return mParcelParent;
    }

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
        return _ID;
    }

    @Override
    public int getTimesDownloaded() {
        return mTimesDownloaded;
    }

    @Override
    public void incrementDownloaded() {
        mTimesDownloaded++;
    }

    @Override
    public void setPrefetchPath(String absolutePath) {
        mPrefetchPath = absolutePath;
    }

    @Override
    public String getPrefetchPath() {
        return mPrefetchPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeString(mName);
        dest.writeString(mContentType);
        dest.writeValue(mSize);
        dest.writeString(mStaticPartDownloadLink);
        dest.writeString(mPrefetchPath);
        dest.writeByte(mParcelParent ? (byte) 1 : (byte) 0);
        dest.writeInt(mTimesDownloaded);
        dest.writeInt(mTimesRequested);
        // The parent is passed this attachment through setSkipAttachParcel before being written. A
        // null parent is still written, as a null marker, which readParcelable returns as null;
        // the constructor's null check relies on that.
        if (mParcelParent) {
            if (mMessageContent != null) {
                mMessageContent.setSkipAttachParcel(this);
            }
            dest.writeParcelable(mMessageContent, 0);
        }
    }

    /**
     * Android looks up this public static field by name to recreate instances from a Parcel.
     */
    public static final Creator<AttachCloud> CREATOR = new Creator<AttachCloud>() {
        @Override
        public AttachCloud createFromParcel(Parcel source) {
            return new AttachCloud(source);
        }

        @Override
        public AttachCloud[] newArray(int size) {
            return new AttachCloud[size];
        }
    };

    public MailMessageContent getMessageContent() {
        return mMessageContent;
    }
}
