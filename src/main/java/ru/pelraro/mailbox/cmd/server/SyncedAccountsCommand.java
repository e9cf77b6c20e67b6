package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Within a mail sync: sends the push settings of the accounts whose settings the server has not
 * got, and marks them synced once it has.
 */
public class SyncedAccountsCommand extends SendPushSettingsCommand {

    public SyncedAccountsCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
        super(context, mailboxContext, profiles);
    }
}
