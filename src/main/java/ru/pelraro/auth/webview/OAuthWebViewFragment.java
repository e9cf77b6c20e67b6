package ru.pelraro.auth.webview;

import android.net.Uri;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * The sign-in on the provider's page of an OAuth account (the account type and the login of the
 * arguments, "mailru_accountType" and "add_account_login"), through the app's OAuth host.
 */
public class OAuthWebViewFragment extends LoginWebViewFragment {

    @Override
    protected String getDefaultUrl() {
        String login = getArguments() == null ? null : getArguments().getString("add_account_login");
        String type = getArguments() == null ? null : getArguments().getString("mailru_accountType");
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
}
