package ru.pelraro.share.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.ArrayList;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;

/**
 * Adds the file behind a shared uri to a list of attachments, named and sized as its provider
 * (or its file) reports; the bytes are read from the uri only when the mail is sent.
 */
class UriAttachmentLoader {

    private final Context mContext;
    private final ArrayList<MailAttacheEntry> mAttachments;
    private final Uri mUri;

    UriAttachmentLoader(Context context, ArrayList<MailAttacheEntry> attachments, Uri uri) {
        mContext = context;
        mAttachments = attachments;
        mUri = uri;
    }

    /**
     * A uri whose provider reports no name gets its last path segment as the name; a file uri is
     * sized by its file; an unknown size counts as 0.
     */
    void load() {
        String name = mUri.getLastPathSegment();
        long size = 0;
        Cursor cursor = mContext.getContentResolver().query(mUri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        name = cursor.getString(0);
                    }
                    if (!cursor.isNull(1)) {
                        size = cursor.getLong(1);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (ContentResolver.SCHEME_FILE.equals(mUri.getScheme())) {
            size = new File(mUri.getPath()).length();
        }
        mAttachments.add(new MailAttacheEntryRemote(size, name, mUri.toString()));
    }
}
