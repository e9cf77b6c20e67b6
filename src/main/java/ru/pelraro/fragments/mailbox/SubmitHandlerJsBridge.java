/*
 * Exposes two methods to page JavaScript through WebView's @JavascriptInterface. One relays a
 * prevented form submit to the listener and posts it to a main-looper Handler, because bridge
 * calls arrive off the main thread. The other synchronously returns the configuration's
 * submit-form flag, which it finds through the Locator.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.utils.Locator;

public class SubmitHandlerJsBridge {

    public static final String JS_CLASS_NAME = "SubmitHandlerJsBridge";

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final SubmitHandlerListener mSubmitHandlerListener;
    private final Context mAppContext;

    public SubmitHandlerJsBridge(SubmitHandlerListener submitHandlerListener, Context context) {
        mSubmitHandlerListener = submitHandlerListener;
        mAppContext = context;
    }

    @JavascriptInterface
    public void onFormSubmitPrevented() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mSubmitHandlerListener.onFormSubmitPrevented();
            }
        });
    }

    @JavascriptInterface
    public boolean isSubmitFormEnabled() {
        return Locator.from(mAppContext).locate(
                ConfigurationProvider2.class).getConfiguration().isSubmitFormEnabled();
    }

}
