package ru.pelraro.library.resources;

import com.my.mail.R;

/**
 * String resources of the auth library, as the auth and registration code names them.
 * PreferenceHostProvider takes the scheme resource before the host resource, so the field passed
 * first names the default scheme.
 */
public final class StringResources {

    public static final int default_auth_error = R.string.default_auth_error;
    public static final int auth_progress_message = R.string.auth_progress_message;
    public static final int login_failed_error = R.string.login_failed_error;
    public static final int reg_host_pref_key = R.string.reg_default_scheme;
    public static final int reg_default_host = R.string.reg_default_host;

    private StringResources() {
    }
}
