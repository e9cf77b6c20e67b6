package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One attachment of a queued message ({@link SendMessagePersistParamsImpl}), stored in
 * "send_message_attaches": where its file is, what the editor did with it, and how it is to be
 * scaled before it is sent.
 */
@DatabaseTable(tableName = AttachPersistInfo.TABLE_NAME)
public class AttachPersistInfo implements BaseColumns {

    public static final String TABLE_NAME = "send_message_attaches";

    public static final String COL_NAME_SEND_MESSAGE_PARAMS = "send_message_params";

    /**
     * What the attachments editor did with the attachment.
     */
    public enum Category {
        /**
         * Added to the message.
         */
        ADDED,
        /**
         * Already part of the message being answered, forwarded or edited.
         */
        EXISTING,
        /**
         * Removed from the message; kept so the server copy can be dropped.
         */
        REMOVED,
        /**
         * Too large to attach: uploaded to the cloud and sent as a link.
         */
        UPLOAD_TO_CLOUD
    }

    @DatabaseField(columnName = _ID, generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_SEND_MESSAGE_PARAMS, foreign = true)
    private SendMessagePersistParamsImpl mSendMessagePersistParams;

    @DatabaseField(columnName = "category", dataType = DataType.ENUM_STRING)
    private Category mCategory;

    @DatabaseField(columnName = "source_type", dataType = DataType.ENUM_STRING)
    private MailAttacheEntry.SourceType mSourceType;

    /**
     * Where the file was when the message was queued.
     */
    @DatabaseField(columnName = "source_uri")
    private String mSourceUri;

    /**
     * Where the file is now: its copy in the app's own storage once it was copied.
     */
    @DatabaseField(columnName = "uri")
    private String mUri;

    @DatabaseField(columnName = "file_path")
    private String mFilePath;

    @DatabaseField(columnName = "full_name")
    private String mFullName;

    @DatabaseField(columnName = "size")
    private long mSize;

    @DatabaseField(columnName = "scale_factor")
    private int mScaleFactor = 1;

    @DatabaseField(columnName = "scaled_size")
    private long mScaledSize;

    AttachPersistInfo() {
    }

    public AttachPersistInfo(SendMessagePersistParamsImpl sendMessagePersistParams, Category category,
                             MailAttacheEntry.SourceType sourceType, String uri, String filePath, String fullName) {
        mSendMessagePersistParams = sendMessagePersistParams;
        mCategory = category;
        mSourceType = sourceType;
        mSourceUri = uri;
        mUri = uri;
        mFilePath = filePath;
        mFullName = fullName;
    }

    /**
     * The attachment that an entry of the attachments editor stands for.
     */
    AttachPersistInfo(SendMessagePersistParamsImpl sendMessagePersistParams, Category category, MailAttacheEntry entry) {
        mSendMessagePersistParams = sendMessagePersistParams;
        mCategory = category;
        mSourceType = entry.getSourceType();
        mSourceUri = entry.getUri();
        mUri = entry.getUri();
        // A file shared by another app has no path; its uri names it.
        mFilePath = entry.getFilePath() != null ? entry.getFilePath() : entry.getUri();
        mFullName = entry.getFullName();
        mSize = entry.getSize();
    }

    public SendMessagePersistParamsImpl getSendMessagePersistParams() {
        return mSendMessagePersistParams;
    }

    public Category getCategory() {
        return mCategory;
    }

    public MailAttacheEntry.SourceType getSourceType() {
        return mSourceType;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    /**
     * True once the file was copied away from where it was when the message was queued.
     */
    boolean isCopied() {
        return !TextUtils.equals(mSourceUri, mUri);
    }

    long getSize() {
        return mSize;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFullName() {
        return mFullName;
    }

    /**
     * How many times smaller an image is to be sent; 1 sends it as it is.
     */
    public void setScaleFactor(int scaleFactor) {
        mScaleFactor = scaleFactor;
    }

    /**
     * The size of the scaled file in bytes; 0 while it has not been scaled.
     */
    public void setScaledSize(long scaledSize) {
        mScaledSize = scaledSize;
    }
}
