/*
 * Handles SEND and SEND_MULTIPLE intents whose EXTRA_STREAM holds one or more URIs and that carry
 * no subject or text. matches picks single or multiple mode and stores the choice in singleStream,
 * which process then reads, so the two must run in that order on the same instance, as handle
 * does. Each absolute URI whose path is not ignored becomes an attachment: vCard streams are read
 * as remote entries from the provider's columns, and other streams go through UriAttachmentLoader.
 * A SecurityException while reading is passed to the listener as an error.
 */
package ru.pelraro.share.handlers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.util.ArrayList;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.Locator;

class StreamHandler extends BaseIntentHandler {

    private static final Log LOG = Log.getLog(StreamHandler.class);

    protected StreamHandler(NewMailParameters.Listener params, Context context) {
        super(params, context);
    }

    /**
     * If a subclass returns true here, intents carrying a subject or text still match as stream
     * shares.
     */
    protected boolean shouldSkipText() {
        return false;
    }

    private boolean hasTextOrSubject(Bundle extras) {
        return !shouldSkipText() &&
                (extras.containsKey(Intent.EXTRA_SUBJECT) || extras.containsKey(Intent.EXTRA_TEXT));
    }

    /**
     * The listener's attachments are replaced only when at least one entry was collected, and true
     * is returned only in that case.
     */
    private boolean handleMultipleStreams(Intent intent, String mimeType) {
        ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        for (Uri uri : intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            addAttachment(attachments, uri, mimeType);
        }
        boolean res = false;
        if (!attachments.isEmpty()) {
            res = true;
            params.setAttachments(attachments);
        }
        return res;
    }

    private boolean handleSingleStream(Bundle extras, String mimeType) {
        Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
        ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        addAttachment(attachments, uri, mimeType);
        boolean res = false;
        if (!attachments.isEmpty()) {
            res = true;
            params.setAttachments(attachments);
        }
        return res;
    }

    /**
     * Relative URIs and ignored paths are skipped without notice. For example, sharing three URIs
     * where one is ignored gives two attachments.
     */
    private void addAttachment(ArrayList<MailAttacheEntry> inList, Uri uri, String mimeType) {
        AppComponent appComponent = Locator.from(context).locate(AppComponent.class);
        if (!uri.isRelative() && !appComponent.isIgnoredPath(uri.getPath())) {
            if ("text/x-vcard".equals(mimeType)) {
                readRemoteAttachment(inList, uri);
            } else {
                addUriAttachment(inList, uri);
            }
        }
    }

    private void addUriAttachment(ArrayList<MailAttacheEntry> inList, Uri uri) {
        createLoader(context, inList, uri).load();
    }

    /**
     * The loader receives inList and adds to it itself, so addUriAttachment relies on the side
     * effect of load rather than on a return value.
     */
    UriAttachmentLoader createLoader(Context context, ArrayList<MailAttacheEntry> inList, Uri uri) {
        return new UriAttachmentLoader(context, inList, uri);
    }

    /**
     * Only the first row's SIZE and DISPLAY_NAME are read. A null cursor adds nothing, and finally
     * closes the cursor in every case.
     */
    private void readRemoteAttachment(ArrayList<MailAttacheEntry> inList, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                cursor.getColumnNames();
                long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                String uriShareStr = uri == null ? "" : uri.toString();
                MailAttacheEntry entry = new MailAttacheEntryRemote(size, name, uriShareStr);
                inList.add(entry);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean singleStream;

    @Override
    boolean matches(Intent intent) {
        boolean isSuit = false;
        Bundle extras = intent.getExtras();

        if (extras != null &&
                !hasTextOrSubject(extras) &&
                extras.containsKey(Intent.EXTRA_STREAM) &&
                extras.get(Intent.EXTRA_STREAM) != null) {

            // SEND always selects single mode. Any other action also selects single mode when the
            // extra is not an ArrayList. An ArrayList under SEND_MULTIPLE selects multiple mode,
            // and an ArrayList under any other action does not match.
            if (Intent.ACTION_SEND.equals(intent.getAction()) ||
                    !(extras.get(Intent.EXTRA_STREAM) instanceof ArrayList)) {
                singleStream = true;
                isSuit = true;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                singleStream = false;
                isSuit = true;
            }
        }
        return isSuit;
    }

    @Override
    void process() {
        String mimeType = getIntent().getType();
        try {
            if (singleStream) {
                handleSingleStream(getIntent().getExtras(), mimeType);
            } else {
                handleMultipleStreams(getIntent(), mimeType);
            }
        } catch (SecurityException e) {
            LOG.d(e.getMessage(), e);
            params.setError(e);
        }
    }
}
