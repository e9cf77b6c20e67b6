package ru.pelraro.auth.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.auth.AuthController;
import ru.pelraro.auth.Message;

/**
 * The second step of a password sign-in, when the mail service asks for one (a code or a
 * confirmation on its own page): shows, in a web view, the page whose address the answer to the
 * first step gave. Once the page leads to its "done" address the step passed: the account signs
 * in again with the login, password and type of the arguments, and the service gives its tokens.
 */
public class MailSecondStepFragment extends Fragment {

    private static final String PREF_KEY_SECOND_STEP_URL = "prefs_key_auth_second_step_url";

    /**
     * Keeps the address of the second step's page until the second step is shown.
     */
    public static void saveSecondStepUrl(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_SECOND_STEP_URL, url).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        // The service's page asks for the code with scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!isAdded() || !Uri.parse(url).getPath().endsWith("/done")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                ((AuthController) getActivity()).onMessageHandle(new Message(Message.Id.AUTHENTICATE, getArguments()));
                return true;
            }
        });
        String url = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREF_KEY_SECOND_STEP_URL, null);
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }
}
