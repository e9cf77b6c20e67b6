package ru.pelraro.auth.webview;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.auth.AuthController;
import ru.pelraro.auth.BaseMessageHandler;
import ru.pelraro.auth.Message;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * The sign-in on the provider's page of an OAuth account (the account type and the login of the
 * arguments, "mailru_accountType" and "add_account_login"), through the app's OAuth host. When
 * the sign-in's strategy gave the provider's settings ("oauth2_auth_url", "oauth2_client_id",
 * "oauth2_redirect_uri", "oauth2_scope", "oauth2_login_hint"), the provider's authorization page
 * is opened; once it leads to the redirect address with a "code", the account signs in with that
 * code; a sign-in that fails with it, or a redirect with the provider's error, is told and the
 * page closes.
 */
public class OAuthWebViewFragment extends LoginWebViewFragment implements AuthController {

    @Override
    public void onMessageHandle(Message message) {
        message.dispatchTo(new BaseMessageHandler() {
            @Override
            public void onError(Message error) {
                if (isAdded()) {
                    Toast.makeText(getContext(), error.getData() != null ? error.getData().toString()
                            : getString(R.string.oauth_auth_error), Toast.LENGTH_LONG).show();
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    protected String getDefaultUrl() {
        Bundle arguments = getArguments();
        String login = arguments == null ? null : arguments.getString("add_account_login");
        String type = arguments == null ? null : arguments.getString("mailru_accountType");
        if (arguments != null && arguments.getString("oauth2_auth_url") != null) {
            Uri.Builder page = Uri.parse(arguments.getString("oauth2_auth_url")).buildUpon()
                    .appendQueryParameter("client_id", arguments.getString("oauth2_client_id"))
                    .appendQueryParameter("redirect_uri", arguments.getString("oauth2_redirect_uri"))
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", arguments.getString("oauth2_scope"));
            String hint = arguments.getString("oauth2_login_hint", login);
            if (hint != null && !hint.isEmpty()) {
                page.appendQueryParameter("login_hint", hint);
            }
            return page.build().toString();
        }
        Uri.Builder builder = new PreferenceHostProvider(getContext(), "goauth",
                R.string.goauth_default_scheme, R.string.goauth_default_host).getUrlBuilder();
        if (type != null) {
            builder.appendQueryParameter("type", type);
        }
        if (login != null) {
            builder.appendQueryParameter("login", login);
        }
        return builder.build().toString();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onPageRequested(url) || super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * The provider's page leads to the redirect address: its code signs the account in (the
     * page is not loaded).
     */
    private boolean onPageRequested(String url) {
        Bundle arguments = getArguments();
        String redirect = arguments == null ? null : arguments.getString("oauth2_redirect_uri");
        if (redirect == null || url == null || !url.startsWith(redirect) || !isAdded()) {
            return false;
        }
        String code = Uri.parse(url).getQueryParameter("code");
        if (code != null) {
            Bundle signIn = new Bundle();
            signIn.putString("authAccount", null);
            signIn.putString("password", code);
            signIn.putString("mailru_accountType", arguments.getString("mailru_accountType"));
            ((AuthController) getActivity()).onMessageHandle(new Message(Message.Id.AUTHENTICATE, signIn));
        } else {
            // the provider sent an error (the user refused, or was not signed in there)
            onMessageHandle(new Message(Message.Id.ERROR, null));
        }
        return true;
    }
}
