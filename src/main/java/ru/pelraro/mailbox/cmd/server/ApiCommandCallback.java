package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.StringRes;

/**
 * Host of a mail API type: the scheme and host preferences under its key, else the resources.
 */
public class ApiCommandCallback extends PreferenceHostProvider {

    public ApiCommandCallback(Context context, String key, @StringRes int schemeStringId, @StringRes int hostStringId) {
        super(context, key, schemeStringId, hostStringId);
    }
}
