/*
 * Keeps every field of an outgoing message in one ORMLite row, so the SendMessageParams getters
 * can be answered after a restart. createInstance gives a new message its random id.
 * saveAttachmentsEditorState stores the editor's state and turns its new attachments into
 * AttachPersistInfo objects. createAttachmentsEditor later rebuilds the editor from that state and
 * swaps in the files copied since. Attachments come from the eagerly loaded foreign collection on
 * a row read from the database, and otherwise from the in-memory list. The state starts as SENDING
 * and, with the error fields, records how far the send has got.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

/**
 * A message queued for sending (or saving as a draft), stored in "send_message_params" so that
 * the send survives the app being stopped; its attachments are rows of
 * {@link AttachPersistInfo}. The state says whether it is being edited, being sent or why
 * sending failed.
 */
@DatabaseTable(tableName = SendMessagePersistParamsImpl.TABLE_NAME)
public class SendMessagePersistParamsImpl implements SendMessageParams, BaseColumns {

    public static final String TABLE_NAME = "send_message_params";

    /**
     * The path segment is TABLE_NAME, so this URI and the table name change together.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + TABLE_NAME);

    /**
     * Only the columns that other code queries by name have public constants; the rest are
     * literals in the annotations below, and renaming one renames the table's column.
     */
    public static final String COL_NAME_LOGIN = "login";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_SENDING_ERROR_MESSAGE = "sending_error_message";
    public static final String COL_NAME_ERROR_STATUS_ID = "error_status_id";
    public static final String COL_NAME_SEND_DATE = "send_date";
    public static final String COL_NAME_GENERATED_PARAM_ID = "generated_param_id";

    /**
     * BaseColumns._ID gives the column the name "_id"; the Long stays null until the row is
     * created and the database assigns it.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private Long mId;

    /**
     * Set only by createInstance; an instance built by ORMLite gets it from the stored row.
     */
    @DatabaseField(columnName = COL_NAME_GENERATED_PARAM_ID)
    private String mGeneratedParamId;

    @DatabaseField(columnName = COL_NAME_LOGIN)
    private String mLogin;

    @DatabaseField(columnName = "to")
    private String mTo;

    @DatabaseField(columnName = "cc")
    private String mCc;

    @DatabaseField(columnName = "bcc")
    private String mBcc;

    @DatabaseField(columnName = "subject")
    private String mSubject;

    /**
     * Both bodies are LONG_STRING, stored as unbounded text rather than as a width-limited string
     * column.
     */
    @DatabaseField(columnName = "body_plain", dataType = DataType.LONG_STRING)
    private String mMessageBodyPlain;

    @DatabaseField(columnName = "body_html", dataType = DataType.LONG_STRING)
    private String mMessageBodyHtml;

    /**
     * The enums in this class are stored by constant name, so renaming a constant stops stored
     * rows from matching it.
     */
    @DatabaseField(columnName = "send_message_type", dataType = DataType.ENUM_STRING)
    private SendMessageType mSendMessageType;

    @DatabaseField(columnName = "send_message_reason", dataType = DataType.ENUM_STRING)
    private SendMessageReason mSendMessageReason;

    /**
     * A message put in the queue waits to be sent; EDIT is set only while the user edits a queued
     * message again (SendMailService's edit action), which keeps the queue from sending it.
     */
    @DatabaseField(columnName = COL_NAME_STATE, dataType = DataType.ENUM_STRING)
    private SendMessageState mState = SendMessageState.SENDING;

    @DatabaseField(columnName = COL_NAME_SENDING_ERROR_MESSAGE)
    private String mSendingErrorMessage;

    /**
     * Integer rather than int, so a row with no error reads back as null instead of 0.
     */
    @DatabaseField(columnName = COL_NAME_ERROR_STATUS_ID)
    private Integer mErrorStatusId;

    @DatabaseField(columnName = "sending_mode_message_id")
    private String mSendingModeMessageId;

    /**
     * Read by getSendDate with no conversion, so it must already be in the unit that
     * SendMessageParams documents.
     */
    @DatabaseField(columnName = COL_NAME_SEND_DATE)
    private long mSendDate;

    @DatabaseField(columnName = "html_body_factory")
    private String mHtmlBodyFactory;

    @DatabaseField(columnName = "transaction_category", dataType = DataType.ENUM_STRING)
    private MailItemTransactionCategory mTransactionCategory;

    @DatabaseField(columnName = "has_inline_attaches")
    private boolean mHasInlineAttaches;

    /**
     * The two linked bodies are not part of SendMessageParams, so only code that holds this class
     * can read them.
     */
    @DatabaseField(columnName = "linked_html_body", dataType = DataType.LONG_STRING)
    private String mLinkedHtmlBody;

    @DatabaseField(columnName = "linked_html_body_plain", dataType = DataType.LONG_STRING)
    private String mLinkedHtmlBodyPlain;

    @DatabaseField(columnName = "linked_from")
    private String mLinkedFrom;

