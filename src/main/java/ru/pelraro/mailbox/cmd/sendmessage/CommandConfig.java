package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A send that answers another message (a reply, a forward, a redirect): once it is sent, the
 * original message gets its flag (replied, forwarded) in the local database.
 */
public abstract class CommandConfig extends ComplexSendMessageCommand {

    /**
     * The parameters as the caller gave them, of the caller's own type.
     */
    protected final SendMailParameters mParams;

    public CommandConfig(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
        mParams = params;
        prepareCommands();
    }

    /**
     * The steps are queued by prepareCommands once the parameters are set, not while the base is
     * being built.
     */
    @Override
    protected void initialize() {
    }

    /**
     * By default the attachments are uploaded and then the message is sent.
     */
    protected void prepareCommands() {
        super.initialize();
    }

    @Override
    protected void addSendMessageCommand() {
        addSendCommands();
    }

    protected void addSendCommands() {
        super.addSendMessageCommand();
    }

    abstract DatabaseCommand<AccountIdParams<String>, MailMessage, String> createSetForwardFlagCmd(SendMailParameters p);

    @Override
    protected void onSendSuccess() {
        super.onSendSuccess();
        addCommand(createSetForwardFlagCmd(mParams));
    }
}
