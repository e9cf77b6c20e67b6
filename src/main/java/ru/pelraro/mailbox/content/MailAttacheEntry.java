package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * A file attached to a message being written. Where its bytes come from depends on the kind of
 * entry (see SourceType); the part and file ids are set once the file is part of a stored draft.
 */
public abstract class MailAttacheEntry implements AttachInformation {

    private static final long serialVersionUID = -2840237216398632650L;

    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    /**
     * Where the file of an entry is.
     */
    public enum SourceType {
        /**
         * A file on the device.
         */
        LOCAL,
        /**
         * A file another app shares through a content uri.
         */
        REMOTE,
        /**
         * A file in the cloud storage.
         */
        CLOUD,
        /**
         * An attachment of a message already on the server (forwarded or of a draft).
         */
        VIRTUAL
    }

    private final long mSize;
    private final String mFullName;
    private final String mUri;
    private final String mCid;
    private String mPartId;
    private String mFileId;
    private UploadType mUploadType = UploadType.DEFAULT;

    protected MailAttacheEntry(long size, String fullName, String uri, String cid) {
        mSize = size;
        mFullName = fullName;
        mUri = uri;
        mCid = cid;
    }

    public abstract SourceType getSourceType();

    /**
     * Opens the file; may read from the disk or the network, so not on the main thread.
     */
    public abstract InputStream getInputStreamBlocking(Context context) throws IOException;

    /**
     * The path of the file on the device; null when it is not a file of the device.
     */
    public String getFilePath() {
        return null;
    }

    public long getSize() {
        return mSize;
    }

    @Override
    public long getFileSizeInBytes() {
        return getSize();
    }

    @Override
    public String getFullName() {
        return mFullName;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public Uri buildUri(Uri.Builder uriBuilder) {
        return Uri.parse(mUri);
    }

    /**
     * The content id a picture inside the text refers to it by; null for an ordinary attachment.
     */
    public String getCid() {
        return mCid;
    }

    /**
     * From the name's extension; a generic binary type when the extension is unknown.
     */
    @Override
    public String getContentType() {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(mFullName == null ? "" : mFullName));
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type != null ? type : DEFAULT_CONTENT_TYPE;
    }

    @Override
    public boolean hasThumbnail() {
        return false;
    }

    @Override
    public void trimForSerialization() {
        // An entry refers to no message.
    }

    @Override
    public UploadType getUploadType() {
        return mUploadType;
    }

    public void setUploadType(UploadType uploadType) {
        mUploadType = uploadType;
    }

    public String getPartId() {
        return mPartId;
    }

    public void setPartId(String partId) {
        mPartId = partId;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + mFullName + ", size=" + mSize + ", uri=" + mUri + '}';
    }
}
