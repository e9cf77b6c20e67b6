/*
 * Chains a provider lookup for the login with a login command built from the provider info that
 * was found. The login is queued only after the lookup succeeds. A failed lookup status becomes
 * the result directly, and otherwise the login's status does.
 */
package ru.pelraro.mailbox.cmd.imap;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandDispatcher;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.SelectImapProviderCmd;

public class ImapSelectAndLoginCommand extends CommandDispatcher {

    private final String login;
    private final ImapAccountManager authSource;

    public ImapSelectAndLoginCommand(String login, ImapAccountManager authSource) {
        this.login = login;
        this.authSource = authSource;
        addCommand(new SelectImapProviderCmd(this.authSource, this.login));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        if (command instanceof SelectImapProviderCmd) {
            if (result instanceof CommandStatus.OK) {
                ProviderInfo providerInfo = ((CommandStatus<ProviderInfo>) result).getData();
                // Queued only at this point because the login needs the provider's endpoint lists.
                addCommand(new ImapLoginCommand2(login, authSource, providerInfo));
            } else {
                // The failed lookup status is cast unchecked. It carries no credentials, only the
                // lookup's outcome.
                setResult((CommandStatus<ImapCredentials>) result);
            }
        } else if (command instanceof ImapLoginCommand2) {
            setResult((CommandStatus<ImapCredentials>) result);
        }
        return result;
    }
}
