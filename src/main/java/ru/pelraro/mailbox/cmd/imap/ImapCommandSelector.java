/*
 * Command that yields the attachment's file wrapped in an AttachResult once the
 * AttachmentFileReceiver reports it ready, and runs on the single executor the command context
 * keys as "IMAP".
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.AttachmentFileReceiver;
import ru.pelraro.mailbox.cmd.BaseServerCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapCommandSelector extends Command {

    private final AttachmentFileReceiver checker;

    public ImapCommandSelector(Context context, MailboxContext mailboxContext, BaseServerCommand.AttachmentInfo attachInfo) {
        super(attachInfo);
        // The receiver is built from the same attachment info that is passed to the base class.
        checker = new AttachmentFileReceiver(context, mailboxContext, attachInfo);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("IMAP");
    }

    @Override
    protected Object onExecute(CommandContext commandContext) {
        return selectResult(commandContext);
    }

    protected BaseServerCommand.AttachResult selectResult(CommandContext commandContext) {
        // Returns null rather than a result when the file is not ready yet, so whatever consumes
        // onExecute's value has to handle null.
        return checker.isFileReady() ? new BaseServerCommand.AttachResult(checker.getFile())
                : null;
    }

}
