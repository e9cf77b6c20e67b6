package ru.pelraro.mailbox.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture attachment that is sent scaled down: it has the size of the scaled picture and the
 * scale (the sample size the picture is decoded with), and reads as the wrapped picture decoded at
 * that scale, as JPEG at the quality its size was measured with (ScaleImageCommand).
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
        if (mScaleFlag <= 1) {
            return mWrappedEntry.getInputStreamBlocking(context);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = mScaleFlag;
        Bitmap scaled;
        try (InputStream in = mWrappedEntry.getInputStreamBlocking(context)) {
            scaled = BitmapFactory.decodeStream(in, null, options);
        }
        if (scaled == null) {
            return mWrappedEntry.getInputStreamBlocking(context);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 100, out);
        scaled.recycle();
        return new ByteArrayInputStream(out.toByteArray());
    }
}
