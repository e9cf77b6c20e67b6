package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Object exposed to the page of a mail web view as "MessageRenderJsBridge": the script that
 * {@link #appendScripts} adds to the page reports the content height once the page is laid out
 * and the scroll position as the page scrolls, and stops a form from being submitted where
 * {@link SubmitHandlerJsBridge} says forms may not submit. Its methods run on a WebView background thread, so
 * the listener is called on the main thread.
 */
public class MessageRenderJsBridge {

    private static final String SCRIPT = "<script type=\"text/javascript\">"
            + "window.addEventListener('load', function() {"
            + " MessageRenderJsBridge.onContentHeight(document.documentElement.scrollHeight);"
            + "});"
            + "window.addEventListener('scroll', function() {"
            + " MessageRenderJsBridge.onContentScrolled(window.scrollY);"
            + "});"
            + "document.addEventListener('submit', function(event) {"
            + " if (window.SubmitHandlerJsBridge && !SubmitHandlerJsBridge.isSubmitFormEnabled()) {"
            + "  event.preventDefault(); SubmitHandlerJsBridge.onFormSubmitPrevented();"
            + " }"
            + "}, true);"
            + "</script>";

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final WebViewContentListener mListener;

    public MessageRenderJsBridge(WebViewContentListener listener) {
        mListener = listener;
    }

    /**
     * The page with the script that reports to this bridge, placed at the end of its body.
     */
    public static String appendScripts(Context context, String html) {
        int bodyEnd = html.lastIndexOf("</body>");
        return bodyEnd < 0 ? html + SCRIPT : html.substring(0, bodyEnd) + SCRIPT + html.substring(bodyEnd);
    }

    @JavascriptInterface
    public void onContentHeight(final int height) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.setContentHeight(height);
            }
        });
    }

    @JavascriptInterface
    public void onContentScrolled(final int scrollY) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onContentScrolled(scrollY);
            }
        });
    }
}
