package ru.pelraro.mailbox.content;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture attachment that is sent scaled down: it reads as the wrapped entry but has the size
 * of the scaled picture, and the scale (the sample size the picture is decoded with).
 */
public class MailAttachEntryWrapper extends MailAttacheEntry {

    private static final long serialVersionUID = -5530006437367405373L;

    private final MailAttacheEntry mWrappedEntry;
    private final int mScaleFlag;

    public MailAttachEntryWrapper(MailAttacheEntry wrappedEntry, int scaleFlag, long scaledSize) {
        super(scaledSize, wrappedEntry.getFullName(), wrappedEntry.getUri(), wrappedEntry.getCid());
        mWrappedEntry = wrappedEntry;
        mScaleFlag = scaleFlag;
        setUploadType(wrappedEntry.getUploadType());
        setPartId(wrappedEntry.getPartId());
        setFileId(wrappedEntry.getFileId());
    }

    public MailAttacheEntry getWrappedEntry() {
        return mWrappedEntry;
    }

    public int getScaleFlag() {
        return mScaleFlag;
    }

    @Override
    public SourceType getSourceType() {
        return mWrappedEntry.getSourceType();
    }

    @Override
    public String getFilePath() {
        return mWrappedEntry.getFilePath();
    }

    @Override
    public String getContentType() {
        return mWrappedEntry.getContentType();
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) throws IOException {
        return mWrappedEntry.getInputStreamBlocking(context);
    }
}
