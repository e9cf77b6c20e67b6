/*
 * Keeps an attachment that lives in cloud storage as an ormlite row tied to its
 * MailMessageContent, and answers the AttachInformation calls from its own fields. The file name,
 * size and content type come straight from the row. The download link serves as both the URI text
 * and the built Uri, and the upload type is always CLOUD. The id is read and set through RawId,
 * and no thumbnail is offered.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file of a message that the sender attached from a cloud storage, stored in "mails_cloud_stock_attachments".
 */
@DatabaseTable(tableName = AttachCloudStock.TABLE_NAME)
public class AttachCloudStock implements BaseColumns, AttachInformation, RawId<Integer> {

    public static final String TABLE_NAME = "mails_cloud_stock_attachments";

    public static final String COL_NAME_FILE_ID = "file_id";
    public static final String COL_NAME_FILE_NAME = "file_name";
    public static final String COL_NAME_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_SIZE = "size";
    public static final String COL_NAME_DOWNLOAD_LINK = "download_link";
    public static final String COL_NAME_MESSAGE_CONTENT = "messageContent";

    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so it reads 0 before the row is inserted, and getGeneratedId boxes that 0
     * rather than returning null.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private int mId;

    @DatabaseField(columnName = COL_NAME_FILE_ID)
    private String mFileId;

    @DatabaseField(columnName = COL_NAME_FILE_NAME)
    private String mName;

    @DatabaseField(columnName = COL_NAME_CONTENT_TYPE)
    private String mContentType;

    @DatabaseField(columnName = COL_NAME_SIZE)
    private long mSize;

    @DatabaseField(columnName = COL_NAME_DOWNLOAD_LINK)
    private String mDownloadLink;

    /**
     * Foreign link back to the message; trimForSerialization drops it.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGE_CONTENT, foreign = true)
    private MailMessageContent mMessageContent;

    public AttachCloudStock() {
    }

    public AttachCloudStock(String fileId, String name, String contentType, long size, String downloadLink) {
        mFileId = fileId;
        mName = name;
        mContentType = contentType;
        mSize = size;
        mDownloadLink = downloadLink;
    }

    @Override
    public Integer getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mId = id;
    }

    public String getFileId() {
        return mFileId;
    }

    @Override
    public String getFullName() {
        return mName;
    }

    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public boolean hasThumbnail() {
        // Always false here, whatever the file's content type.
        return false;
    }

    @Override
    public String getUri() {
        return mDownloadLink;
    }

    @Override
    public Uri buildUri(Uri.Builder uriBuilder) {
        // Ignores the builder it is given and returns the stored download link as parsed, with
        // nothing added.
        return Uri.parse(mDownloadLink);
    }

    @Override
    public void trimForSerialization() {
        // Only the message link is cleared; the file id, name, type, size and link stay set.
        mMessageContent = null;
    }

    @Override
    public UploadType getUploadType() {
        // The same value for every row of this class.
        return UploadType.CLOUD;
    }

    public void setMessageContent(MailMessageContent messageContent) {
        mMessageContent = messageContent;
    }
}
