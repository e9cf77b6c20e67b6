/*
 * Draft-saving parameters for a reply; built exactly like the other draft classes, with the func
 * field value set to save_draft.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saving a reply as a draft.
 */
public class DraftReplySendMailParameters extends SendMailParametersImpl {

    public DraftReplySendMailParameters(MailboxContext context) {
        super(context);
        setFuncFiledValue("save_draft");
    }
}
