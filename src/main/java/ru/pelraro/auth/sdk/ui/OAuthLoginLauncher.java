/*
 * Runs an OAuth authorization-code login in a dialog that hosts a WebView, and reports the outcome
 * when the dialog closes. launch builds the dialog and wipes the WebView's stored passwords, form
 * data and cookies. It then optionally plants one cookie and a user agent, and loads the
 * authorization URL with a fresh random state. The WebView client watches navigations for the
 * redirect URL, turns its code or error into the resultCode and result fields, and dismisses the
 * dialog. The dismiss listener then hands both to the WebView's context if that context implements
 * OAuthLoginListener. setCookie and setUserAgent take effect only if called before launch.
 */
package ru.pelraro.auth.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;

import java.security.SecureRandom;

import ru.pelraro.auth.sdk.OAuthParams;
import ru.pelraro.auth.sdk.R;
import ru.pelraro.auth.sdk.SdkInitializer;

/**
 * Окно авторизации по OAuth в диалоге с браузером. Результат передаётся в контекст браузера,
 * если он реализует OAuthLoginListener.
 */
public class OAuthLoginLauncher {

    private final Context context;
    private final OAuthParams oauthParams;
    private WebView webView;
    private Dialog dialog;
    private ProgressBar progressBar;
    /**
     * Holds the authorization code on success, an error text, or null.
     */
    @Nullable
    private String result;
    /**
     * Starts as cancelled, so closing the dialog without a redirect or a load error reports
     * RESULT_CANCELED.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    @Nullable
    private OAuthLoginLauncher.CookieInfo cookieInfo;
    @Nullable
    private String userAgent;
    /**
     * Holds the value sent with the last authorization URL. A redirect whose state differs from it
     * is treated as a failure.
     */
    @Nullable
    private String state;

    /**
     * Создает механизм запуска с параметрами, получаемыми из OAuth настроек
     *
     * @param context context
     */
    public OAuthLoginLauncher(Context context) {
        // The parameters are read from the SdkInitializer singleton once, at construction.
        this(context, SdkInitializer.getInstance().getOAuthParams());
    }

    public OAuthLoginLauncher(Context context, OAuthParams oauthParams) {
        this.context = context;
        this.oauthParams = oauthParams;
    }

    /**
     * Позволяет задать кукис при запуске окна.
     *
     * @param domain домен без протокола, для которого нужно подставить куки
     * @param cookie кукис
     */
    @SuppressWarnings("WeakerAccess")
    public void setCookie(String domain, String cookie) {
        this.cookieInfo = new CookieInfo(domain, cookie);
    }

    /**
     * Позволяет задать UserAgent для WebView
     *
     * @param userAgent user agent, устанавливаемый в web view.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Запустить подготовку диалога и браузера
     */

