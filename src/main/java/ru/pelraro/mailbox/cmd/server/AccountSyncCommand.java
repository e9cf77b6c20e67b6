package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Within a mail sync: sends the push settings that have not reached the server, for every
 * account when push filter changes wait to be sent.
 */
public class AccountSyncCommand extends SendPushSettingsNotCommittedCommand {

    public AccountSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }
}
