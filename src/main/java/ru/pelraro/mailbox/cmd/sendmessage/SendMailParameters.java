/*
 * Read-only view of a message to send: recipients, subject, bodies, ids, attachments and progress
 * listener, on top of BaseParams built from the mailbox context. Changes go through edit(context),
 * which returns a SendMailEditableParameters.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class SendMailParameters extends BaseParams {
    public SendMailParameters(MailboxContext context) {
        super(context);
    }

    public abstract String getMessageBodyPlain();

    public abstract String getBundleMessageId();

    public abstract String getSendingModeMessageId();

    public abstract String getSubject();

    public abstract String getCc();

    public abstract String getBcc();

    public abstract String getTo();

    public abstract String getFuncFiledValue();

    public abstract String getUniqueMessageId();

    public abstract ProgressObserver<AttachmentsUploader.ProgressData> getProgressListener();

    public abstract String getFrom();

    /**
     * In SendMailParametersImpl this is the bundle id, or the unique id when the bundle id is
     * null.
     */
    public abstract String getMessageId();

    public abstract String getMessageBodyHtml();

    /**
     * In SendMailParametersImpl this is the HTMLMessage flag value, not the HTML body; the body
     * comes from getMessageBodyHtml.
     */
    public abstract String getHtml();

    public abstract AttachmentsEditor getAttachmentsEditor();

    public abstract boolean hasInlineAttaches();

    public abstract String getLogin();

    /**
     * In SendMailParametersImpl this builds a new editable object bound to the given context
     * rather than a writable view of this one.
     */
    public abstract SendMailEditableParameters edit(MailboxContext context);
}
