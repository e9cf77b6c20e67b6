package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.my.mail.R;

/**
 * The mail service's host settings as the app's own web pages (opened signed in) use them: they
 * add the app's platform params (platform, device id, client) to the page's address.
 */
public class PlateValueFactory extends PreferenceHostProvider {

    public PlateValueFactory(Context context) {
        super(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
    }
}
