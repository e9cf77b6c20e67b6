package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a message saved as a draft (a new one, an edited one, a forward); the draft's id goes as
 * the message id, so the server replaces the draft by the sent message.
 */
public class DraftSendCommand extends ComplexSendMessageCommand {

    public DraftSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    /**
     * For a message opened from a saved draft, the draft's parameters are asked for first: their
     * message id (the draft's) is the one the attachments and the send go under. A mail saved as a
     * draft for the first time has no draft yet and goes as a new one.
     */
    @Override
    protected void initialize() {
        if (parameters.getSendingModeMessageId() != null) {
            addMailParamsCommand();
        } else {
            super.initialize();
        }
    }
}
