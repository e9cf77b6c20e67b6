/*
 * Composite command that looks up the provider for every HTTP-transport profile and registers the
 * accounts that pass. One SelectImapProviderCmd per such profile is added at construction. As each
 * child finishes, onExecuteCommand records that command's params if the provider is supported and
 * credentials were found. After all children have run, onExecutionComplete registers each recorded
 * name as an account of type "com.my.mail" through the application's account manager.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.ImapAccountManagerFactory;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SelectImapProviderCmd;
import ru.pelraro.utils.Locator;

public class ImapProviderSelectCommand extends CompositeCommand {

    /**
     * Filled during execution and read once at completion; duplicate names are not removed, so
     * each entry leads to its own registerAccount call.
     */
    private final List<String> accountNames = new ArrayList<String>();
    private final Context context;

    public ImapProviderSelectCommand(Context context, List<MailboxProfile> profiles) {
        this.context = context;
        addProviderCommands(profiles);
    }

    private void addProviderCommands(List<MailboxProfile> profiles) {
        ConfigurationProvider2 configurationProvider = Locator.from(context.getApplicationContext()).locate(ConfigurationProvider2.class);
        for (MailboxProfile profile : profiles) {
            // Profiles with any other transport get no command; if none match, the composite has
            // no children and registers nothing.
            if (profile.getTransportType() == MailboxProfile.TransportType.HTTP) {
                ImapAccountManager accountManager = ImapAccountManagerFactory.createAccountManager(context, configurationProvider, profile.getType(), profile.getPassword());
                addCommand(new SelectImapProviderCmd(accountManager, profile.getLogin()));
            }
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // Results that arrive after cancellation are still returned but are not recorded.
        if (command instanceof SelectImapProviderCmd && result instanceof CommandStatus.OK && !isCancelled()) {
            ProviderInfo providerInfo = (ProviderInfo) ((CommandStatus) result).getData();
            if (providerInfo.isSupported() && !providerInfo.isCredentialsNotFound()) {
                String params = ((SelectImapProviderCmd) command).getParams();
                accountNames.add(params);
            }
        }
        return result;
    }

    @Override
    protected void onExecutionComplete() {
        super.onExecutionComplete();
        // Registration goes through the context's account manager, not the per-profile managers
        // built for the lookups.
        ImapAccountManager accountManager = ImapAccountManagerFactory.getAccountManager(context);
        for (String accountName : accountNames) {
            accountManager.registerAccount(new Account(accountName, "com.my.mail"));
        }
    }
}
