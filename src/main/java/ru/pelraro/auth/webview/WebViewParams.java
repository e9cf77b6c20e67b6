package ru.pelraro.auth.webview;

/**
 * The page a sign-in web view opens, passed to the login screen with
 * {@link ru.pelraro.auth.Message.Id#WEB_VIEW_PARAMS}.
 */
public class WebViewParams {

    private final String mUrl;

    public WebViewParams(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
