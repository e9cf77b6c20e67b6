package ru.pelraro.mailbox.content;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An attachment of a message already on the server (forwarded, or of a draft being edited). The
 * server copies it into the new message, so its bytes are read only where it was downloaded in
 * advance.
 */
public class MailAttacheEntryVirtual extends MailAttacheEntry {

    private static final long serialVersionUID = 8839914925203120566L;

    private final AttachInformation mAttach;

    public MailAttacheEntryVirtual(Attach attach) {
        super(attach.getFileSizeInBytes(), attach.getFullName(), attach.getUri(), attach.getCid());
        // a copy without its message: the entry is serialized with the editor's state
        mAttach = attach.copy();
    }

    public MailAttacheEntryVirtual(AttachCloudStock attach) {
        super(attach.getFileSizeInBytes(), attach.getFullName(), attach.getUri(), null);
        mAttach = attach;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.VIRTUAL;
    }

    @Override
    public String getContentType() {
        return mAttach.getContentType();
    }

    @Override
    public String getFilePath() {
        return mAttach instanceof PrefetchableAttach ? ((PrefetchableAttach) mAttach).getPrefetchPath() : null;
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) throws IOException {
        String path = getFilePath();
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException("Not downloaded: " + getFullName());
        }
        return new FileInputStream(path);
    }
}
