package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Before an account changes transport (web API or IMAP), drops its stored mail: folder ids and
 * message ids of one transport mean nothing to the other, so the mail is loaded anew.
 */
public class SwitchTransportDbCmd extends ClearMailContentCmd {

    public SwitchTransportDbCmd(Context context, MailboxProfile profile) {
        super(context, profile.getLogin());
    }
}
