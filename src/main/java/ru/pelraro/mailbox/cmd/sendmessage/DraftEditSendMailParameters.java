package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saving a new message, or a draft opened again, as a draft.
 */
public class DraftEditSendMailParameters extends SendMailParametersImpl {

    public DraftEditSendMailParameters(MailboxContext context) {
        super(context);
        setFuncFiledValue("save_draft");
    }
}
