package ru.pelraro.share.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "SelectAttachHandlerFile")
public class FileHandler extends BaseIntentHandler {

    private static final Log LOG = Log.getLog(CursorHandler.class);

    protected FileHandler(NewMailParameters.Listener params, Context context) {
        super(params, context);
    }

    @Override
    boolean matches(Intent intent) {
        boolean suits = false;
        Uri data = intent.getData();
        if (data != null) {
            LOG.d("HandlerFile suitsIntent intent.getData()" + intent.getData());
            LOG.d("HandlerFile suitsIntent intent.getScheme()" + intent.getScheme());
            LOG.d("HandlerFile suitsIntent intent.getType()" + intent.getType());
            // The scheme must equal "file" exactly, and the data URI must be non-null.
            suits = "file".equals(intent.getScheme());
        }
        return suits;
    }

    @Override
    void process() {
        // process only runs after matches returned true, so data is non-null here.
        Uri data = getIntent().getData();
        AppComponent appComponent = Locator.from(context).locate(AppComponent.class);
        // An ignored path returns before anything is attached, leaving the listener's attachments
        // as they were.
        if (appComponent.isIgnoredPath(data.getPath())) {
            return;
        }
        File file = new File(data.getPath());
        if (file.exists()) {
            addFiles(data.getPath());
        } else {
            addFiles(data.toString());
        }
    }

    private void addFiles(String... files) {
        ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        for (String path : files) {
            entries.add(buildEntry(path));
        }
        params.setAttachments(entries);
    }

    /**
     * For a missing file, File.length() returns 0, so the fallback entry reports a size of 0.
     */
    private MailAttacheEntry buildEntry(String fileName) {
        File file = new File(fileName);
        Uri uri = Uri.fromFile(file);
        String uriStr = uri == null ? "" : uri.toString();
        return new MailAttacheEntryLocalFile(file.length(), file.getName(),
                file.getAbsolutePath(), uriStr, null);
    }
}
