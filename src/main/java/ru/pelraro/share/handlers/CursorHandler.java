package ru.pelraro.share.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.my.mail.R;

import java.io.File;
import java.util.ArrayList;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.safeutils.SafeErrorCallback;
import ru.pelraro.utils.safeutils.SafeQuery;

@LogConfig(logLevel = Level.D, logTag = "SelectAttachHandlerCursor")
public class CursorHandler extends BaseIntentHandler {

    private static final Log LOG = Log.getLog(CursorHandler.class);

    protected CursorHandler(NewMailParameters.Listener params, Context context) {
        super(params, context);
    }

    @Override
    boolean matches(Intent intent) {
        boolean value = false;
        if (hasData(intent)) {
            LOG.d("HandlerCursor suitsIntent intent.getData()" + intent.getData());
            LOG.d("HandlerCursor suitsIntent intent.getScheme()" + intent.getScheme());
            LOG.d("HandlerCursor suitsIntent intent.getType()" + intent.getType());
            // A match needs non-null data that SpecialUriHandler does not claim, and the scheme
            // must equal the content scheme exactly.
            value = ContentResolver.SCHEME_CONTENT.equals(intent.getScheme());
        }
        return value;
    }

    private boolean hasData(Intent intent) {
        return intent.getData() != null && !SpecialUriHandler.canHandle(intent.getData());
    }

    @Override
    void process() {
        final Uri uri = getIntent().getData();
        Cursor cursor = null;
        ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        try {
            // If the query throws, the error callback shows a snackbar and returns null. The
            // cursor then stays null and nothing is attached.
            cursor = (Cursor) new SafeQuery<Cursor, Context>(context) {
                @Override
                protected Cursor run(Context object) {
                    return object
                            .getContentResolver()
                            .query(uri, null, null, null, null);
                }
            }.onError(new SafeErrorCallback() {
                @Override
                public Object call(Object o) {
                    return handleError((Throwable) o);
                }

                public Cursor handleError(Throwable e) {
                    SnackbarFactory.from(context)
                            .builder()
                            .setMessage(R.string.error)
                            .show();
                    return null;
                }
            }).execute();
            // An empty cursor, where moveToFirst returns false, also leaves the attachments
            // untouched. Only the first row is read, so one URI gives at most one entry.
            if (cursor != null && cursor.moveToFirst()) {
                // A local path on the ignored list is not dropped. It falls through to a remote
                // entry, so the content is still attached through its URI.
                if (isLocalFileCursor(cursor, uri) && !isIgnoredLocalPath(cursor)) {
                    entries.add(buildLocalEntry(cursor));
                } else {
                    entries.add(buildRemoteEntry(uri, cursor));
                }
                params.setAttachments(entries);
            }
        } finally {
            // Closing in finally releases the cursor even when building an entry or setAttachments
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    protected MailAttacheEntryRemote buildRemoteEntry(Uri uri, Cursor cursor) {
        long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        String uriShareStr = uri == null ? "" : uri.toString();
        return new MailAttacheEntryRemote(size, name, uriShareStr);
    }

    private boolean isIgnoredLocalPath(Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        AppComponent appComponent = Locator.from(context).locate(AppComponent.class);
        return appComponent.isIgnoredPath(path);
    }

    private MailAttacheEntryLocalFile buildLocalEntry(Cursor cursor) {
        String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        File file = new File(fileName);
        Uri uri = Uri.fromFile(file);
        String uriStr = uri == null ? "" : uri.toString();
        return new MailAttacheEntryLocalFile(file.length(), file.getName(),
                file.getAbsolutePath(), uriStr, null);
    }

    public static boolean isLocalFileCursor(Cursor cursor, Uri uriShare) {
        int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

        if (columnIndex >= 0) {
            String path = cursor.getString(columnIndex);
            if (path != null && !path.startsWith("http") && path.trim().length() != 0
                    && !isSkyDriveUri(uriShare)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSkyDriveUri(Uri uriShare) {
        return "com.microsoft.skydrive.content.external".equals(uriShare.getAuthority());
    }
}
