package ru.pelraro.auth.webview;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * Registers a new mailbox on the registration host's page.
 */
public class RegistrationWebViewFragment extends LoginWebViewFragment {

    @Override
    protected String getDefaultUrl() {
        return new PreferenceHostProvider(getContext(), "reg", R.string.reg_default_scheme, R.string.reg_default_host)
                .getUrlBuilder().build().toString();
    }
}
