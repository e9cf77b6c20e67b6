/*
 * Parameters for saving mail as a draft; the constructor sets the func field value to save_draft,
 * as the other draft parameter classes do.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Saving a forward as a draft.
 */
public class DraftNewEditSendMailParameters extends SendMailParametersImpl {

    public DraftNewEditSendMailParameters(MailboxContext context) {
        super(context);
        setFuncFiledValue("save_draft");
    }
}
