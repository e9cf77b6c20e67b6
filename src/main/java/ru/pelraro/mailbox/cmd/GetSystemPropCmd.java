package ru.pelraro.mailbox.cmd;

import android.content.Context;

/**
 * Finds the distributor of this build from the device's system properties; the result is OK with
 * the distributor's name, or an error when none of the configured distributors matches.
 */
public class GetSystemPropCmd extends DistributorSelectCommand {

    public GetSystemPropCmd(Context context) {
        super(context);
    }
}
