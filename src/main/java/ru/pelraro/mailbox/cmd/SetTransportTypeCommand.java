/*
 * Stores a mailbox profile's transport type as user data on the matching Android account, through
 * the Authenticator on the IPC executor. The account is identified by the profile login and the
 * same account type SavePinCmd uses.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;

class SetTransportTypeCommand extends Command {
    private final Context context;

    @Override
    protected Object onExecute(CommandContext context) {
        return performSetTransport(context);
    }

    public SetTransportTypeCommand(Context context, MailboxProfile profile) {
        super(profile);
        this.context = context;
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("IPC");
    }

    protected CommandResult performSetTransport(CommandContext context) {
        MailboxProfile profile = (MailboxProfile) getParams();
        Authenticator authenticator = Authenticator.getInstance(this.context);
        Account account = new Account(profile.getLogin(), "com.my.mail");
        // Saved under the key transport_type as the enum constant's name.
        authenticator.setUserData(account, "transport_type", ((MailboxProfile) getParams()).getTransportType().name());
        return new CommandResult();
    }
}
