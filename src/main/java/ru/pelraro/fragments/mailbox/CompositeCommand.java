package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileNotFoundException;
import java.io.InputStream;

import ru.pelraro.fragments.mailbox.newmail.NewMailListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The web view client of the compose screen's quoted message: pictures the message refers to by
 * content id ("cid:") are loaded from the inline attachment the callback finds for that id.
 * {@link #release()} drops the screen, so a client kept by the web view does not hold it.
 */
@LogConfig(logLevel = Level.D, logTag = "CompositeCommand")
public class CompositeCommand<T extends CompositeCommandParams> extends WebViewClient {

    private static final Log LOG = Log.getLog(CompositeCommand.class);
    private static final String CID_SCHEME = "cid";

    @Nullable
    private T target;
    @Nullable
    private NewMailListener params;
    @Nullable
    private Callback callback;

    public CompositeCommand(T target, NewMailListener params, Callback callback) {
        this.target = target;
        this.params = params;
        this.callback = callback;
    }

    public void release() {
        target = null;
        params = null;
        callback = null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (callback != null && CID_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            String source = callback.getInlineAttachUri(uri.getSchemeSpecificPart());
            if (!TextUtils.isEmpty(source)) {
                return open(view.getContext(), Uri.parse(source));
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Nullable
    private WebResourceResponse open(Context context, Uri source) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(source);
            String extension = MimeTypeMap.getFileExtensionFromUrl(source.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new WebResourceResponse(mimeType, null, stream);
        } catch (FileNotFoundException e) {
            LOG.w("Inline attachment not found: " + source, e);
            return null;
        }
    }

    /**
     * Finds where the inline attachment with a content id is.
     */
    public interface Callback {
        @Nullable
        String getInlineAttachUri(String cid);
    }

    /**
     * Finds the inline attachments among those of a loaded message.
     */
    public interface ContentListener extends Callback {
    }

    /**
     * Finds the inline attachments among those of the message being edited.
     */
    public interface Item extends ContentListener {
    }
}