    @DatabaseField(columnName = "linked_from_full")
    private String mLinkedFromFull;

    @DatabaseField(columnName = "linked_to")
    private String mLinkedTo;

    @DatabaseField(columnName = "linked_cc")
    private String mLinkedCc;

    @DatabaseField(columnName = "linked_bcc")
    private String mLinkedBcc;

    @DatabaseField(columnName = "linked_subject")
    private String mLinkedSubject;

    @DatabaseField(columnName = "linked_date")
    private long mLinkedDate;

    @DatabaseField(columnName = "linked_attach_metadata", dataType = DataType.LONG_STRING)
    private String mLinkedAttachMetadata;

    /**
     * The whole state is serialized into the row, so AttachmentsEditor.State and everything it
     * holds must stay Serializable and able to read rows saved earlier.
     */
    @DatabaseField(columnName = "attachments_editor_state", dataType = DataType.SERIALIZABLE)
    private AttachmentsEditor.State mAttachmentsEditorState;

    /**
     * ORMLite fills this when the row is read, with the AttachPersistInfo rows that point back at
     * this one; eager loading brings them in with the row. It stays null on an instance from
     * createInstance, and getAttachInfos uses that to tell the two cases apart.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<AttachPersistInfo> mStoredAttachInfos;

    /**
     * The attachments set on an instance not read from the database; they are stored with it.
     */
    private Collection<AttachPersistInfo> mAttachInfos = new ArrayList<>();

    /**
     * ORMLite needs this no-argument constructor to build instances from rows. New messages go
     * through createInstance instead, because this constructor leaves mGeneratedParamId null.
     */
    SendMessagePersistParamsImpl() {
    }

    /**
     * A new message with its own id for notifications and sending.
     */
    public static SendMessagePersistParamsImpl createInstance() {
        SendMessagePersistParamsImpl params = new SendMessagePersistParamsImpl();
        // A random UUID gives each new message an identifier before the database has assigned mId.
        params.mGeneratedParamId = UUID.randomUUID().toString();
        return params;
    }

    public Long getId() {
        return mId;
    }

    public String getGeneratedParamId() {
        return mGeneratedParamId;
    }

    /**
     * The attachments: those read with the row, else those set on this instance.
     */
    public Collection<AttachPersistInfo> getAttachInfos() {
        // A row read from the database returns its stored attachments wrapped read-only. Otherwise
        // the in-memory list itself is returned, not a copy.
        if (mStoredAttachInfos != null) {
            return Collections.unmodifiableCollection(mStoredAttachInfos);
        }
        return mAttachInfos;
    }

    /**
     * Keeps the attachments of the editor; the new ones are noted as attachment rows, so that
     * their files can be copied before they are sent.
     */
    public void saveAttachmentsEditorState(AttachmentsEditor.State state) {
        mAttachmentsEditorState = state;
        // Each call replaces the list, so infos from an earlier call are dropped and only the
        // entries of the latest state are kept.
        mAttachInfos = new ArrayList<>();
        // Only the entries getNewAttachments returns become infos; any other attachments are kept
        // only inside the serialized state.
        for (MailAttacheEntry entry : new AttachmentsEditor(state).getNewAttachments()) {
            // CLOUD gives UPLOAD_TO_CLOUD; any other upload type, null included, gives ADDED.
            AttachPersistInfo.Category category = entry.getUploadType() == UploadType.CLOUD
                    ? AttachPersistInfo.Category.UPLOAD_TO_CLOUD : AttachPersistInfo.Category.ADDED;
            // Each info is given this object, which ties its row to this message once both are
            // stored.
            mAttachInfos.add(new AttachPersistInfo(this, category, entry));
        }
    }

    /**
     * An editor of the kept attachments, where a file that was copied since is taken from its
     * copy.
     */
    public AttachmentsEditor createAttachmentsEditor() {
        // Without a saved state the editor starts empty, and only the copies below are applied to
        // it.
        AttachmentsEditor editor = mAttachmentsEditorState == null
                ? new AttachmentsEditor() : new AttachmentsEditor(mAttachmentsEditorState);
        List<MailAttacheEntry> copies = new ArrayList<>();
        // Going through getAttachInfos lets a row read from the database use its stored infos,
        // with copy flags set after it was saved.
        for (AttachPersistInfo info : getAttachInfos()) {
            if (info.isCopied()) {
                copies.add(new MailAttacheEntryLocalFile(info.getSize(), info.getFullName(),
                        Uri.parse(info.getUri()).getPath(), info.getUri(), null));
            }
        }
        // The copies are applied after the state is restored, so they take the place of what the
        // state holds.
        editor.applyScaledAttachments(copies);
        return editor;
    }

