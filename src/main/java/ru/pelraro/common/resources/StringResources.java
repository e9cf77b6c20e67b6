package ru.pelraro.common.resources;

import com.my.mail.R;

/**
 * Default scheme and host of the registration API: PreferenceHostProvider takes the scheme
 * resource first ({@link #registrationHostKey}), then the host.
 */
public final class StringResources {

    public static final int registrationHostKey = R.string.reg_default_scheme;
    public static final int registrationHostDefault = R.string.reg_default_host;

    private StringResources() {
    }
}
