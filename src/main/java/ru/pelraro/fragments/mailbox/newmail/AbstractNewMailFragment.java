/*
 * Builds a compose screen from an existing message that is loaded asynchronously. createWebView
 * reads serialized parameters and content-type names from the arguments, then starts a
 * MessageLoadEvent that requests the message and shows a cancelable progress dialog. On
 * completion, success stores the message content, marks it read if new and fills recipients,
 * subject and body; failure shows a retry block whose click reloads with the same content types.
 * The addresses, subject and body taken from the message stay in fields so isEmptyDraft can
 * compare the views against them. After each load the options menu is invalidated, so the send
 * item follows the subclass's isSendAllowed.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.CancelableLoadingProgressDialog;
import ru.pelraro.ctrl.dialogs.LoadingProgressDialog;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.UploadType;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.writemail.FilledMailActivity;
import ru.pelraro.utils.AddressArrays;

/**
 * Abstract fragment that prepares a new mail from an already existing message
 *
 */
public abstract class AbstractNewMailFragment extends NewMailFragment implements NewMailHeaderView.NewMailHeaderListener {
    /**
     * Empty until readArguments parses the arguments; the retry listener reuses whatever was
     * stored here, so a retry repeats the original request.
     */
    private SelectMailContent.ContentType[] contentTypes = new SelectMailContent.ContentType[0];
    /**
     * A failed load hides the body editor, so the retry shows it again before starting a new load.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            bodyEdit.setVisibility(View.VISIBLE);
            loadMessage(contentTypes);
        }
    };

    /**
     * The content types travel as enum names in a string array, and parseContentTypes turns them
     * back with valueOf.
     */
    public static NewMailFragment newInstance(NewMailParameters parameters, SelectMailContent.ContentType... contentType) {
        NewMailFragment fragment = new NewMailFragment();
        fragment.setArguments(createArguments(parameters, contentType));
        return fragment;
    }

    /**
     * The two keys written here are the ones resolveLogin and readArguments read back.
     */
    protected static Bundle createArguments(NewMailParameters parameters, SelectMailContent.ContentType ... contentType) {
        final Bundle arguments = new Bundle(2);
        arguments.putSerializable("extra_new_mail_params", parameters);
        arguments.putStringArray("extra_content_type_params", contentTypesToStrings(contentType));
        return arguments;
    }

    /**
     * Null until a load succeeds and set back to null by onLoadingFailed; isEmptyDraft treats null
     * as an empty draft.
     */
    protected MailMessageContent mailMessageContent;
    private View retryBlock;
    private View retryView;
    private View unableToLoadMessage;
    private MailViewFragment.HeaderInfo<?> headerInfo;
    /**
     * Set by fillFromMessage from the loaded message; bccAddresses is not assigned in this class,
     * and setupNewFields treats null as no bcc.
     */
    protected ru.pelraro.utils.address.ParsedAddress[] toAddresses;
    protected ru.pelraro.utils.address.ParsedAddress[] ccAddresses;
    protected ru.pelraro.utils.address.ParsedAddress[] bccAddresses;
    /**
     * Baseline for isEmptyDraft; onViewStateRestored may set it from saved text, but the next
     * fillFromMessage replaces it with the message's value.
     */
    protected String subject;
    protected String body;
    /**
     * Null on first creation; setupViews then pushes the message into the views, otherwise the
     * views keep their restored text.
     */
    private Bundle savedState;
    private NewMailHeaderView headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected @Nullable String resolveLogin() {
        // The account comes from the header info when its name is set; TextUtils.isEmpty covers
        // both null and "", and any missing piece falls back to the parent's login.
        Bundle args = getArguments();
        if (args != null) {
            NewMailParameters params = (NewMailParameters) args.getSerializable("extra_new_mail_params");
            if (params != null) {
                MailViewFragment.HeaderInfo headerInfo = params.getHeaderInfo();
                if (headerInfo != null && !TextUtils.isEmpty(headerInfo.getAccountName())) {
                    return headerInfo.getAccountName();
                }
            }
        }
        return super.resolveLogin();
    }

    /**
     * Read in onPrepareOptionsMenu, which runs again after every load because onMessageLoaded
     * invalidates the menu.
     */
    protected abstract boolean isSendAllowed();