    @Override
    public String getLogin() {
        // Also returned by getFrom, so changing the login changes the sender as well.
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    @Override
    public String getFrom() {
        // A queued message is always sent from the account it was written in.
        return mLogin;
    }

    @Override
    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    @Override
    public String getCc() {
        return mCc;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    @Override
    public String getBcc() {
        return mBcc;
    }

    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    @Override
    public String getMessageBodyPlain() {
        return mMessageBodyPlain;
    }

    public void setMessageBodyPlain(String messageBodyPlain) {
        mMessageBodyPlain = messageBodyPlain;
    }

    @Override
    public String getMessageBodyHtml() {
        return mMessageBodyHtml;
    }

    public void setMessageBodyHtml(String messageBodyHtml) {
        mMessageBodyHtml = messageBodyHtml;
    }

    @Override
    public SendMessageType getSendMessageType() {
        return mSendMessageType;
    }

    public void setSendMessageType(SendMessageType sendMessageType) {
        mSendMessageType = sendMessageType;
    }

    @Override
    public SendMessageReason getSendMessageReason() {
        return mSendMessageReason;
    }

    public void setSendMessageReason(SendMessageReason sendMessageReason) {
        mSendMessageReason = sendMessageReason;
    }

    public SendMessageState getState() {
        return mState;
    }

    public void setState(SendMessageState state) {
        // Nothing here persists the change; the row must be written again for the queue to see the
        // new state.
        mState = state;
    }

    public String getSendingErrorMessage() {
        return mSendingErrorMessage;
    }

    public void setSendingErrorMessage(String sendingErrorMessage) {
        mSendingErrorMessage = sendingErrorMessage;
    }

    /**
     * The id of the MailCommandStatus error that stopped the last send, or null.
     */
    public Integer getErrorStatusId() {
        // This class has no setter for the error status; the value arrives only through the stored
        // row.
        return mErrorStatusId;
    }

    @Override
    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    public void setSendingModeMessageId(String sendingModeMessageId) {
        mSendingModeMessageId = sendingModeMessageId;
    }

    @Override
    public String getBundleMessageId() {
        // A queued message is sent on its own, never as part of a bundle.
        return null;
    }

    @Override
    public long getSendDate() {
        return mSendDate;
    }

    public void setSendDate(long sendDate) {
        mSendDate = sendDate;
    }

    @Override
    public String getHtmlBodyFactory() {
        return mHtmlBodyFactory;
    }

    public void setHtmlBodyFactory(String htmlBodyFactory) {
        mHtmlBodyFactory = htmlBodyFactory;
    }

    public MailItemTransactionCategory getTransactionCategory() {
        // Not part of SendMessageParams; it is stored by constant name like the other enums.
        return mTransactionCategory;
    }

    public void setTransactionCategory(MailItemTransactionCategory transactionCategory) {
        mTransactionCategory = transactionCategory;
    }

    @Override
    public boolean isHasInlineAttaches() {
        return mHasInlineAttaches;
    }

    public void setHasInlineAttaches(boolean hasInlineAttaches) {
        mHasInlineAttaches = hasInlineAttaches;
    }

    public String getLinkedHtmlBody() {
        // Returned as stored, with no fallback to the plain linked body when this one is null.
        return mLinkedHtmlBody;
    }

    public void setLinkedHtmlBody(String linkedHtmlBody) {
        mLinkedHtmlBody = linkedHtmlBody;
    }

    public String getLinkedHtmlBodyPlain() {
        return mLinkedHtmlBodyPlain;
    }

    public void setLinkedHtmlBodyPlain(String linkedHtmlBodyPlain) {
        mLinkedHtmlBodyPlain = linkedHtmlBodyPlain;
    }

    @Override
    public String getLinkedFrom() {
        return mLinkedFrom;
    }

    public void setLinkedFrom(String linkedFrom) {
        mLinkedFrom = linkedFrom;
    }

    @Override
    public String getLinkedFromFull() {
        return mLinkedFromFull;
    }

    public void setLinkedFromFull(String linkedFromFull) {
        mLinkedFromFull = linkedFromFull;
    }

    @Override
    public String getLinkedTo() {
        return mLinkedTo;
    }

    public void setLinkedTo(String linkedTo) {
        mLinkedTo = linkedTo;
    }

    @Override
    public String getLinkedCc() {
        return mLinkedCc;
    }

    public void setLinkedCc(String linkedCc) {
        mLinkedCc = linkedCc;
    }

    @Override
    public String getLinkedBcc() {
        return mLinkedBcc;
    }

    public void setLinkedBcc(String linkedBcc) {
        mLinkedBcc = linkedBcc;
    }

    @Override
    public String getLinkedSubject() {
        return mLinkedSubject;
    }

    public void setLinkedSubject(String linkedSubject) {
        mLinkedSubject = linkedSubject;
    }

    @Override
    public long getLinkedDate() {
        // Stored as a long with no unit conversion, so it comes back exactly as it was set.
        return mLinkedDate;
    }

    public void setLinkedDate(long linkedDate) {
        mLinkedDate = linkedDate;
    }

    @Override
    public String getLinkedAttachMetadata() {
        return mLinkedAttachMetadata;
    }

    public void setLinkedAttachMetadata(String linkedAttachMetadata) {
        mLinkedAttachMetadata = linkedAttachMetadata;
    }
}
