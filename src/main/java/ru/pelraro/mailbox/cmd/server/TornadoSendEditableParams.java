/*
 * Adds setters to TornadoSendParams so that callers can fill in a message one field at a time.
 * Each setter just overwrites the inherited protected field, so the last call wins and passing
 * null sets the field to null. Nothing is checked here: recipients, a draft id and the reply,
 * forward and redirect ids can all be set together.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Compose params that the send factories fill in field by field.
 */
public abstract class TornadoSendEditableParams extends TornadoSendParams {

    protected TornadoSendEditableParams(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    public void setTo(String to) {
        mTo = to;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setBodyHtml(String bodyHtml) {
        mBodyHtml = bodyHtml;
    }

    public void setBodyText(String bodyText) {
        mBodyText = bodyText;
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    /**
     * getAttachmentsToUpload reads new attachments from this editor; without an editor, there is
     * nothing to upload.
     */
    public void setAttachmentsEditor(AttachmentsEditor attachmentsEditor) {
        mAttachmentsEditor = attachmentsEditor;
    }

    public void setHasInlineAttaches(boolean hasInlineAttaches) {
        mHasInlineAttaches = hasInlineAttaches;
    }

    /**
     * @param sendDate when to send, in seconds; 0 to send now
     */
    public void setSendDate(long sendDate) {
        // A zero or negative value makes getSendDateValue return null instead of a number.
        mSendDate = sendDate;
    }

    public void setBlockQuote(String blockQuote) {
        mBlockQuote = blockQuote;
    }

    public void setProgressListener(ProgressObserver<AttachmentsUploader.ProgressData> progressListener) {
        mProgressListener = progressListener;
    }

    public void setDraft(String draftId) {
        mDraftId = draftId;
    }

    public void setReply(String messageId) {
        mReplyId = messageId;
    }

    public void setForward(String messageId) {
        mForwardId = messageId;
    }

    public void setRedirect(String messageId) {
        mRedirectId = messageId;
    }
}