    @Override
    public View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for setupViews, which runs later when the asynchronous load completes.
        savedState = savedInstanceState;
        View view = super.createWebView(inflater, container, savedInstanceState);
        retryBlock = view.findViewById(R.id.retry_block);
        unableToLoadMessage = view.findViewById(R.id.unable_to_load_message);
        retryView = view.findViewById(R.id.retry);
        // The error views start hidden and are shown only by a failed load.
        unableToLoadMessage.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        retryView.setOnClickListener(retryClickListener);
        // The load starts only after the retry views are found, because onMessageLoaded writes to
        // them on both outcomes.
        readArguments(savedInstanceState);
        return view;
    }

    @Override
    protected void bindHeaderView(NewMailHeaderView headerView) {
        super.bindHeaderView(headerView);
        // The setup methods change this header view, so it has to be bound before a load
        // completes.
        this.headerView = headerView;
        headerView.setHeaderListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onViewStateRestored.
        outState.putString("body", bodyEdit.getText().toString());
        outState.putString("subject", subjectEdit.getText().toString());
        super.onSaveInstanceState(outState);
    }

    public MailViewFragment.HeaderInfo<?> getHeaderInfo() {
        return headerInfo;
    }

    protected void readArguments(Bundle state) {
        final Bundle arguments = getArguments();
        // Unlike resolveLogin, this assumes the arguments and parameters are present.
        final NewMailParameters params = (NewMailParameters) arguments.getSerializable("extra_new_mail_params");
        contentTypes = parseContentTypes(arguments.getStringArray("extra_content_type_params"));
        headerInfo = params.getHeaderInfo();
        loadMessage(contentTypes);
    }

    /**
     * valueOf throws IllegalArgumentException for a name with no matching constant; an empty array
     * yields an empty result.
     */
    private static SelectMailContent.ContentType[] parseContentTypes(String[] types) {
        final SelectMailContent.ContentType[] contentTypes = new SelectMailContent.ContentType[types.length];
        for (int i = 0; i < contentTypes.length; i++) {
            contentTypes[i] = SelectMailContent.ContentType.valueOf(types[i]);
        }
        return contentTypes;
    }

    /**
     * Stores name() of each constant, the exact form valueOf in parseContentTypes expects.
     */
    private static String[] contentTypesToStrings(SelectMailContent.ContentType[] types) {
        final String[] contentTypes = new String[types.length];
        for (int i = 0; i < contentTypes.length; i++) {
            contentTypes[i] = types[i].name();
        }
        return contentTypes;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The default argument keeps the current value when the key is missing from the
            // bundle.
            subject = savedInstanceState.getString("subject", subject);
            body = savedInstanceState.getString("body", body);
        }
    }

    protected void fillFromMessage() {
        // The addresses are read first; both helpers read the loaded content and the activity
        // intent, then initComposeState picks the header layout.
        toAddresses = getToAddresses();
        ccAddresses = getCcAddresses();
        subject = mailMessageContent.getSubject();
        body = mailMessageContent.getBodyPlain();
        initComposeState();
    }

    protected void initComposeState() {
        // The choice depends only on the send type; see isReplyMode.
        if (isReplyMode()) {
            setupReplyFields();
        } else {
            setupNewFields();
        }
    }

    /**
     * Whether the mail answers the loaded message (reply, reply-all or smart reply).
     */
    protected boolean isReplyMode() {
        SendMessageType type = getSendMessageType();
        return type == SendMessageType.REPLY || type == SendMessageType.REPLY_ALL || type == SendMessageType.SMART_REPLY;
    }

    /**
     * Smart reply suggestions belong to replies only.
     */
    protected boolean isSmartReplyAllowed() {
        return isReplyMode();
    }

    /**
     * Whether the fields come filled from outside (a forwarded message, shared content) rather than
     * typed by the user.
     */
    protected boolean isPrefilled() {
        return false;
    }

    /**
     * A reply keeps cc and bcc folded into the combined header field.
     */
    protected void setupReplyFields() {
        headerView.setCcBccVisible(false);
    }

    /**
     * Other mails open the separate cc and bcc fields when there is a bcc to show, since the folded
     * field does not tell bcc from cc.
     */
    protected void setupNewFields() {
        // Example: bcc null or length 0 gives false, leaving the folded field; one bcc entry gives
        // true.
        headerView.setCcBccVisible(bccAddresses != null && bccAddresses.length > 0);
    }

    /**
     * The body text the mail starts with: the formatted body and the signature, as isEmptyDraft
     * expects it.
     */
    protected String buildBodyText() {
        // Example: body "Hi" and signature "Bye" give "HiBye" when formatBody leaves the body
        // unchanged.
        return appendSignature(formatBody(body));
    }

    private ru.pelraro.utils.address.ParsedAddress[] getToAddresses() {
        // The "reply_all" extra defaults to false, and the host activity must be a
        // FilledMailActivity for the cast to succeed.
        Intent intent = getActivity().getIntent();
        boolean replyAll = intent.getBooleanExtra("reply_all", false);
        boolean completeMessageLoadingRequired = ((FilledMailActivity) getActivity()).isCompleteMessageLoadingRequired();
        // Only for reply-all to a message this account sent, with no complete load required, is
        // "to" picked by pickRecipient; example: login a@x and to [b@x, a@x] gives [a@x].
        // Otherwise the raw to text is parsed.
        return replyAll && isSentFromAccount() && !completeMessageLoadingRequired ? pickRecipient(ru.pelraro.utils.address.AddressParser.parse(mailMessageContent.getFromFull()),
                ru.pelraro.utils.address.AddressParser.parse(mailMessageContent.getTo()),
                ru.pelraro.utils.address.AddressParser.parse(mailMessageContent.getCC()),
                getCurrentLogin())
                : ru.pelraro.utils.address.AddressParser.parse(getToText());
    }

    /**
     * Uses the same condition as getToAddresses; in that case the first entry matching the login
     * is removed from both to and cc, and the rest are merged with to first.
     */
    private ru.pelraro.utils.address.ParsedAddress[] getCcAddresses() {
        ru.pelraro.utils.address.ParsedAddress[] result;
        Intent intent = getActivity().getIntent();
        boolean replyAll = intent.getBooleanExtra("reply_all", false);
        boolean completeMessageLoadingRequired = ((FilledMailActivity) getActivity()).isCompleteMessageLoadingRequired();
        if (replyAll && isSentFromAccount() && !completeMessageLoadingRequired) {
            ru.pelraro.utils.address.ParsedAddress[] javaMailAddressTo = ru.pelraro.utils.address.AddressParser.parse(mailMessageContent.getTo());
            ru.pelraro.utils.address.ParsedAddress[] javaMailAddressCc = ru.pelraro.utils.address.AddressParser.parse(mailMessageContent.getCC());
            String ownEmail = getCurrentLogin();
            javaMailAddressCc = removeAddress(javaMailAddressCc, ownEmail);
            javaMailAddressTo = removeAddress(javaMailAddressTo, ownEmail);
            // Example: login a@x, to [a@x, b@x], cc [b@x, c@x] gives to [b@x] and cc [b@x, c@x],
            // merged into [b@x, c@x].
            result = mergeAddresses(javaMailAddressTo, javaMailAddressCc);
        } else {
            result = ru.pelraro.utils.address.AddressParser.parse(getCcText());
        }
        return result;
    }

    private boolean isSentFromAccount() {
        String ownEmail = getCurrentLogin();
        // A substring test on the raw sender text, so "Name <a@x>" counts as sent from login a@x.
        return mailMessageContent.getFrom().contains(ownEmail);
    }


    /**
     * Runs on each successful load and fills every recipient view, the subject and the body only
     * on first creation.
     */
    protected void setupViews() {
        fillFromMessage();
        // After a restore the views keep their saved content. The fields above are still
        // refreshed, so isEmptyDraft compares against the loaded message.
        if (savedState == null) {
            addRecipients(toAddresses, toView);
            addRecipients(ccAddresses, copyView);
            addRecipients(bccAddresses, blindCopyView);
            // The combined field gets cc followed by bcc, the same order onRecipientsFocusChanged
            // uses when it rebuilds it.
            addRecipients(AddressArrays.concat(ccAddresses, bccAddresses), copyBlindCopyView);
            setSubjectText(subject);
            setBodyText(body);
            focusInput();
        }
    }

    @Override
    public void onRecipientsFocusChanged(boolean focused) {
        // When focus leaves the recipient fields, the combined cc/bcc field is cleared and rebuilt
        // from the separate views, so entries are not added twice.
        if (!focused && copyView != null && blindCopyView != null) {
            copyBlindCopyView.clearAll();
            ArrayList<ru.pelraro.utils.address.ParsedAddress> ccBccArray = new ArrayList<>();
            ccBccArray.addAll(copyView.getRecipients());
            ccBccArray.addAll(blindCopyView.getRecipients());
            // Sized to the list so toArray fills this array instead of allocating a new one.
            ru.pelraro.utils.address.ParsedAddress[] ccBccFull = new ru.pelraro.utils.address.ParsedAddress[ccBccArray.size()];
            addRecipients(ccBccArray.toArray(ccBccFull), copyBlindCopyView);
        }
    }

    private void dismissLoadingDialog() {
        // Looks up the tag showLoadingDialog uses; the state-loss dismiss lets it run when the
        // result arrives after state was saved.
        final LoadingProgressDialog dialog = (LoadingProgressDialog) getFragmentManager().findFragmentByTag("loading_progress_dialog");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Collects attachments of ATTACHMENT disposition plus cloud entries, hands them to the editor,
     * then sets money and refreshes the attachment list.
     */
    protected void fillAttachments() {
        List<MailAttacheEntry> attaches = getAttachments(Attach.Disposition.ATTACHMENT);
        if (hasCloudAttachments()) {
            attaches.addAll(getCloudAttachments());
        }
        getAttachmentsEditor().addAttachments(attaches);
        addAttachMoney(mailMessageContent.getAttachMoney());
        refreshAttachments();
    }

    private void addAttachMoney(Collection<AttachMoney> attaches) {
        // Money already held by the editor is kept, so a second call does not replace it.
        if (!getAttachmentsEditor().hasMoney()) {
            getAttachmentsEditor().setMoney(attaches);
        }
    }

    protected boolean hasCloudAttachments() {
        return !mailMessageContent.getAttachmentsCloudStock().isEmpty();
    }

    @NonNull
    protected List<MailAttacheEntry> getAttachments(Attach.Disposition disposition) {
        // Each entry wraps the source attachment and carries its part and file ids; the list is
        // new and empty when the message has no such attachments.
        MailAttacheEntry mailAttacheEntry;
        List<MailAttacheEntry> attaches = new ArrayList<MailAttacheEntry>();
        Collection<Attach> attachList = mailMessageContent.getAttachList(disposition);
        for (Attach oldAttach : attachList) {
            mailAttacheEntry = new MailAttacheEntryVirtual(oldAttach);
            mailAttacheEntry.setPartId(oldAttach.getPartId());
            mailAttacheEntry.setFileId(oldAttach.getFileId());
            attaches.add(mailAttacheEntry);
        }
        return attaches;
    }

    @NonNull
    protected List<MailAttacheEntry> getCloudAttachments() {
        MailAttacheEntry mailAttacheEntry;
        List<MailAttacheEntry> attaches = new ArrayList<MailAttacheEntry>();
        List<AttachCloudStock> cloudAttaches = mailMessageContent.getAttachmentsCloudStock();
        for (AttachCloudStock oldAttach : cloudAttaches) {
            // Cloud entries are marked CLOUD and get no part or file ids, unlike those from
            // getAttachments.
            mailAttacheEntry = new MailAttacheEntryVirtual(oldAttach);
            mailAttacheEntry.setUploadType(UploadType.CLOUD);
            attaches.add(mailAttacheEntry);
        }
        return attaches;
    }


    void showLoadingDialog() {
        // The target fragment and CANCEL_LOADING code route the dialog's result to
        // onActivityResult, where RESULT_OK finishes the activity.
        final LoadingProgressDialog dialog = new CancelableLoadingProgressDialog();
        dialog.setTargetFragment(this, RequestCode.CANCEL_LOADING.id());
        getFragmentManager().beginTransaction().add(dialog, "loading_progress_dialog").commitAllowingStateLoss();
    }

    private void loadMessage(SelectMailContent.ContentType... contentType) {
        // The event holds the header info and content types; the fragment gets the result through
        // onComplete.
        executeAccessEvent(new MessageLoadEvent(this, headerInfo, contentType));
    }

    /**
     * Serializable, so it carries its own copies of the request inputs and reaches the fragment
     * through the access-event base class.
     */
    private static class MessageLoadEvent extends FragmentAccessEvent<AbstractNewMailFragment> {
        private static final long serialVersionUID = 1090290304854364475L;

        private final MailViewFragment.HeaderInfo mHeaderInfo;
        private final SelectMailContent.ContentType[] mTypes;

        protected MessageLoadEvent(AbstractNewMailFragment fragment, MailViewFragment.HeaderInfo headerInfo, SelectMailContent.ContentType... types) {
            super(fragment);
            mHeaderInfo = headerInfo;
            mTypes = types;
        }

        @Override
        public void access(AccessCallBackHolder callback) throws AccessibilityException {
            // The request goes first; if it throws, the loading dialog is never shown.
            getDataManagerOrThrow().getMailMessage(callback, mHeaderInfo, this, RequestInitiator.MANUAL, mTypes);
            getFragmentOrThrow().showLoadingDialog();
        }

        @Override
        public void onComplete(@NonNull AbstractNewMailFragment fragment, Command command) {
            // The dialog is dismissed before the result is handled, so it closes on success and on
            // failure alike.
            fragment.dismissLoadingDialog();
            fragment.onMessageLoaded((GetMailMessageCommand) command);
        }
    }

    void onMessageLoaded(GetMailMessageCommand command) {
        if (command.statusOK()) {
            bodyEdit.setVisibility(View.VISIBLE);
            retryBlock.setVisibility(View.GONE);
            unableToLoadMessage.setVisibility(View.GONE);
            retryView.setVisibility(View.GONE);
            // Stored before markAsReadIfNew and setupViews, both of which read it.
            mailMessageContent = (MailMessageContent) ((CommandStatus.OK) command.getResult()).getData();
            markAsReadIfNew();
            setupViews();
            onBodyLoaded();
        } else {
            // Clears the content, so isEmptyDraft reports an empty draft while the error is shown.
            onLoadingFailed(this);
            bodyEdit.setVisibility(View.GONE);
            retryBlock.setVisibility(View.VISIBLE);
            unableToLoadMessage.setVisibility(View.VISIBLE);
            // For a NO_MSG result the retry button stays hidden and only the error text shows.
            if (!(command.getResult() instanceof MailCommandStatus.NO_MSG)) {
                retryView.setVisibility(View.VISIBLE);
            }
        }
        // Re-runs onPrepareOptionsMenu so the send item follows the new load state.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Called once the loaded message has filled the views.
     */
    protected void onBodyLoaded() {
    }

    /**
     * A failed load leaves no message to write from: sending stays off (isSendAllowed) until a
     * retry loads it.
     */
    protected void onLoadingFailed(AbstractNewMailFragment fragment) {
        fragment.mailMessageContent = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu toolbarMenu) {
        super.onPrepareOptionsMenu(toolbarMenu);

        // Enabled state comes from the subclass; see isSendAllowed.
        toolbarMenu.findItem(R.id.toolbar_action_send).setEnabled(isSendAllowed());
    }

    private void markAsReadIfNew() {
        // Only a message the header marks as new gets UNREAD_UNSET; others cause no request.
        if (headerInfo.isNew()) {
            executeAccessEvent(new MailViewFragment.MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
        }
    }

    protected void focusInput() {
        // Subclasses can move the initial focus elsewhere.
        toView.requestFocus();
    }

    /**
     * The raw to text serves both to fill recipients outside reply-all and as the baseline in
     * isEmptyDraft.
     */
    protected String getToText() {
        return mailMessageContent.getTo();
    }

    protected String getCcText() {
        return mailMessageContent.getCC();
    }

    protected void setSubjectText(String subject) {
        subjectEdit.setText(subject);
    }

    protected void setBodyText(String text) {
        // The signature is always appended here, and isEmptyDraft expects it in the baseline.
        bodyEdit.setText(appendSignature(text), TextView.BufferType.SPANNABLE);
    }

    /**
     * Text and signature are joined with nothing between them. isEmptyDraft builds the same
     * string, so a change here must keep both in step.
     */
    protected String appendSignature(String text) {
        // Example: text "Hi" and signature "Bye" give "HiBye".
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.append(getSignature());
        return ssb.toString();
    }

    /**
     * Returns the subject unchanged; subclasses can override this so isEmptyDraft compares
     * against their formatted text.
     */
    protected String formatSubject(String subject) {
        return subject;
    }

    /**
     * Identity here; buildBodyText and isEmptyDraft both apply it before appending the signature.
     */
    protected String formatBody(String body) {
        return body;
    }

    public MailMessageContent getMailMessageContent() {
        return mailMessageContent;
    }

    // True when nothing was changed compared to the loaded message
    @Override
    public boolean isEmptyDraft() {
        // Because && binds tighter than ||, null content alone returns true; otherwise to, cc,
        // subject, body and attachments must all match the baseline.
        return mailMessageContent == null
                || areSameAddresses(toView.getRecipientsText(), getToText())
                && areSameAddresses(copyView.getRecipientsText(), getCcText())
                && subjectEdit.getText().toString().equals(formatSubject(subject))
                && bodyEdit.getText().toString().equals(appendSignature(formatBody(body)))
                && !getAttachmentsEditor().isModified();
    }

    /**
     * Unmodified makes the attachments held now the state changes are measured from, so
     * isEmptyDraft does not count them.
     */
    protected void setModified(boolean modified) {
        // Only false has an effect; true leaves the attachment state as it is.
        if (!modified) {
            restoreAttachmentsState(getAttachmentsEditor().getState());
        }
    }

    /**
     * Compares emails in order and ignores display names: "A <a@x>, b@x" matches "a@x, b@x", but
     * "b@x, a@x" does not.
     */
    private boolean areSameAddresses(String left, String right) {
        ru.pelraro.utils.address.ParsedAddress[] rightAddresses = ru.pelraro.utils.address.AddressParser.parse(right);
        ru.pelraro.utils.address.ParsedAddress[] leftAddresses = ru.pelraro.utils.address.AddressParser.parse(left);
        if(rightAddresses.length != leftAddresses.length) {
            return false;
        }
        for (int i = 0, s = rightAddresses.length; i < s; i++) {
            if(!rightAddresses[i].getEmail().equals(leftAddresses[i].getEmail())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arrays.asList is fixed-size, so it is copied into an ArrayList before removal.
     */
    private static ru.pelraro.utils.address.ParsedAddress[] removeAddress(ru.pelraro.utils.address.ParsedAddress[] addresses, String address) {
        List<ru.pelraro.utils.address.ParsedAddress> addressList = new ArrayList<ru.pelraro.utils.address.ParsedAddress>(Arrays.asList(addresses));
        for (ru.pelraro.utils.address.ParsedAddress parsedAddress : addressList) {
            if (parsedAddress.getEmail().equals(address)) {
                addressList.remove(parsedAddress);
                // Leaving right after the removal avoids advancing the iterator over a modified
                // list, which would throw ConcurrentModificationException; only the first match is
                // removed.
                break;
            }
        }
        return addressList.toArray(new ru.pelraro.utils.address.ParsedAddress[addressList.size()]);
    }

    // Takes the own address from "to", then "cc", then the sender field
    private static ru.pelraro.utils.address.ParsedAddress[] pickRecipient(ru.pelraro.utils.address.ParsedAddress[] origin, ru.pelraro.utils.address.ParsedAddress[] to, ru.pelraro.utils.address.ParsedAddress[] cc, String self) {
        // Example: login a@x, to [b@x], cc [a@x] gives the cc entry, so the result is [a@x].
        ru.pelraro.utils.address.ParsedAddress res;
        if (containsAddress(to, self)) {
            res = to[indexOfAddress(to, self)];
        } else {
            if (containsAddress(cc, self)) {
                res = cc[indexOfAddress(cc, self)];
            } else {
                res = origin[indexOfAddress(origin, self)];
            }
        }
        return new ru.pelraro.utils.address.ParsedAddress[] {res};
    }

    /**
     * Exact, case-sensitive match on the email part; returns the first match or -1.
     */
    private static int indexOfAddress(ru.pelraro.utils.address.ParsedAddress[] set, String address) {
        for (int i = 0; i < set.length; i++) {
            if (set[i].getEmail().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only dest is checked, so a src email equal to one in dest is skipped, while repeats inside
     * src are both added.
     */
    private static ru.pelraro.utils.address.ParsedAddress[] mergeAddresses(ru.pelraro.utils.address.ParsedAddress[] dest, ru.pelraro.utils.address.ParsedAddress[] src) {
        List<ru.pelraro.utils.address.ParsedAddress> addressList = new ArrayList<ru.pelraro.utils.address.ParsedAddress>(Arrays.asList(dest));
        for (ru.pelraro.utils.address.ParsedAddress parsedAddress : src) {
            if (!containsAddress(dest, parsedAddress.getEmail())) {
                addressList.add(parsedAddress);
            }
        }
        return addressList.toArray(new ru.pelraro.utils.address.ParsedAddress[addressList.size()]);
    }

    private static boolean containsAddress(ru.pelraro.utils.address.ParsedAddress[] destArray, String address) {
        return indexOfAddress(destArray, address) != -1;
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent intent) {
        // Confirming the cancel dialog closes the whole screen; the parent still receives every
        // result.
        if (requestCode == RequestCode.CANCEL_LOADING && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