    public void launch() {
        dialog = new Dialog(context, R.style.oauth_dialog_theme);
        View content = View.inflate(context, R.layout.oauth_dialog, null);
        webView = (WebView) content.findViewById(R.id.web_view);
        webView.setWebViewClient(new AuthWebViewClient());
        progressBar = (ProgressBar) content.findViewById(R.id.progress_bar);
        dialog.setContentView(content);

        //задаю результат вызывающей активности
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismissed();
            }
        });
        //задаю результат вызывающей активности
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(Activity.RESULT_CANCELED, null);
            }
        });
        // clearSession runs before show and also starts loading the authorization page.
        clearSession();

        dialog.show();
    }

    private void clearSession() {
        WebViewDatabase.getInstance(context).clearUsernamePassword();
        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
        WebViewDatabase.getInstance(context).clearFormData();
        CookieManager.getInstance().removeAllCookie();

        if (cookieInfo != null) {
            //куки с его доменным именем (!без протокола вначале)
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().setCookie("https://." + cookieInfo.getDomain(), cookieInfo.getCookie());
            CookieSyncManager.getInstance().sync();
        }

        // A null or empty user agent leaves the WebView default in place.
        if (!TextUtils.isEmpty(userAgent)) {
            webView.getSettings().setUserAgentString(userAgent);
        }

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        webView.loadUrl(buildAuthUrl());
    }

    private String buildAuthUrl() {
        Uri.Builder uriBuilder = Uri.parse(oauthParams.getAuthUrl()).buildUpon();
        uriBuilder.appendQueryParameter("client_id", oauthParams.getClientId());
        uriBuilder.appendQueryParameter("scope", oauthParams.getScope());
        uriBuilder.appendQueryParameter("redirect_uri", oauthParams.getRedirectUrl());
        // Requesting "code" makes the provider send back a code query parameter on the redirect.
        uriBuilder.appendQueryParameter("response_type", "code");
        // A new state is drawn for each URL built. It is a signed int written in decimal, so it
        // may start with "-".
        state = String.valueOf(new SecureRandom().nextInt());
        uriBuilder.appendQueryParameter("state", state);
        return uriBuilder.build().toString();
    }

    private void onDialogDismissed() {
        // The WebView's context is the one the layout was inflated with. If it does not implement
        // OAuthLoginListener, the result is dropped.
        if (webView.getContext() instanceof OAuthLoginListener) {

            Intent data = null;
            // The Intent is attached only when result is non-empty; otherwise the listener gets
            // null data.
            if (!TextUtils.isEmpty(result)) {
                data = new Intent();
                data.putExtra("ru.pelraro.auth.sdk.EXTRA_RESULT", result);
            }
            ((OAuthLoginListener) webView.getContext()).onAuthResult(
                    resultCode,
                    data);
        }
    }

    private void dismissDialog() {
        // Any exception from dismiss is swallowed, so the WebView callbacks never throw from here.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    private void setResult(int resultCode, String result) {
        this.result = result;
        this.resultCode = resultCode;
    }

    /**
     * Сущность, содержащая домен и значение кукис
     */
    private static class CookieInfo {

        private final String cookie;
        private final String domain;

        public CookieInfo(String domain, String cookie) {
            this.cookie = cookie;
            this.domain = domain;
        }

        public String getCookie() {
            return cookie;
        }

        public String getDomain() {
            return domain;
        }

    }

    /**
     * Класс-обработчик редиректа
     */
    private class AuthWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A page load error ends the login with RESULT_FIRST_USER and the error description as
            // the result.
            OAuthLoginLauncher.this.setResult(Activity.RESULT_FIRST_USER, description);
            dismissDialog();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlRaw) {

            Uri url = Uri.parse(urlRaw);

            boolean overrideUrl = false;
            // Returning true keeps the WebView from loading the redirect URL, while every other
            // URL loads normally.
            if (isRedirectUrl(url)) {
                handleRedirect(url);
                overrideUrl = true;
            }

            return overrideUrl;
        }

        private void handleRedirect(Uri url) {
            String code = url.getQueryParameter("code");
            if (code != null) {
                // The code is accepted only if the stored state is set and equals the returned
                // state. A mismatch gives RESULT_FIRST_USER with no data.
                if (state != null && TextUtils.equals(state, url.getQueryParameter("state"))) {
                    setResult(Activity.RESULT_OK, code);
                } else {
                    setResult(Activity.RESULT_FIRST_USER, null);
                }
            } else {
                String error = url.getQueryParameter("error");
                if (error != null) {
                    // With RESULT_OK at -1, RESULT_CANCELED at 0 and RESULT_FIRST_USER at 1, code
                    // 2 marks a refusal apart from other errors.
                    if (TextUtils.equals(error, "access_denied")) {
                        // пользователь отказал в доступе
                        setResult(2, null);
                    } else {
                        setResult(Activity.RESULT_FIRST_USER, error);
                    }
                } else {
                    // A redirect carrying neither code nor error still counts as a failure.
                    setResult(Activity.RESULT_FIRST_USER, null);
                }
            }
            dismissDialog();
        }

        private boolean isRedirectUrl(Uri url) {
            Uri redirectUri = Uri.parse(oauthParams.getRedirectUrl());
            // The query is ignored; only the scheme, the authority and the path segments are
            // compared.
            final boolean schemeEquals = TextUtils.equals(redirectUri.getScheme(), url.getScheme());
            final boolean authorityEquals = TextUtils.equals(redirectUri.getAuthority(), url.getAuthority());
            final boolean pathEquals = redirectUri.getPathSegments()
                    .containsAll(url.getPathSegments());
            return schemeEquals && authorityEquals && pathEquals;
        }

    }


    /**
     * Обработчик результатов авторизации.
     */
    public interface OAuthLoginListener {

        /**
         * resultCode is RESULT_OK, RESULT_CANCELED, RESULT_FIRST_USER or 2. data carries the
         * result under "ru.pelraro.auth.sdk.EXTRA_RESULT" and is null when there is none.
         */
        void onAuthResult(
                int resultCode,
                @Nullable Intent data);
    }
}
