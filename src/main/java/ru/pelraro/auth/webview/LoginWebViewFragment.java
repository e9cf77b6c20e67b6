package ru.pelraro.auth.webview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.auth.BaseAuthenticatorFragment;

/**
 * Signs in on a web page: shows, in a web view, the page the login screen was given
 * ({@link WebViewParams}), or the page of the kind of sign-in when none was given.
 */
public class LoginWebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        // The sign-in pages work with scripts and move between their own pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(createWebViewClient());
        String url = getUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    private String getUrl() {
        BaseAuthenticatorFragment signIn = ((BaseAuthActivity) getActivity()).peekLoginFragment();
        WebViewParams params = signIn == null ? null : signIn.getWebViewParams();
        return params != null ? params.getUrl() : getDefaultUrl();
    }

    /** Follows the pages the sign-in moves to. */
    protected WebViewClient createWebViewClient() {
        return new WebViewClient();
    }

    /**
     * The page to open when the login screen was given none; null opens nothing.
     */
    protected String getDefaultUrl() {
        return null;
    }
}
