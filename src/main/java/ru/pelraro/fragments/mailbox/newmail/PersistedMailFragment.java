/*
 * Reopens a message stored for sending, identified by the "send_mail_persist_params_id" argument,
 * so it can be edited and queued again. readArguments starts LoadPersistParamsEvent, and its
 * completion passes the loaded SendMessagePersistParamsImpl to onPersistParamsSelected. That
 * method resets attachment scaling, chooses the HtmlBodyFactory, builds the linked message
 * content, and calls setupViews, which sets contentState to FILLED and so allows sending. If no
 * stored params come back and an account argument exists, a message_sent snackbar is shown and
 * that account's Sent folder is opened. Sending again replaces the stored entry under the same id.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.Collection;
import java.util.Date;

import ru.pelraro.fragments.mailbox.AttachmentsEditorItem;
import ru.pelraro.fragments.mailbox.CompositeCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MessageContentEntityImpl;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.address.AddressParser;

public class PersistedMailFragment extends BaseNewMailFragment {

    private static final String KEY_CONTENT_LOADED_STATE = "current_state";
    /**
     * Stays EMPTY until setupViews finishes. It is saved and restored across recreation, so
     * fillFromMessage copies the stored fields only on the first fill.
     */
    private ContentState contentState = ContentState.EMPTY;
    private LinkedMessageContent mailContent;
    /**
     * Null until LoadPersistParamsEvent completes. getSendMessageType and getMessageId fall back
     * to the base class while it is null.
     */
    private SendMessagePersistParamsImpl persistParams;
    private HtmlBodyFactory bodyFactory;

    public static PersistedMailFragment newInstance(Bundle args) {
        PersistedMailFragment fragment = new PersistedMailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            contentState = (ContentState) savedInstanceState.getSerializable(KEY_CONTENT_LOADED_STATE);
        }
    }

    @Nullable
    @Override
    protected String resolveLogin() {
        // The account login is read from the "account" argument rather than resolved by the base
        // class.
        return getArguments().getString("account");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_CONTENT_LOADED_STATE, contentState);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // The load starts only when the id argument exists and params are not loaded yet, so a
        // repeated call does not load them again.
        if (getArguments().containsKey("send_mail_persist_params_id") && persistParams == null) {
            long persistParamsId = getPersistParamsId();
            executeAccessEvent(new LoadPersistParamsEvent(this, persistParamsId));
        }
    }

    private long getPersistParamsId() {
        return getArguments().getLong("send_mail_persist_params_id");
    }

    @Override
    protected boolean isSendAllowed() {
        // Sending stays disabled until the params are loaded and setupViews has run.
        return contentState == ContentState.FILLED;
    }

    @Override
    protected ViewState defaultState() {
        return ViewState.EMPTY_CONTENT;
    }

    @Override
    protected void fillEditBody() {
        // Linked attach metadata is required here. Its "<br>" tags become newlines before parsing,
        // while showLinkedContent parses the metadata unchanged.
        String attach = persistParams.getLinkedAttachMetadata();
        if (attach == null) {
            throw new IllegalStateException("Attempt to edit mail with null attach data");
        }
        bodyEdit.setText(bodyFactory.toEditableBody(getContext(),
                getMessageContent(), getBodyText(), HtmlBodyFactory.AttachInfo.fromMetadata(attach.replace("<br>", "\n"))));
    }

    @Override
    protected void fillFromMessage() {
        // Fields are copied from the params only while contentState is EMPTY. Once it is FILLED,
        // including after restore, nothing is overwritten.
        if (contentState == ContentState.EMPTY && persistParams != null) {
            toAddresses = AddressParser.parse(persistParams.getTo());
            ccAddresses = AddressParser.parse(persistParams.getCc());
            bccAddresses = AddressParser.parse(persistParams.getBcc());
            body = persistParams.getMessageBodyPlain();
            subject = persistParams.getSubject();
            setSendDate(setupWebView());
            restoreAttachmentsState(persistParams.createAttachmentsEditor().getState());
        }
    }

    @Nullable
    private Date setupWebView() {
        Date sendMessageDate = null;
        // The send date is stored in seconds. A positive value such as 60 becomes new Date(60000);
        // zero or less means no date, and the method returns null.
        long sendDateSec = persistParams.getSendDate();
        if (sendDateSec > 0) {
            long sendDateMSec = sendDateSec * 1000;
            sendMessageDate = new Date(sendDateMSec);
        }
        return sendMessageDate;
    }

    @Override
    public boolean isEmptyDraft() {
        // The draft is empty only when attachments are unmodified, all three address fields are
        // empty, the body equals exactly the signature, and the subject is empty.
        final boolean isAnyFieldContainsText = getAttachmentsEditor().isModified()
                || !TextUtils.isEmpty(toView.getInputText())
                || !TextUtils.isEmpty(copyView.getInputText())
                || !TextUtils.isEmpty(blindCopyView.getInputText())
                || !bodyEdit.getText().toString().equals(getSignature())
                || subjectEdit.getText().length() != 0;
        return !isAnyFieldContainsText;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // An INVALID_SEND_DATE error status clears the send date set in fillFromMessage. Any other
        // error status keeps it.
        if (persistParams.getErrorStatusId() != null) {
            MailCommandStatus.SimpleErrorStatusFactory errorStatus = getErrorStatus();
            if (errorStatus == MailCommandStatus.SimpleErrorStatusFactory.INVALID_SEND_DATE) {
                setSendDate(null);
            }
        }
        showLinkedContent();
        // Marks the content as loaded so isSendAllowed returns true, then rebuilds the options
        // menu.
        contentState = ContentState.FILLED;
        getActivity().invalidateOptionsMenu();
    }

    private void showLinkedContent() {
        // Only the two existing forward and reply factories load the linked message body. An
        // EMPTY_CONTENT view is first switched to CLOSED, and any other factory sets DELETED.
        if (bodyFactory == HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD
                || bodyFactory == HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY) {
            if (getViewState() == ViewState.EMPTY_CONTENT) {
                setState(ViewState.CLOSED);
            }
            HtmlBodyFactory.AttachInfo attachData =
                    HtmlBodyFactory.AttachInfo.fromMetadata(persistParams.getLinkedAttachMetadata());
            // The body text passed here is empty; only the linked attach data and the message
            // content go with it.
            loadBody(bodyFactory, HtmlBodyFactory.BodyText.from(""), attachData, getMessageContent());
        } else {
            setState(ViewState.DELETED);
        }
    }

    @Override
    protected String getLinkedAttachMetadata() {
        return persistParams.getLinkedAttachMetadata();
    }

    @Override
    protected boolean hasInlineAttaches() {
        return persistParams.isHasInlineAttaches();
    }

    @Override
    protected LinkedMessageContent getLinkedMessage() {
        return mailContent;
    }

    private void initBodyFactory() {
        bodyFactory = HtmlBodyFactory.get(persistParams.getHtmlBodyFactory());
    }

    private void initContentEntity() {
        mailContent = MessageContentEntityImpl.from(persistParams);
    }

    @NonNull
    @Override
    protected HtmlBodyFactory createBodyFactory() {
        // Reads persistParams directly, so it can only be called after the params have loaded.
        return HtmlBodyFactory.get(persistParams.getHtmlBodyFactory());
    }

    @Override
    protected CompositeCommand.Item createContentListener() {
        return new AttachmentsEditorItem(getAttachmentsEditor());
    }

    private MailCommandStatus.SimpleErrorStatusFactory getErrorStatus() {
        Integer errorStatusId = persistParams.getErrorStatusId();
        return MailCommandStatus.SimpleErrorStatusFactory.get(errorStatusId);
    }

    @Override
    public String getBodyHtml(HtmlBodyFactory.BodyText attaches) {
        Context app = getContext().getApplicationContext();
        MessageContent forwardFrom = getMessageContent();
        HtmlBodyFactory.AttachInfo keepLinked = HtmlBodyFactory.AttachInfo.fromMetadata(getLinkedAttachMetadata());
        return getBodyFactory().getBodyHtml(app, attaches, getCurrentLogin(), getLocale(), forwardFrom, keepLinked);
    }

    @Override
    protected void setBodyText(String body) {
        bodyEdit.setText(body);
    }

    @Override
    protected void enqueueMessage(SendMessagePersistParamsImpl params, CommandCompleteListener clt) {
        long persistParamsId = getPersistParamsId();
        // The queued entry under the original id is deleted and the new params are queued in its
        // place.
        dataManager.deleteAndAddMessageToQueueForSending(persistParamsId, params, clt);
    }

    private void onPersistParamsSelected(final SelectSendMessagePersistParamsById command) {
        // A null object means no stored params exist for the id.
        persistParams = (SendMessagePersistParamsImpl) command.getResult().getObj();
        if (persistParams != null) {
            // This order matters: setupViews, through showLinkedContent, reads bodyFactory and the
            // message content, so both must be initialised first.
            scaleAttachments();
            initBodyFactory();
            initContentEntity();
            // The send_message_was_cancelled snackbar appears only on the first load, not after
            // recreation with a FILLED state.
            if (contentState == ContentState.EMPTY) {
                setWebViewVisibility(R.string.send_message_was_cancelled);
            }
            setupViews();
        } else {
            String account = getArguments().getString("account");
            // Without an account argument, nothing further happens.
            if (!TextUtils.isEmpty(account)) {
                setWebViewVisibility(R.string.message_sent);
                Intent intent = new Intent();
                intent.setAction(getString(R.string.action_open_messages_folder));
                intent.putExtra("account", account);
                intent.putExtra("folder_id", MailBoxFolder.FOLDER_ID_SENT);
                // Opens the Sent folder with NEW_TASK and CLEAR_TOP, then finishes this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        }
    }

    private void setWebViewVisibility(final int text) {
        SnackbarFactory.from(getContext())
                .builder()
                .message(text)
                .fragment(PersistedMailFragment.this)
                .show();
    }

    private void scaleAttachments() {
        Collection<AttachPersistInfo> infs = persistParams.getAttachInfos();
        // Every attachment gets scale factor 1 and scaled size 0 before the views are set up.
        for (AttachPersistInfo attachPersistInfo : infs) {
            attachPersistInfo.setScaleFactor(1);
            attachPersistInfo.setScaledSize(0L);
        }
    }

    private enum ContentState {
        FILLED,
        EMPTY
    }

    @Override
    protected SendMessageType getSendMessageType() {
        return persistParams != null ? persistParams.getSendMessageType() : super.getSendMessageType();
    }

    @Override
    protected String getMessageId() {
        return persistParams != null ? persistParams.getSendingModeMessageId() : super.getMessageId();
    }

    private static class LoadPersistParamsEvent extends FragmentAccessEvent<PersistedMailFragment> {

        private long mPersistParamsId;

        LoadPersistParamsEvent(PersistedMailFragment fragment, long persistParamsId) {
            super(fragment);
            this.mPersistParamsId = persistParamsId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Loads the params by id with this event as the listener; onComplete forwards the
            // result.
            getDataManagerOrThrow().getSendMessagePersistParams(mPersistParamsId, this);
        }

        @Override
        public void onComplete(@NonNull PersistedMailFragment failedRetryOnErrorFragment, Command command) {
            // Only a SelectSendMessagePersistParamsById result is forwarded; other commands are
            // ignored.
            if (command instanceof SelectSendMessagePersistParamsById) {
                failedRetryOnErrorFragment.onPersistParamsSelected((SelectSendMessagePersistParamsById) command);
            }
        }
    }
}
