/*
 * Holds the fields of a compose request, most of them annotated as POST parameters under their
 * server names. Three fields are kept only on the client: the attachments editor, the
 * inline-attachment flag and the upload progress listener. Attachment ids start empty and grow
 * through addAttachId once uploads finish, and the send date goes out through getSendDateValue.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A message for the new API's compose requests (send, draft, schedule): recipients, sender,
 * subject, both bodies, priority, the uploaded attachments' ids, the send time (seconds) and the
 * message it replaces (a draft), answers, forwards or redirects.
 */
public class TornadoSendParams extends BaseParams {

    public enum Priority {
        HIGH, NORMAL, LOW
    }

    @Param(method = HttpMethod.POST, name = "to")
    protected String mTo;
    @Param(method = HttpMethod.POST, name = "cc")
    protected String mCc;
    @Param(method = HttpMethod.POST, name = "bcc")
    protected String mBcc;
    @Param(method = HttpMethod.POST, name = "from")
    protected String mFrom;
    @Param(method = HttpMethod.POST, name = "subject")
    protected String mSubject;
    @Param(method = HttpMethod.POST, name = "body.html")
    protected String mBodyHtml;
    @Param(method = HttpMethod.POST, name = "body.text")
    protected String mBodyText;
    @Param(method = HttpMethod.POST, name = "priority")
    protected Priority mPriority;
    /**
     * Final and created empty, so addAttachId never meets null; ids are appended in the order they
     * are added, and duplicates are kept.
     */
    @Param(method = HttpMethod.POST, name = "attaches", type = Param.Type.COLLECTION)
    protected final List<String> mAttachIds = new ArrayList<>();
    /**
     * Read through the private getSendDateValue named by the alias, not directly.
     */
    @Param(method = HttpMethod.POST, name = "send_date", alias = "getSendDateValue")
    protected long mSendDate;
    @Param(method = HttpMethod.POST, name = "block_quote")
    protected String mBlockQuote;
    @Param(method = HttpMethod.POST, name = "id")
    protected String mDraftId;
    @Param(method = HttpMethod.POST, name = "reply_message_id")
    protected String mReplyId;
    @Param(method = HttpMethod.POST, name = "forward_message_id")
    protected String mForwardId;
    @Param(method = HttpMethod.POST, name = "redirect_message_id")
    protected String mRedirectId;

    protected AttachmentsEditor mAttachmentsEditor;
    protected boolean mHasInlineAttaches;
    protected ProgressObserver<AttachmentsUploader.ProgressData> mProgressListener;

    public TornadoSendParams(MailboxContext mailboxContext) {
        super(mailboxContext);
    }

    /**
     * @return the attachments that still have to be uploaded
     */
    public List<MailAttacheEntry> getAttachmentsToUpload() {
        // Without an editor a new empty list is returned, so callers can test isEmpty and iterate
        // without a null check; with one, the editor's own list is returned.
        return mAttachmentsEditor == null ? new ArrayList<MailAttacheEntry>() : mAttachmentsEditor.getNewAttachments();
    }

    /**
     * Adds the server id of an uploaded attachment to the message.
     */
    public void addAttachId(String fileId) {
        mAttachIds.add(fileId);
    }

    public boolean hasInlineAttaches() {
        return mHasInlineAttaches;
    }

    public ProgressObserver<AttachmentsUploader.ProgressData> getProgressListener() {
        return mProgressListener;
    }

    private Long getSendDateValue() {
        // Example: 3600 is returned as it is, while 0 or a negative value becomes null.
        return mSendDate > 0 ? mSendDate : null;
    }
}
