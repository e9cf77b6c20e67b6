/*
 * Writable side of the send parameters, adding setters on top of the getters of
 * SendMailParameters. SendMailParameters.edit(context) returns an instance of it. It holds no
 * state of its own and only passes the mailbox context up.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class SendMailEditableParameters extends SendMailParameters {
    public SendMailEditableParameters(MailboxContext context) {
        super(context);
    }

    public abstract void setBundleMessageId(String strMessageId);

    /**
     * Kept apart from the bundle id; SendMailParametersImpl stores it without using it to pick
     * getMessageId.
     */
    public abstract void setSendingModeMessageId(String strReadMessageId);

    public abstract void setSubject(String strMessageSubject);

    public abstract void setCc(String strCc);

    public abstract void setBcc(String strBcc);

    public abstract void setTo(String strTo);

    public abstract void setFuncFiledValue(String value);

    public abstract void setUniqueMessageId(String strUniqueMessageId);

    public abstract void setProgressListener(ProgressObserver<AttachmentsUploader.ProgressData> listener);

    public abstract void setFrom(String senderEmail);

    /**
     * In SendMailParametersImpl a non-empty HTML body also becomes the posted body and sets the
     * HTML flag, while an empty one only clears the flag.
     */
    public abstract void setMessageBodyHtml(String strBody);

    /**
     * In SendMailParametersImpl this value reaches the posted body only while no HTML body is
     * stored.
     */
    public abstract void setMessageBodyPlain(String strBody);

    public abstract void setAttachmentsEditor(AttachmentsEditor attachmentsEditor);

    public abstract void setHasInlineAttaches(boolean hasInlineAttach);

    /**
     * In SendMailParametersImpl the value set here is what getLogin returns.
     */
    public abstract void setAccount(String from);
}
