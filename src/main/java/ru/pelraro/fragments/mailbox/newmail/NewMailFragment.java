package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.my.mail.R;
import com.bridelio.android.view.web.MailMessageContainer;

import github.ankushsachdeva.emojicon.EmojiEditText;
import github.ankushsachdeva.emojicon.TabType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.BaseToolbarActivity;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.ctrl.dialogs.AttachScaleDialog;
import ru.pelraro.ctrl.dialogs.ConfirmDialog;
import ru.pelraro.ctrl.dialogs.LoadingProgressDialog;
import ru.pelraro.ctrl.dialogs.ScaleProgressDialog;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.ContactPermissionPlates;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.AccountsAdapter;
import ru.pelraro.fragments.adapter.AdapterItem;
import ru.pelraro.fragments.adapter.AddressbookPermissionAdapter;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.adapter.AttachmentsItemDecoration;
import ru.pelraro.fragments.adapter.MoneyCardAdapter;
import ru.pelraro.fragments.mailbox.AttachmentsItemAnimator;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.mailbox.newmail.filepicker.AnimatedViewSwitcher;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FilePickerFragment;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.AvatarSourceListener;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.addressbook.AddressBookAdapter;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DetachableCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MessageContentEntityImpl;
import ru.pelraro.mailbox.content.MoneyToViewModelConverter;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.UploadType;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.registration.validator.UserDataValidator.OkResult;
import ru.pelraro.registration.validator.UserDataValidator.Result;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.attach.AttachmentEntriesFactory;
import ru.pelraro.share.attach.IntentAttachmentsReader;
import ru.pelraro.ui.ActivityResultListener;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.CancelMoneyTransactionDialog;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.DateTimePickerDialog;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;
import ru.pelraro.uikit.view.ErrorTextView;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityUtils;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.ParsedAddress;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * The fragment is its own letter-change listener for every recipient field, the avatar-source
 * callback for the camera flow, the target for activity and dialog results, and the callback of
 * the schedule date-time picker.
 */
@LogConfig(logLevel = Level.D, logTag = "NewMailFragment")
public class NewMailFragment extends AbstractWebViewHandlerFragment implements SnackbarHost,
        CompoundLetterView.OnLetterChangedListener, AvatarSourceListener, ActivityResultListener, DateTimePickerDialog
                .DateTimeCallback {

    /**
     * Used by replaceSignature to log each signature swap.
     */
    private static final Log LOG = Log.getLog(NewMailFragment.class);
    private boolean firstLaunch = true;

    private ImageButton toggleButton;
    private AnimatedViewSwitcher emojiSwitcher;
    /**
     * Created with the fragment instance rather than with its view, so it lives across view
     * recreation; setupEmojiPanel registers listeners and views on it, and onDestroyView clears
     * two of those listeners again.
     */
    private final github.ankushsachdeva.emojicon.e emojiPopup = new github.ankushsachdeva.emojicon.e();
    /**
     * Recreated on every resume after initialization and handed to each new address book adapter
     * in createAddressBookAdapter.
     */
    private ShowCounter showCounter;
    private LinearLayout scheduleLayout;
    private TextView scheduleTimeLabel;
    private View scheduleButton;
    /**
     * Preselected time computed by showScheduleDialog, in epoch milliseconds; onDateTimeConfirmed
     * passes it to trackSchedule as the third value, so the reported delay is "default" when the
     * user kept the preselected minute.
     */
    private long scheduleTime;

    /**
     * Depends on the login set in onCreate or by account selection, so the result changes when the
     * account changes.
     */
    protected String getSignature() {
        return buildSignature(getActivity(), getCurrentLogin());
    }

    /**
     * Three cases pick the raw text: an empty login uses the default signature, a login with no
     * stored signature uses "", and otherwise the stored one. For example, a stored "Best" returns
     * "\n\n--\nBest", while a stored "   " returns "" so that no separator is left in the body.
     */
    public static String buildSignature(Context context, String login) {
        String rawSignature;
        if (TextUtils.isEmpty(login)) {
            rawSignature = BaseSettingsActivity.getDefaultSignature(context);
        } else if (BaseSettingsActivity.getSignature(context, login) == null) {
            rawSignature = "";
        } else {
            rawSignature = BaseSettingsActivity.getSignature(context, login);
        }
        if (TextUtils.isEmpty(rawSignature.trim())) {
            return "";
        }
        // The initial body is exactly this string, which isEmptyDraft compares against and
        // replaceTrailingSignature looks for at the end of the body.
        return "\n\n--\n" + rawSignature;
    }

    /**
     * The user's text followed by the default signature, as a message written outside a chosen
     * account starts.
     */
    public static String buildBodyText(Context context, String body) {
        // A null body counts as empty, and the null login makes buildSignature fall back to the
        // default signature.
        return (body == null ? "" : body) + buildSignature(context, null);
    }

    /**
     * A regular expression matching the current signature literally, to strip it from a body.
     */
    protected String getSignaturePattern() {
        // Pattern.quote makes regex metacharacters inside the signature, such as "." or "(", match
        // literally.
        return Pattern.quote(getSignature());
    }

    /**
     * Signature text currently expected at the end of the body; set when the body is first filled,
     * swapped by applySignatureChange on account change, and set to null once the body no longer
     * ends with it, after which account switches leave the body untouched.
     */
    private String signature;
    /**
     * Holds one adapter per recipient field; setupAddressBookAdapter replaces the entry of a
     * field, handleAddressResult teaches every adapter a picked address, and onDestroyView clears
     * the list.
     */
    private List<AddressBookAdapter> addressBookAdapters = new ArrayList<>();
    /**
     * Cached result of isScheduleSupported, recomputed by refreshScheduleState; while false,
     * isScheduled reports false even if sendDate is set.
     */
    private boolean scheduleSupported;
    @Nullable
    private Date sendDate;
    private SnackbarUpdater snackbarUpdater;
    private MailMessageContainer messageContainer;

    protected CommonDataManager dataManager;
    private String login;

    /**
     * Set only at the end of createWebView, so onResume and onDestroyView skip view work when the
     * views were never built.
     */
    private boolean initialized = false;
    /**
     * True from queuing a message until SendMessageEvent.onComplete; onSendClicked ignores taps
     * while it is set, so one tap cannot queue the message twice.
     */
    private boolean sending = false;

    protected EditText subjectEdit;
    protected EmojiEditText bodyEdit;

    protected CompoundLetterView toView;
    protected CompoundLetterView copyView;
    protected CompoundLetterView blindCopyView;
    /**
     * Combined copy field; it is set up with its add button hidden and is saved and restored
     * separately from the other three fields.
     */
    protected CompoundLetterView copyBlindCopyView;

    /**
     * File path reported by the camera flow through setPhotoFilePath; kept across recreation and
     * attached after the PIN check that follows a TAKE_PHOTO result.
     */
    private String newPhotoFilePath;
    /**
     * Replaced wholesale by restoreAttachmentsState; each instance gets attachmentsListener so
     * edits keep refreshing the gallery.
     */
    private AttachmentsEditor attachmentsEditor;
    private MoneyCardAdapter attachmentsAdapter;
    private RecyclerView attachmentsGallery;
    private ErrorTextView attachCountLabel;
    private AccountsAdapter accountsAdapter;
    protected DialogBuilderFactory tooManyAttachesDialog;
    /**
     * Non-null while an attachment scale calculation is running, which makes calculateScales
     * return early; onActivityCreated finds it again by tag after recreation.
     */
    private ScaleProgressDialog scaleProgressDialog;
    /**
     * Kept as a single instance so onDestroyView can remove the same watcher it added.
     */
    private TextWatcher bodyScrollWatcher = new BodyScrollWatcher();

    /**
     * The chosen contact returns through onActivityResult, where the request code decides which
     * recipient field receives it.
     */
    private void openAddressBook(RequestCode requestCode) {
        Intent intent = new Intent(getActivity(), AddressBookActivity.class);
        startActivityForRequest(intent, requestCode);
    }

    /**
     * The four add listeners differ only in the request code, which later routes the picked
     * address to the right field in handleAddressResult.
     */
    CompoundLetterView.OnAddClickListener toAddListener = new CompoundLetterView.OnAddClickListener() {
        @Override
        public void onAddClick() {
            openAddressBook(RequestCode.SELECT_ADDRESS_FOR_TO_FIELD);

        }
    };

    CompoundLetterView.OnAddClickListener copyAddListener = new CompoundLetterView.OnAddClickListener() {
        @Override
        public void onAddClick() {
            openAddressBook(RequestCode.SELECT_ADDRESS_FOR_CC_FIELD);
        }
    };
    CompoundLetterView.OnAddClickListener blindCopyAddListener = new CompoundLetterView.OnAddClickListener() {
        @Override
        public void onAddClick() {
            openAddressBook(RequestCode.SELECT_ADDRESS_FOR_BCC_FIELD);
        }
    };
    CompoundLetterView.OnAddClickListener copyBlindCopyAddListener = new CompoundLetterView.OnAddClickListener() {
        @Override
        public void onAddClick() {
            openAddressBook(RequestCode.SELECT_ADDRESS_FOR_CC_BCC_FIELD);
        }
    };

    /**
     * Positions index the adapter items, which updateAttachments orders as file attachments first
     * and money after them. Removing a file goes through the editor, whose change listener
     * refreshes the gallery; removing money goes through handleMoneyCancel, which may ask for
     * confirmation first.
     */
    MoneyCardAdapter.MoneyCardListener attachmentRemoveListener = new MoneyCardAdapter.MoneyCardListener() {
        @Override
        @Analytics
        public void onRemoveClick(int pos) {
            AdapterItem item = attachmentsAdapter.getItemAt(pos);
            if (item instanceof MailAttacheEntry) {
                attachmentsEditor.removeAttachment((MailAttacheEntry) item);
            } else if (item instanceof MailAttacheMoney) {
                MailAttacheMoney money = (MailAttacheMoney) item;
                handleMoneyCancel(money);
            }
            // Detached fragments get an AnalyticsExempt placeholder instead of the activity, and
            // the instanceof check below then skips sending; the same pattern guards every
            // analytics call that uses isAdded in this class.
            ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("Action", String.valueOf("RemoveAttach"));
            if (!(from instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(from).sendEvent("EditMessage_Action", map);
            }
        }
    };

    /**
     * Every change inside the attachments editor is funneled through updateAttachments.
     */
    private final AttachmentsEditor.ChangeListener
            attachmentsListener = new AttachmentsEditor.ChangeListener() {
        @Override
        public void onAttachmentsChanged() {
            updateAttachments();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The data manager must exist before setLogin and isScheduleSupported, which both read
        // through it.
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getActivity());
        // A login saved in the Bundle wins over the profile login, so an account picked in the
        // spinner survives recreation.
        if (savedInstanceState != null) {
            setLogin(savedInstanceState.getString("current_login"));
        } else {
            setLogin(resolveLogin());
        }
        setHasOptionsMenu(true);
        requestContactsSync();
        // Computed before any view exists; getAttachedMoney returns an empty list while
        // attachmentsEditor is still null, so at this point only the feature flag decides.
        scheduleSupported = isScheduleSupported();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-finds the scale progress dialog by the tag used in showScaleProgress, so
        // isScaleDialogShown and dismissScaleProgress keep working after the activity is
        // recreated.
        scaleProgressDialog = (ScaleProgressDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag("scale_progress_dialog");
    }

    private void handleMoneyCancel(MailAttacheMoney money) {
        // Expired money is removed at once without asking; otherwise a confirmation dialog returns
        // CANCEL_TRANSACTION to onActivityResult, which then removes it.
        if (money.isExpired()) {
            cancelMoneyTransaction();
            return;
        }

        ConfirmDialog dialog = CancelMoneyTransactionDialog.newInstance(money.getId(), getSendMessageType().toString());
        dialog.setTarget(this, RequestCode.CANCEL_TRANSACTION);

        // commitAllowingStateLoss keeps the transaction from throwing if the activity state has
        // already been saved.
        getFragmentManager().beginTransaction()
                .add(dialog, "transaction_cancel_dlg")
                .commitAllowingStateLoss();
    }

    @Override
    public boolean showSnackbar(SnackbarMessage model) {
        // Relies on snackbarUpdater, which createWebView creates, and always reports the message
        // as shown.
        snackbarUpdater.show(model);
        return true;
    }

    public MailMessageContainer getMessageContainer() {
        return messageContainer;
    }

    /**
     * The listener is the send event itself, so the queue result reaches
     * SendMessageEvent.onComplete.
     */
    protected void enqueueMessage(SendMessagePersistParamsImpl sendParams, CommandCompleteListener listener) {
        dataManager.addMessageToQueueForSending(sendParams, listener);
    }


    @LogConfig(logLevel = Level.D, logTag = "SendMessageEvent")
    static class SendMessageEvent extends FragmentAccessEvent<NewMailFragment> {
        private static final long serialVersionUID = 3099879979562998522L;
        private static final transient Log LOG = Log.getLog(SendMessageEvent.class);

        protected SendMessageEvent(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder hodler) throws AccessibilityException {
            // Order matters: permission checks first, so a missing storage permission stops the
            // flow before validation; then validation, a second round of builder checks, filling
            // and queuing the params, and finally marking the fragment as sending.
            NewMailFragment fragment = getFragmentOrThrow();
            CommonDataManager manager = getDataManagerOrThrow();
            // The storage permission is demanded only when at least one attachment is a local
            // file, per createActionBuilder.
            createActionBuilder(fragment, manager).performChecks();

            // The first error in list order wins, so the order of the validation list decides
            // which single message the user sees.
            Result firstError = findFirstError(validateInput(fragment));

            if (firstError == null) {
                new ActionBuilderImpl<>(fragment.getActivity(), manager).performChecks();
                SendMessagePersistParamsImpl sendParams = SendMessagePersistParamsImpl.createInstance();
                fragment.fillSendParams(sendParams);
                sendParams.setSendMessageReason(getSendMessageReason());
                fragment.enqueueMessage(sendParams, this);
                fragment.setSending(true);
            } else {
                // On a validation error nothing is queued; the error is shown, any progress dialog
                // is dismissed and the event completes so it can be run again.
                onValidateInputFailed(fragment, firstError);
                fragment.dismissProgressDialog();
                onEventComplete();
            }
        }

        @Override
        public void onPermissionDenied(AccessCallBack target, List<Permission> permissions) {
            super.onPermissionDenied(target, permissions);
            Fragment fragment = getFragment();
            // A snackbar is shown only when the fragment is still attached and the storage
            // permission can no longer be requested; the permission description is a format string
            // that receives the app label.
            if (fragment != null && fragment.isAdded()) {
                if (Permission.WRITE_EXTERNAL_STORAGE.cannotBeRequested(fragment.getActivity())) {
                    String appName = fragment.getString(R.string.app_label_mail);
                    String message = String.format(fragment.getString(Permission.WRITE_EXTERNAL_STORAGE.getDescription()), appName);
                    SnackbarFactory.from(fragment.getContext().getApplicationContext())
                            .newMessage()
                            .withText(message)
                            .asError()
                            .show();
                }
            }
        }

        private ActionBuilderImpl createActionBuilder(NewMailFragment fragment, CommonDataManager dataManager) throws AccessibilityException {
            // Starts with no checks and adds the storage permission only for local file
            // attachments, so messages with none skip that permission request.
            ActionBuilderImpl builder = new ActionBuilderImpl<>(fragment.getActivity(), dataManager);
            if (hasLocalAttaches(fragment)) {
                builder.withPermissionCheck(Permission.WRITE_EXTERNAL_STORAGE);
            }
            return builder;
        }

        private boolean hasLocalAttaches(NewMailFragment fragment) {
            // Reads the fragment's private editor directly, which the nested class may do; the
            // first local file found ends the scan.
            for (MailAttacheEntry entry : fragment.attachmentsEditor.getAttachments()) {
                if (entry instanceof MailAttacheEntryLocalFile) {
                    return true;
                }
            }
            return false;
        }

        protected void onValidateInputFailed(NewMailFragment fragment, Result firstError) {
            fragment.showValidationError(firstError);
        }

        protected List<Result> validateInput(NewMailFragment fragment) {
            return fragment.getSendValidationResults();
        }

        @Override
        public void onComplete(@NonNull NewMailFragment fragment, Command command) {
            // The sending flag is cleared first, so a failure lets the user try again.
            fragment.setSending(false);
            // Success needs both an OK status and at least one persisted item; the persisted
            // params are handed to the fragment, which closes the screen, and then to
            // SendMailService. Every other outcome shows the attachment-not-found error snackbar.
            if (DatabaseCommand.statusOK(command.getResult())
                    && ((AsyncDbHandler.CommonResponse) command.getResult()).getCount() > 0) {
                SendMessagePersistParamsImpl item = (SendMessagePersistParamsImpl) ((AsyncDbHandler.CommonResponse) command.getResult()).getItem();
                fragment.onMessageSent(item);
                SendMailService.startSend(fragment.getContext(), item);
            } else {
                String errorMessage = fragment.getString(R.string.error_attach_not_found);
                fragment.showErrorSnackbar(errorMessage);
            }
        }

        @Override
        public boolean onCancelled() {
            return true;
        }

        @Override
        public void onAttach(NewMailFragment target) {
            super.onAttach(target);
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        /**
         * Subclasses override this to mark drafts and scheduled messages.
         */
        protected SendMessageReason getSendMessageReason() {
            return SendMessageReason.NEW_MAIL;
        }

    }

    /**
     * Draft variant: it validates only address format and size, so a draft without recipients
     * passes, shows errors as a plain snackbar and queues with the DRAFT reason.
     */
    private static class DraftSendEvent extends SendMessageEvent {
        private static final long serialVersionUID = 289206609022394406L;


        protected DraftSendEvent(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        protected List<Result> validateInput(NewMailFragment fragment) {
            return fragment.getDraftValidationResults();
        }

        @Override
        protected void onValidateInputFailed(NewMailFragment fragment, Result firstError) {
            fragment.showErrorSnackbar(firstError.getErrorMessage(fragment.getActivity()));
        }

        @Override
        protected SendMessageReason getSendMessageReason() {
            return SendMessageReason.DRAFT;
        }
    }

    /**
     * Turns three epoch-millisecond times, selected, now and default, into a bucket string for
     * analytics; the array needs at least three non-null values, since each is unboxed.
     */
    public static class ScheduleCalculator {
        public String calculateDelay(Long[] times) {
            // Integer division by 60000 truncates each time to whole minutes, so selected and
            // default times within the same minute compare equal.
            long selectedTime = times[0] / 60000L;
            long nowTime = times[1] / 60000L;
            long defaultTime = times[2] / 60000L;
            String delay;
            // Equal minutes yield "default" before any hour difference is computed.
            if (selectedTime == defaultTime) {
                delay = "default";
            } else {
                // Example: 5 h 40 min ahead gives 340 / 60 = 5, so "5"; 26 h gives "24"; 47 h
                // gives 40; 150 h gives "100". Division truncates toward zero, so a time 30
                // minutes in the past gives 0 rather than "error".
                long hours = (selectedTime - nowTime) / 60L;
                if (hours < 0L) {
                    delay = "error";
                } else if (hours < 24L) {
                    delay = Long.toString(hours);
                } else if (hours < 30L) {
                    delay = "24";
                } else if (hours < 100L) {
                    // Hours from 30 to 99 are rounded down to tens, for example 47 becomes 47 / 10
                    // * 10 = 40.
                    delay = Long.toString(hours / 10L * 10L);
                } else {
                    delay = "100";
                }
            }
            return delay;
        }

        public boolean isDelayPending() {
            // Always false, so callers never hold back the schedule analytics event on its
            // account.
            return false;
        }
    }

    /**
     * Scheduled variant: it adds the send-date check and schedule analytics to the normal send
     * validation and queues with the SCHEDULE reason.
     */
    private static class ScheduleSendEvent extends SendMessageEvent {
        private static final long serialVersionUID = 7181391030531402554L;

        protected ScheduleSendEvent(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        protected List<Result> validateInput(NewMailFragment fragment) {
            // The send-date result is appended after the standard results, so findFirstError
            // reports a date error only when nothing else failed; the list comes from
            // getSendValidationResults, which builds a new one per call.
            List<Result> errors = super.validateInput(fragment);
            boolean hasErrors = findFirstError(errors) != null;
            Result sendDateResult = fragment.getSendDateResult();
            errors.add(sendDateResult);
            // Analytics are recorded only when the standard checks passed, either as a success
            // with a delay bucket or as a schedule error.
            if (!hasErrors) {
                if (sendDateResult instanceof OkResult) {
                    // A missing send date is reported as 0 ms, and the default time passed to the
                    // calculator is always 0.
                    trackScheduleSuccess(new Long[]{(fragment.getSendDate() == null ? 0L : fragment.getSendDate().getTime()), new Date().getTime(), 0L});
                } else {
                    trackScheduleError();
                }
            }
            return errors;
        }

        @Analytics
        private void trackScheduleError() {
            // Uses the event's application context instead of the attached-fragment check used
            // elsewhere, so it can report while the fragment is detached.
            Context analytics = getAppContext();
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            if (!(analytics instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(analytics).sendEvent("ScheduleSend_Error", params);
            }
        }

        @Analytics
        private void trackScheduleSuccess(Long[] times) {
            Context analytics = getAppContext();
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("Action", String.valueOf("Success"));
            ScheduleCalculator calculator = new ScheduleCalculator();
            String delay = calculator.calculateDelay(times);
            params.put("delay", delay);
            if (!(analytics instanceof AnalyticsExempt) && !calculator.isDelayPending()) {
                AnalyticsTracker.from(analytics).sendEvent("ScheduleSend_Action", params);
            }
        }


        @Override
        protected SendMessageReason getSendMessageReason() {
            return SendMessageReason.SCHEDULE;
        }
    }


    protected boolean isScheduleSupported() {
        // Scheduling needs the server feature for the current login and no attached money;
        // attaching money therefore turns scheduling off, and refreshScheduleState then clears the
        // chosen date.
        return dataManager.isFeatureSupported(login, MailFeature.SCHEDULE_SEND, getContext())
                && getAttachedMoney().isEmpty();
    }

    protected boolean isCloudUploadSupported() {
        return dataManager.isFeatureSupported(login, MailFeature.CLOUD_UPLOAD, getContext());
    }

    @Nullable
    protected String resolveLogin() {
        // Returns null when the mailbox context has no profile; onResume later retries through
        // refreshAccountsIfChanged.
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Analytics
    protected void sendMail() {
        // A scheduled send needs both schedule support and a send date; otherwise the plain send
        // event runs.
        if (isScheduled()) {
            executeAccessEvent(new ScheduleSendEvent(this));
        } else {
            executeAccessEvent(new SendMessageEvent(this));
        }
        // Reports counts of file attachments, stickers (capped at 99) and money alongside the
        // message type.
        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Action", String.valueOf("Send"));
        map.put("AttachCount", String.valueOf(getAttachmentsCount()));
        map.put("StickersCount", String.valueOf(getStickersCount()));
        map.put("MoneyCount", String.valueOf(getMoneyCount()));
        map.put("Mail", String.valueOf(getSendMessageType()));
        if (!(from instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(from).sendEvent("EditMessage_Action", map);
        }
    }

    @Keep
    private int getMoneyCount() {
        // Counts the money objects held by the editor, not the adapter's money cards.
        return attachmentsEditor.getMoney().size();
    }

    @Keep
    private int getStickersCount() {
        int stickersCount = 0;
        // Counts every match of the pattern returned by the library call within the current body
        // text, then caps the count at 99.
        Matcher matcher = github.ankushsachdeva.emojicon.x.a().matcher(bodyEdit.getText());
        while (matcher.find()) {
            stickersCount++;
        }
        if (stickersCount > 99) {
            stickersCount = 99;
        }
        return stickersCount;
    }

    @Keep
    private int getAttachmentsCount() {
        return attachmentsEditor.getAttachments().size();
    }

    /**
     * Overridable so subclasses can present validation errors differently.
     */
    protected void showValidationError(Result firstError) {
        showErrorSnackbar(firstError.getErrorMessage(getActivity()));
    }

    @Analytics
    private void showErrorSnackbar(String error) {
        // The snackbar is hosted by this fragment through SnackbarHost, and the error text is also
        // sent as an analytics event.
        ErrorNotifier.from(getContext())
                .newMessage()
                .withHost(this)
                .withText(error)
                .asError()
                .show();
        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Error", String.valueOf(error));
        if (!(from instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(from).sendEvent("EditMessage_Error", map);
        }
    }

    @Nullable
    protected static Result findFirstError(List<Result> results) {
        for (Result result : results) {
            if (result.isError()) {
                return result;
            }
        }
        return null;
    }

    @Analytics
    private void saveInDrafts() {
        // Normally reached only after scales were calculated or chosen, through CalcScalesListener
        // or the SELECT_DRAFT_SCALE result.
        executeAccessEvent(new DraftSendEvent(this));
        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Action", String.valueOf("SaveInDrafts"));
        if (!(from instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(from).sendEvent("EditMessage_Action", map);
        }
    }

    protected void fillSendParams(SendMessagePersistParamsImpl sendParams) {
        // Field order matters: the plain body is stored first and the HTML body is then built from
        // that stored plain text.
        sendParams.setTo(toView.getRecipientsText());
        sendParams.setSubject(subjectEdit.getText().toString());
        sendParams.setMessageBodyPlain(getBodyText());
        sendParams.setMessageBodyHtml(getBodyHtml(HtmlBodyFactory.BodyText.from(sendParams.getMessageBodyPlain())));
        sendParams.setCc(copyView.getRecipientsText());
        sendParams.setBcc(blindCopyView.getRecipientsText());
        sendParams.setLogin(getCurrentLogin());
        // getAttachmentsState recomputes upload types first, so the saved state carries the
        // current default or cloud decision for each attachment.
        sendParams.saveAttachmentsEditorState(getAttachmentsState());
        sendParams.setSendMessageType(getSendMessageType());
        sendParams.setSendingModeMessageId(getMessageId());
        // The send date goes out in whole seconds, for example 90500 ms becomes 90, and 0 means no
        // schedule.
        sendParams.setSendDate(sendDate == null ? 0L : sendDate.getTime() / 1000L);
        sendParams.setHtmlBodyFactory(getHtmlBodyFactory().name());
        sendParams.setTransactionCategory(MailItemTransactionCategory.NO_CATEGORIES);
    }

    public String getBodyHtml(HtmlBodyFactory.BodyText bodyType) {
        // New mail has no source message, so an empty content entity and empty attachment metadata
        // are passed to the factory.
        return getHtmlBodyFactory().getBodyHtml(getContext(), bodyType, getCurrentLogin(), getLocale(), MessageContentEntityImpl.empty(), HtmlBodyFactory.emptyAttachMetadata(getContext()));
    }

    protected AttachmentsEditor.State getAttachmentsState() {
        // Upload types must be current before the editor state is snapshotted for sending or draft
        // saving.
        updateUploadTypes();
        return getAttachmentsEditor().getState();
    }

    /**
     * Small files stay regular attachments; the others go to the cloud once the
     * total size or the attachment count limit is exceeded.
     */
    private void updateUploadTypes() {
        // Two passes over the new attachments: files under 20 bytes are always kept as regular
        // attachments and counted first, then larger files in list order stay regular while the
        // running size and count fit and go to the cloud after that.
        List<MailAttacheEntry> attaches = getAttachmentsEditor().getNewAttachments();

        if (isCloudUploadSupported()) {
            // Both totals include the small files from the first pass, so they also use up the
            // limits.
            long forwardSaizeTotal = 0;
            long forwardFilesCount = 0;

            // Forwarded attachments use up the size budget first; if they alone exceed 26214400
            // bytes, maxSize is negative and every larger new file goes to the cloud.
            final long maxSize = 26214400L - attachmentsEditor.calculateSize(attachmentsEditor.getForwardedAttachments());
            final long maxCount = 100L;

            for (MailAttacheEntry entry : attaches) {
                final long size = entry.getFileSizeInBytes();
                if (size < 20L) {
                    forwardFilesCount++;
                    forwardSaizeTotal += size;
                    entry.setUploadType(UploadType.DEFAULT);
                }

            }
            for (MailAttacheEntry entry : attaches) {
                final long size = entry.getFileSizeInBytes();
                if (size >= 20L) {
                    forwardSaizeTotal += size;
                    forwardFilesCount++;
                    // Example with no forwarded files and three new files of 10000000 bytes:
                    // running totals of 10000000, 20000000 and 30000000 bytes leave the third
                    // above maxSize, so it alone goes to CLOUD. Since the running totals only
                    // grow, every file after the first cloud one also goes to the cloud.
                    entry.setUploadType(forwardSaizeTotal <= maxSize && forwardFilesCount <= maxCount ? UploadType.DEFAULT : UploadType.CLOUD);
                }
            }
        } else {
            // Without cloud support every attachment stays regular, and getAttachmentsSizeResult
            // enforces the size limit instead.
            for (MailAttacheEntry entry : attaches) {
                entry.setUploadType(UploadType.DEFAULT);
            }
        }

    }

    public String getBodyText() {
        return bodyEdit.getText().toString();
    }

    protected HtmlBodyFactory getHtmlBodyFactory() {
        // Subclasses may return another factory; its name is stored in the send params.
        return HtmlBodyFactory.NEW_MAIL_FRAGMENT;
    }

    public Locale getLocale() {
        return getResources().getConfiguration().locale;
    }

    protected SendMessageType getSendMessageType() {
        return SendMessageType.NEW_MAIL;
    }



    protected String getMessageId() {
        // Null for new mail, so the send params carry no sending-mode message id.
        return null;
    }

    protected SimpleAccessor accessor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails if the hosting activity is not a BaseMailActivity.
        accessor = ActivityUtils.cast(activity, BaseMailActivity.class).getAccessor();
    }

    public String getCurrentLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    private View rootView;

    private void setSoftInputMode() {
        // Resizing the window for the keyboard keeps the message container height equal to the
        // visible area, which BodyScrollWatcher uses to keep the caret in view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    protected Iterable<AddressBookAdapter> getAddressBookAdapters() {
        return addressBookAdapters;
    }

    private void restoreNewPhotoPath(Bundle savedInstanceState) {
        newPhotoFilePath = savedInstanceState.getString("new_photo_file_path");
    }

    private void updateScheduleLabels() {
        // When scheduling is unsupported both the schedule row and the schedule button stay
        // hidden, whatever sendDate holds.
        if (!scheduleSupported) {
            scheduleLayout.setVisibility(View.GONE);
            scheduleButton.setVisibility(View.GONE);
        } else {
            boolean scheduled = isScheduled();
            if (scheduled) {
                // The year is shown only when the send date falls in another calendar year than
                // now; otherwise the full month name is shown.
                boolean changeDateFormat = sendDate.getYear() != new Date().getYear();
                boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
                SimpleDateFormat format = new SimpleDateFormat(changeDateFormat ? "dd MMM yyyy" : "dd MMMM", Locale.getDefault());
                SimpleDateFormat timeFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "h:mm a", Locale.getDefault());
                // Dots are stripped from the formatted date, such as those after abbreviated month
                // names, and the time uses the 24-hour or 12-hour pattern chosen by the system
                // setting.
                String dateStr = format.format(sendDate).replace(".", "") + " " + timeFormat.format(sendDate);
                scheduleTimeLabel.setText(dateStr);
            }
            scheduleLayout.setVisibility(scheduled ? View.VISIBLE : View.GONE);
            scheduleButton.setVisibility(scheduled ? View.GONE : View.VISIBLE);
        }
        // Rebuilding the menu lets onPrepareOptionsMenu switch the send icon between send now and
        // send later.
        getActivity().invalidateOptionsMenu();
    }


    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // A multi-window change re-runs the body-focus rule for the emoji switcher.
        updateEmojiVisibility();
    }

    private class ToggleEmojiListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // In multi-window mode the keyboard is hidden before the switcher toggles.
            if (isInMultiWindowMode()) {
                hideKeyboard(bodyEdit);
            }
            emojiSwitcher.toggle();
            emojiPopup.e();
        }
    }

    private class BodyFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Any focus change of the body re-applies the show-only-while-focused rule.
            updateEmojiVisibility();
        }
    }

    private static class FocusListener implements View.OnFocusChangeListener {
        private CompoundLetterView letterView;

        public FocusListener(CompoundLetterView letterView) {
            this.letterView = letterView;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The field's add button is visible only while its text input has focus.
            letterView.setButtonVisible(hasFocus);
        }
    }

    private class EmojiPanelCallbacks implements github.ankushsachdeva.emojicon.e.g {
        @Override
        public void a() {
            // Child 1 and child 0 are the same switcher indices that setupEmojiPanel chooses from
            // initially.
            emojiSwitcher.showChild(1);
        }

        @Override
        public void b() {
            emojiSwitcher.showChild(0);
        }
    }

    private class KeyboardPaddingListener implements github.ankushsachdeva.emojicon.f.a {
        @Override
        public void a(int height) {
            View decorView = getActivity().getWindow().getDecorView();
            // Only the bottom padding changes, to the reported height; the other three sides keep
            // their current padding.
            decorView.setPadding(decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), height);
        }
    }

    private class StickerInsertListener implements github.ankushsachdeva.emojicon.i {
        @Override
        @Analytics
        public void a() {
            // Only records a sticker insertion event for analytics.
            ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
            LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            if (!(from instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(from).sendEvent("StickerInsert_Event", map);
            }
        }
    }

    private void updateEmojiVisibility() {
        // The switcher is visible only while the body has focus; losing focus hides it and also
        // calls the library's c method.
        if (bodyEdit.hasFocus()) {
            emojiSwitcher.setVisibility(View.VISIBLE);
        } else {
            emojiSwitcher.setVisibility(View.GONE);
            emojiPopup.c();
        }
    }

    /**
     * Implemented by activities that close the compose screen themselves.
     */
    public interface ComposeHost {
        void closeCompose();
    }

    private class ChangeScheduleListener implements View.OnClickListener {

        @Override
        @Analytics
        public void onClick(View v) {
            // The dialog opens only while attached, and the action is reported as "Change".
            if (isAdded()) {
                showScheduleDialog();
            }
            ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("Action", String.valueOf("Change"));
            if (!(from instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(from).sendEvent("ScheduleSend_Action", map);
            }
        }
    }

    private class CancelScheduleListener implements View.OnClickListener {
        @Override
        @Analytics
        public void onClick(View v) {
            if (isAdded()) {
                // Clearing the date switches back to sending immediately; updateScheduleLabels
                // hides the row, shows the schedule button again and refreshes the send icon.
                sendDate = null;
                updateScheduleLabels();
            }
            ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("Action", String.valueOf("Delete"));
            if (!(from instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(from).sendEvent("ScheduleSend_Action", map);
            }
        }
    }

    private class ScheduleIconListener implements View.OnClickListener {
        @Override
        @Analytics
        public void onClick(View v) {
            // Opens the same picker as the time label, but reports the action as "Icon".
            if (isAdded()) {
                showScheduleDialog();
            }
            ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("Action", String.valueOf("Icon"));
            if (!(from instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(from).sendEvent("ScheduleSend_Action", map);
            }
        }
    }

    /**
     * Wires the three panel buttons to the library object; tabButtons keeps the smiles button at
     * index 0 and the stickers button at index 1 for setTabActivated.
     */
    private class EmojiTabListener implements github.ankushsachdeva.emojicon.d {

        private final ImageButton smilesButton;
        private final ImageButton stickersButton;
        private final ImageButton closeButton;
        private final View[] tabButtons = new View[2];

        private EmojiTabListener(ViewGroup panel) {
            smilesButton = (ImageButton) panel.findViewById(R.id.panel_btn_smiles);
            smilesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emojiPopup.a(TabType.SMILES);
                }
            });
            tabButtons[0] = smilesButton;
            stickersButton = (ImageButton) panel.findViewById(R.id.panel_btn_stickers);
            stickersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emojiPopup.a(TabType.STICKERS);
                }
            });
            tabButtons[1] = stickersButton;

            closeButton = (ImageButton) panel.findViewById(R.id.panel_btn_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button runs the same two steps as the toggle button, without the
                    // multi-window keyboard hiding.
                    emojiSwitcher.toggle();
                    emojiPopup.e();
                }
            });
        }

        @Override
        @Analytics
        public void a(TabType tabType) {
            // Only the two known tab types are accepted; any other value throws before the
            // analytics event is sent.
            switch (tabType) {
                case SMILES:
                    setTabActivated(0);
                    break;
                case STICKERS:
                    setTabActivated(1);
                    break;
                default:
                    throw new IllegalArgumentException("wrong tab");
            }

            ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("type", String.valueOf(tabType));
            if (!(from instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(from).sendEvent("EmojiTabSelected_Event", map);
            }
        }

        private void setTabActivated(int index) {
            // Exactly the button at index is marked activated and every other one is cleared.
            for (int i = 0; i < tabButtons.length; i++) {
                tabButtons[i].setActivated(i == index);
            }
        }
    }

    /**
     * Watches typed or pasted text for emoji without changing it: returning null from filter tells
     * the framework to accept the input as is.
     */
    private class EmojiFilter implements InputFilter {
        private final Pattern pattern = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])");
        /**
         * The matcher is built once and reused on each insertion instead of being created per
         * keystroke.
         */
        private final Matcher matcher = pattern.matcher("");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int diff = end - start;
            // Deletions have an empty source range, so only insertions are checked.
            if (diff > 0) {
                matcher.reset(source);
                if (matcher.find()) {
                    trackSmileInsert();
                }
                // Resetting to an empty input stops the matcher from keeping a reference to the
                // inserted text.
                matcher.reset("");
            }

            return null;
        }

        @Analytics
        private void trackSmileInsert() {
            ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
            LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            if (!(from instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(from).sendEvent("SmileInsert_Event", map);
            }
        }
    }

    private class BodyScrollWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The extra margin widens the caret band, so scrolling starts slightly before the
            // caret reaches an edge.
            final int addition = getResources().getDimensionPixelSize(R.dimen.mail_view_header_cursor_additional_scroll);
            int cursorTop = getCursorTop(bodyEdit) - addition;
            int cursorBottom = getCursorBottom(bodyEdit) + addition;

            // Example: with the container scrolled to 500 and 800 high, a caret bottom of 1400
            // after the margin is below 1300, so the container scrolls to 1400 - 800 = 600; a
            // caret top above 500 scrolls up to that top instead, and the target never goes below
            // 0.
            if (cursorTop < messageContainer.getScrollContainerY()) {
                messageContainer.scrollTo(messageContainer.getScrollX(), cursorTop);
            } else if (cursorBottom > messageContainer.getScrollContainerY() + messageContainer.getHeight()) {
                messageContainer.scrollTo(messageContainer.getScrollX(), Math.max(0, cursorBottom - messageContainer.getHeight()));
            }

            bodyEdit.requestLayout();
        }

        private int getCursorTop(EditText editText) {
            final int selection = editText.getSelectionStart();
            final Layout layout = editText.getLayout();

            final int cursorTop;
            if (layout != null) {
                final int line = layout.getLineForOffset(selection);
                final int baseline = layout.getLineBaseline(line);
                final int ascent = layout.getLineAscent(line);
                // The ascent is negative, so baseline plus ascent is the top of the caret's line
                // within the layout, and adding the field's top moves it into the container's
                // coordinates.
                cursorTop = baseline + ascent + editText.getTop();
            } else {
                // Before the first layout pass there is no Layout, and the caret is treated as
                // being at 0.
                cursorTop = 0;
            }

            return cursorTop;
        }

        private int getCursorBottom(EditText editText) {
            final int selection = editText.getSelectionStart();
            final Layout layout = editText.getLayout();

            final int cursorBottom;
            if (layout != null) {
                final int line = layout.getLineForOffset(selection);
                // Subtracting the ascent again turns the line top back into the baseline, and
                // adding the descent gives the line bottom.
                final int cursorTop = getCursorTop(editText) - layout.getLineAscent(line);
                final int descent = layout.getLineDescent(line);
                cursorBottom = cursorTop + descent;
            } else {
                cursorBottom = 0;
            }
            return cursorBottom;
        }
    }

    protected int getLayoutResId() {
        // Subclasses may inflate a different header layout.
        return R.layout.mailedit;
    }

    @Override
    public View createWebView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are found and set up in a set order: header and action bar, recipient fields,
        // attachments and schedule, subject and body, and only then restoreState, which expects
        // all of them to exist.
        setSoftInputMode();

        View headersView = inflater.inflate(getLayoutResId(), container, false);
        rootView = inflater.inflate(R.layout.new_mail_fragment, container, false);

        messageContainer = (MailMessageContainer) rootView.findViewById(com.my.mail.R.id.mailbox_mailmessage_content_view);
        messageContainer.setHeader(headersView);

        // Only the header part of the container is used, so the web view stays hidden;
        // hasWebContent reports false accordingly.
        messageContainer.getWebView().setVisibility(View.GONE);

        setupHeader();

        // updateActionBar creates accountsAdapter, which selectCurrentAccount needs further down.
        updateActionBar();

        ViewGroup coordinatorLayout = (ViewGroup) rootView.findViewById(R.id.coordinator_layout);
        snackbarUpdater = new SnackbarUpdater(coordinatorLayout, inflater, getContext());

        toView = (CompoundLetterView) rootView.findViewById(R.id.to);
        setupLetterView(toView, toAddListener, true);

        copyView = (CompoundLetterView) rootView.findViewById(R.id.copy);
        setupLetterView(copyView, copyAddListener, true);

        blindCopyView = (CompoundLetterView) rootView.findViewById(R.id.blind_copy);
        setupLetterView(blindCopyView, blindCopyAddListener, true);

        copyBlindCopyView = (CompoundLetterView) rootView.findViewById(R.id.copy_blind_copy);
        // Passing false keeps the combined field's add button hidden with no focus listener.
        setupLetterView(copyBlindCopyView, copyBlindCopyAddListener, false);

        setupAttachments();
        setupScheduleViews();

        subjectEdit = (EditText) rootView.findViewById(com.my.mail.R.id.subject);
        // With several accounts the toolbar shows the account spinner instead of a title, so the
        // subject is mirrored into the title only for a single account.
        if (!hasMultipleAccounts()) {
            SubjectWatcher subjectWatcher = new SubjectWatcher();
            subjectEdit.addTextChangedListener(subjectWatcher);
            subjectEdit.setOnFocusChangeListener(subjectWatcher);
        }

        bodyEdit = (EmojiEditText) rootView.findViewById(R.id.mailbox_create_new_body);
        bodyEdit.a(new EmojiContextListener(getContext()));
        bodyEdit.addTextChangedListener(bodyScrollWatcher);
        bodyEdit.setFilters(new InputFilter[]{new EmojiFilter()});

        // The body starts as exactly the signature; the cached copy lets applySignatureChange
        // recognize and replace it later.
        signature = getSignature();
        bodyEdit.setText(signature);

        // The scroll view exists only in some layouts; its touch listener returns false so touches
        // still reach the views inside.
        if (rootView.findViewById(R.id.scrollview) != null) {
            rootView.findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Let the touch pass through.
                    return false;
                }
            });
        }

        rootView.findViewById(com.my.mail.R.id.add_attach_btn).setOnClickListener(new AttachButtonListener());

        restoreState(savedInstanceState);

        // With money attached the current account is marked in the accounts adapter.
        if (hasMoneyWarning()) {
            selectCurrentAccount();
        }

        // Set last, so onResume and onDestroyView do view work only after a complete build.
        initialized = true;

        return rootView;
    }

    private void setupAttachments() {
        attachmentsGallery = (RecyclerView) rootView.findViewById(R.id.attachments_gallery);
        // A fresh editor is created here and is replaced later by restoreAttachmentsState when
        // saved state exists.
        attachmentsEditor = new AttachmentsEditor();
        attachCountLabel = (ErrorTextView) rootView.findViewById(R.id.mailbox_attach_count_label);
        attachmentsAdapter = createAttachmentsAdapter();
        attachmentsEditor.setChangeListener(attachmentsListener);
        // With an empty editor this hides the gallery, its label and divider until attachments
        // arrive.
        refreshAttachments();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachmentsGallery.setItemAnimator(new AttachmentsItemAnimator());
        attachmentsGallery.addItemDecoration(new AttachmentsItemDecoration(getActivity()));
        attachmentsGallery.setLayoutManager(layoutManager);
        attachmentsGallery.setAdapter(attachmentsAdapter);
    }

    protected MoneyCardAdapter createAttachmentsAdapter() {
        // The adapter starts empty; updateAttachments fills it.
        return new AttachmentsAdapter(getActivity(), new ArrayList<AdapterItem>(), getCurrentLogin(), attachmentRemoveListener);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The Bundle keys here mirror those written in onSaveInstanceState.
            boolean ccBccVisible = savedInstanceState.getBoolean("cc_bcc_visible");
            NewMailHeaderView header = (NewMailHeaderView) rootView.findViewById(R.id.header);
            header.setCcBccVisible(ccBccVisible);

            restoreRecipients(savedInstanceState, "to", toView);
            restoreRecipients(savedInstanceState, "cc", copyView);
            restoreRecipients(savedInstanceState, "bcc", blindCopyView);
            restoreRecipients(savedInstanceState, "cc_bcc", copyBlindCopyView);
            restoreNewPhotoPath(savedInstanceState);
            restoreAttachments(savedInstanceState);
            restoreSendDate(savedInstanceState);
        } else {
            // Fresh creation only: the own address is added to the blind-copy fields and the
            // camera may open, so neither repeats on recreation.
            addOwnAddressIfNeeded();
            checkCameraAction();
        }
    }

    private void restoreRecipients(Bundle bundle, String key, final CompoundLetterView toView) {
        List<String> emails = bundle.getStringArrayList(key);
        if (emails != null) {
            for (String email : emails) {
                // Each saved string is parsed again, so one string may yield several recipients.
                addRecipients(AddressParser.parse(email), toView);
            }
        }
    }

    protected void addRecipients(ParsedAddress[] addresses, CompoundLetterView letterView) {
        if (addresses != null) {
            for (ParsedAddress address : addresses) {
                // Addresses without an email are skipped, and emails are trimmed before becoming
                // chips.
                if (address.getEmail() != null) {
                    letterView.addItem(new FromEmailChip(address.getEmail().trim(), address.getName()));
                }
            }
        }
    }

    private void addOwnAddressIfNeeded() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        // With copy-to-self enabled, the profile login is added to both blind-copy fields;
        // AccountSelectListener later swaps it in blindCopyView when the account changes.
        if (profile != null && BaseSettingsActivity.isCopyToSelfEnabled(getActivity())) {
            blindCopyView.addItem(new FromEmailChip(profile.getLogin()));
            copyBlindCopyView.addItem(new FromEmailChip(profile.getLogin()));
        }
    }

    private void restoreAttachments(Bundle savedInstanceState) {
        AttachmentsEditor.State state = (AttachmentsEditor.State) savedInstanceState.getSerializable("attachments_editor_state");
        if (state != null) {
            restoreAttachmentsState(state);
        }
    }

    private void checkCameraAction() {
        // The screen opens the camera at once when it was launched with the new-mail-photo action.
        if (TextUtils.equals(getActivity().getIntent().getAction(), getString(R.string.action_new_mail_photo))) {
            openCamera();
        }
    }

    private void restoreSendDate(Bundle bundle) {
        // The date is restored only when the key exists, but the labels are always refreshed so
        // the schedule row matches scheduleSupported.
        if (bundle.containsKey("send_date")) {
            sendDate = new Date(bundle.getLong("send_date"));
        }
        updateScheduleLabels();
    }

    private void setupScheduleViews() {
        scheduleLayout = (LinearLayout) rootView.findViewById(R.id.schedule_layout);

        // The schedule row starts hidden; updateScheduleLabels shows it once a date is set.
        scheduleLayout.setVisibility(View.GONE);

        scheduleButton = rootView.findViewById(R.id.schedule_btn);
        scheduleButton.setVisibility(scheduleSupported ? View.VISIBLE : View.GONE);
        scheduleButton.setOnClickListener(new ScheduleIconListener());
        scheduleTimeLabel = (TextView) scheduleLayout.findViewById(R.id.schedule_time_label);
        // Not focusable in touch mode, so one tap on the time label fires its click listener.
        scheduleTimeLabel.setFocusableInTouchMode(false);
        scheduleTimeLabel.setOnClickListener(new ChangeScheduleListener());

        ImageButton cancelBtn = (ImageButton) scheduleLayout.findViewById(R.id.cancel_schedule_btn);
        cancelBtn.setOnClickListener(new CancelScheduleListener());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after createWebView, so bodyEdit and the panel views already exist.
        setupEmojiPanel(ActivityUtils.cast(view, ViewGroup.class));
    }

    private void setupEmojiPanel(ViewGroup contentView) {
        bodyEdit.setOnFocusChangeListener(new BodyFocusListener());

        toggleButton = (ImageButton) contentView.findViewById(R.id.toggle_btn);
        toggleButton.setImageDrawable(createToggleIcon());
        toggleButton.setOnClickListener(new ToggleEmojiListener());
        emojiSwitcher = (AnimatedViewSwitcher) contentView.findViewById(R.id.toggleEmoji);
        // The initial child follows the library's d state, and animation is off for this first
        // display.
        emojiSwitcher.showChild(emojiPopup.d() ? 1 : 0);
        emojiSwitcher.setAnimationEnabled(false);
        emojiPopup.a(new StickerInsertListener());
        emojiPopup.a(new KeyboardPaddingListener());
        emojiPopup.a(new EmojiPanelCallbacks());
        emojiPopup.a(bodyEdit);
        emojiPopup.a(new EmojiTabListener((ViewGroup) contentView.findViewById(R.id.emoji_panel)));
        emojiPopup.a(new EmojiContextListener(getContext()));
        emojiPopup.a(new StickerInsertHandler(getContext()));
        emojiPopup.a(contentView);

        updateEmojiVisibility();
    }

    private Drawable createToggleIcon() {
        VectorDrawableCompat smileDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_keyboard_smile, null);
        VectorDrawableCompat smileBgDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_keyboard_smile_bg, null);
        // The background layer is drawn first and the smile icon on top of it.
        return new LayerDrawable(new Drawable[]{smileBgDrawable, smileDrawable});
    }

    @Override
    public void onLetterChanged(@NonNull CompoundLetterView letterView) {
        // Scrolls the field's label out of view, then sizes the suggestion dropdown for the space
        // left.
        messageContainer.scrollTo(0, (int) letterView.getY() + letterView.getLabelHeight());
        scrollLetterIntoView(letterView);
    }

    private void scrollLetterIntoView(@NonNull CompoundLetterView letterView) {
        final int[] location = new int[2];
        if (getView() != null) {
            getView().getLocationOnScreen(location);
            final int containerTop = location[1];
            letterView.getLocationOnScreen(location);
            final int top = location[1] + letterView.getHeight();
            // delta is the distance on screen from the fragment's top to the field's bottom.
            final int delta = top - containerTop;
            final int listHeight = getResources().getDimensionPixelOffset(R.dimen.list_height);
            // Example: in a 1200 px view with delta 900 only 300 px remain; with a list_height of
            // 400 the dropdown is fixed to 400, while more than 400 px of room lets it wrap its
            // content.
            if (getView().getHeight() - delta > listHeight) {
                letterView.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                letterView.setDropDownHeight(listHeight);
            }
        }
    }

    private void setupLetterView(@NonNull CompoundLetterView letterView,
                                 @NonNull CompoundLetterView.OnAddClickListener addClickListener,
                                 boolean buttonVisible) {
        // No suggestions until onResume installs address book adapters through refreshAddressBook.
        letterView.setAdapter(null);
        letterView.setAddListener(addClickListener);
        letterView.setFocusDownListener(focusDownListener);
        letterView.setOnChangeListener(this);
        letterView.setButtonVisible(buttonVisible);
        // A true value means the add button follows input focus: setupFocusListener hides it right
        // away and FocusListener shows it on focus; false keeps it hidden.
        if (buttonVisible) {
            setupFocusListener(letterView);
        }
    }

    public void setupFocusListener(CompoundLetterView letterView) {
        letterView.setButtonVisible(false);
        letterView.setInputFocusChangeListener(new FocusListener(letterView));
    }

    private class SubjectWatcher implements TextWatcher, View.OnFocusChangeListener {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only typing in the focused subject changes the toolbar title and the task
            // description; programmatic changes without focus do not.
            if (subjectEdit.hasFocus()) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s.toString());
                updateTaskDescription(s);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus shows the subject as the title, and leaving the field restores the account
            // title.
            updateTitleFocus(hasFocus);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateTaskDescription(Editable s) {
        // Task descriptions exist from Lollipop on; an empty subject falls back to the compose
        // label.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            Resources resources = getActivity().getResources();
            String label = TextUtils.isEmpty(s) ? resources.getString(R.string.compose) : s.toString();
            int color = resources.getColor(R.color.action_bar_bg);
            ActivityManager.TaskDescription taskDescription =
                    new ActivityManager.TaskDescription(label, null, color);
            getActivity().setTaskDescription(taskDescription);
        }
    }

    private void updateTitleFocus(boolean hasFocus) {
        if (hasFocus) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(subjectEdit.getText().toString());
        } else {
            // This also builds a new accounts adapter as a side effect.
            updateActionBarTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.newmail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Home goes through the empty-draft check, send through the sending guard; other items go
        // to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onHomePressed();
                break;
            case R.id.toolbar_action_send:
                onSendClicked();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The send icon reflects whether a schedule is active.
        menu.findItem(R.id.toolbar_action_send).
                setIcon(isScheduled() ? R.drawable.ic_action_send_later : R.drawable.ic_action_send);
    }

    private void setupHeader() {
        bindHeaderView((NewMailHeaderView) rootView.findViewById(R.id.header));
    }

    private boolean isInMultiWindowMode() {
        // The SDK check comes first, so older platforms never call isInMultiWindowMode on the
        // activity.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity() != null && getActivity().isInMultiWindowMode();
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void bindHeaderView(NewMailHeaderView header) {
        // The header must know all field and divider ids before init is called.
        header.setToViewId(R.id.to);
        header.setCopyViewId(R.id.copy);
        header.setBlindCopyViewId(R.id.blind_copy);
        header.setCopyBlindCopyViewId(R.id.copy_blind_copy);
        header.setDividerId(R.id.gray_line_divider_4);

        header.init();
    }

    private void refreshAccountsIfChanged() {
        // A missing login or a change in the account count since the adapter was built makes the
        // login be resolved again from the profile and the toolbar be rebuilt.
        boolean accountsChanged = getCurrentLogin() == null || dataManager.getAccounts().size() != accountsAdapter.getCount();
        if (accountsChanged) {
            setLogin(resolveLogin());
            updateActionBar();
        }
    }


    private boolean hasMultipleAccounts() {
        return dataManager.getAccounts().size() > 1;
    }

    protected void selectCurrentAccount() {
        // Marks the current login's row in the accounts adapter; clearAccountSelection removes the
        // mark with -1.
        int selectedPos = accountsAdapter.indexOfLogin(getCurrentLogin());
        accountsAdapter.setMarkedPosition(selectedPos);
    }

    protected void clearAccountSelection() {
        accountsAdapter.setMarkedPosition(-1);
    }

    private void updateActionBar() {
        updateActionBarTitle();
    }

    class AccountSelectListener implements ActionBar.OnNavigationListener, AdapterView.OnItemSelectedListener {
        /**
         * Last login applied by this listener, used to swap the self-copy address in the
         * blind-copy field.
         */
        private String previousLogin;


        public AccountSelectListener(String previousLogin) {
            this.previousLogin = previousLogin;
        }

        @Override
        public boolean onNavigationItemSelected(int position, long itemId) {
            MailboxProfile selectedAccount = (MailboxProfile) accountsAdapter.getItem(position);
            String currentLogin = selectedAccount.getLogin();
            // Order: the old own address in the blind-copy field is swapped for the new one, then
            // the login is switched, the row selected and the signature swapped, which depends on
            // the new login.
            blindCopyView.replaceRecipient(previousLogin, currentLogin);
            previousLogin = currentLogin;
            setLogin(currentLogin);
            accountsAdapter.setSelectedPosition(position);
            applySignatureChange();
            return true;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner selections use the same path as toolbar navigation.
            onNavigationItemSelected(position, id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private void updateActionBarTitle() {
        String currentLogin = getCurrentLogin();
        // Nothing changes while no login is known; otherwise a new accounts adapter is built on
        // every call.
        if (currentLogin != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            accountsAdapter = new AccountsAdapter(getActivity());

            // Several accounts switch the toolbar from a plain title to the account spinner.
            if (hasMultipleAccounts()) {
                actionBar.setDisplayShowTitleEnabled(false);
                setupAccountsSpinner(actionBar);
            } else {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(currentLogin);
            }
        }
    }

    @SuppressLint("NewApi")
    private void setupAccountsSpinner(ActionBar actionBar) {
        View spinnerView = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_accounts_spinner_view, null);
        Spinner spinner = (Spinner) spinnerView.findViewById(R.id.spinner);
        spinner.setAdapter(accountsAdapter);
        String currentLogin = getCurrentLogin();
        // The spinner starts on the current login, and its listener starts with that login as the
        // previous one.
        spinner.setSelection(accountsAdapter.indexOfLogin(currentLogin));
        spinner.setOnItemSelectedListener(new AccountSelectListener(currentLogin));
        actionBar.setCustomView(spinnerView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    protected void restoreAttachmentsState(AttachmentsEditor.State state) {
        // The restored editor needs the same change listener as the one built in setupAttachments.
        attachmentsEditor = new AttachmentsEditor(state);
        attachmentsEditor.setChangeListener(attachmentsListener);
        updateUploadTypes();
        ArrayList<MailAttacheEntry> entries = attachmentsEditor.getNewAttachments();
        ArrayList<AdapterItem> items = new ArrayList<>();
        items.addAll(entries);
        // updateAttachments then sets the items again from all attachments plus money and
        // refreshes labels and schedule support.
        items.addAll(getAttachedMoney());
        attachmentsAdapter.setItems(items);
        updateAttachments();
        refreshScheduleState();
    }

    protected Collection<MailAttacheMoney> getAttachedMoney() {
        // Returns an empty list while the editor does not exist yet, as during onCreate.
        return attachmentsEditor != null ?
                MoneyToViewModelConverter.convert(attachmentsEditor.getMoney()) :
                Collections.<MailAttacheMoney>emptyList();
    }

    protected void updateAttachments() {
        // Upload types first, then the adapter items, the visibility and count label, the size
        // error marker and schedule support, in this order.
        updateUploadTypes();
        List<AdapterItem> attacheEntries = new ArrayList<>();
        attacheEntries.addAll(attachmentsEditor.getAttachments());
        attacheEntries.addAll(getAttachedMoney());
        attachmentsAdapter.setItems(attacheEntries);
        refreshAttachments();
        // The count label turns into its error state when the size check fails.
        boolean isOverSpace = getAttachmentsSizeResult().isError();
        attachCountLabel.setErrorState(isOverSpace);
        refreshScheduleState();
    }

    private Result getAttachmentsSizeResult() {
        Result result;
        // With cloud upload every oversized file can go to the cloud, so the size check always
        // passes; otherwise new and forwarded sizes are summed and validated together.
        if (isCloudUploadSupported()) {
            result = new OkResult();
        } else {
            long newSize = attachmentsEditor.calculateSize(attachmentsEditor.getNewAttachments());
            long forwardedSize = attachmentsEditor.calculateSize(attachmentsEditor.getForwardedAttachments());
            result = new AttachmentsSizeValidator().getValidationResult(newSize + forwardedSize);
        }
        return result;
    }

    protected List<Result> getSendValidationResults() {
        // A new list on each call; the order, size then recipients then address format, decides
        // which error is shown first.
        List<Result> results = new ArrayList<>();
        results.add(getAttachmentsSizeResult());
        results.add(getRecipientsResult());
        results.add(getEmailAddressesResult());
        return results;
    }

    protected List<Result> getDraftValidationResults() {
        // Drafts need no recipients; address format is checked before size.
        List<Result> results = new ArrayList<>();
        results.add(getEmailAddressesResult());
        results.add(getAttachmentsSizeResult());
        return results;
    }

    private Result getEmailAddressesResult() {
        return new EmailAddressesValidator().getValidationResult(getRecipients());
    }

    private Recipients getRecipients() {
        // Only the to, copy and blind-copy fields are gathered for validation.
        List<ParsedAddress> to = toView.getRecipients();
        List<ParsedAddress> cc = copyView.getRecipients();
        List<ParsedAddress> bcc = blindCopyView.getRecipients();
        return new Recipients(to, cc, bcc);
    }

    protected Result getRecipientsResult() {
        return new RecipientsValidator().getValidationResult(getRecipients());
    }

    private Result getSendDateResult() {
        // A missing date is validated as 0 ms.
        return new SendDateValidator(getContext()).getValidationResult(sendDate == null ? 0L : sendDate.getTime());
    }

    @Override
    public void onResume() {
        super.onResume();
        // View refreshes run only after a complete view build; the auth check runs on every
        // resume.
        if (initialized) {
            refreshAccountsIfChanged();
            updateTaskDescription(subjectEdit.getText());
            showCounter = ContactPermissionPlates.createAutocompletePlate(getActivity());
            refreshAddressBook();
        }
        executeAccessEvent(new AuthCheckEvent(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replaces the transition animation of the activity when it pauses.
        getActivity().overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Unregisters what setupEmojiPanel and createWebView registered, so the library object,
        // which outlives the view, stops reaching the old views.
        if (initialized) {
            addressBookAdapters.clear();
            // The null casts select the listener overload of the library method to clear.
            emojiPopup.a((github.ankushsachdeva.emojicon.f.a) null);
            emojiPopup.a((github.ankushsachdeva.emojicon.e.g) null);
            bodyEdit.setOnFocusChangeListener(null);
            emojiPopup.a();
            toggleButton = null;
            // An open too-many-attachments dialog is closed together with the view.
            dismissTooManyAttachesDialog();
            bodyEdit.removeTextChangedListener(bodyScrollWatcher);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("cc_bcc_visible", ((NewMailHeaderView) rootView.findViewById(R.id.header)).isCcBccVisible());
        outState.putStringArrayList("to", addressesToStrings(toView.getRecipients()));
        outState.putStringArrayList("cc", addressesToStrings(copyView.getRecipients()));
        outState.putStringArrayList("bcc", addressesToStrings(blindCopyView.getRecipients()));
        outState.putStringArrayList("cc_bcc", addressesToStrings(copyBlindCopyView.getRecipients()));
        outState.putString("new_photo_file_path", newPhotoFilePath);
        outState.putSerializable("attachments_editor_state", attachmentsEditor.getState());
        outState.putString("current_login", getCurrentLogin());
        // send_date is written only when set, which is what restoreSendDate checks with
        // containsKey.
        if (sendDate != null) {
            outState.putLong("send_date", sendDate.getTime());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Results delivered through the request mechanism use the same handling as activity
        // results.
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Four separate blocks follow, and one result may pass through several of them: the OK
        // dispatch, the money network error, the declined draft and the scaled attachments.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_ADDRESS_FOR_TO_FIELD:
                case SELECT_ADDRESS_FOR_CC_FIELD:
                case SELECT_ADDRESS_FOR_BCC_FIELD:
                case SELECT_ADDRESS_FOR_CC_BCC_FIELD:
                    handleAddressResult(requestCode, data);
                    break;
                case GET_ATTACH_FROM_FILE_BROWSER:
                    // The file browser returns a list and the gallery picker a set under the same
                    // extra key.
                    ArrayList<String> filePaths = data.getStringArrayListExtra("EXT_FILE_SET");
                    addAttachments(AttachmentEntriesFactory.fromPathList(filePaths));
                    scrollAttachmentsToEnd();
                    break;
                case GET_ATTACH_FROM_ANOTHER_APP:
                    handleAttachIntent(data);
                    break;
                case GET_ATTACH_FROM_GALLERY_BROWSER:
                    @SuppressWarnings("unchecked")
                    HashSet<String> attaches = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
                    addAttachments(AttachmentEntriesFactory.fromPathSet(attaches));
                    scrollAttachmentsToEnd();
                    break;
                case SAVE_DRAFT:
                    saveDraft();
                    break;
                case TAKE_PHOTO:
                    // A new photo is attached only after the PIN check event succeeds.
                    executeAccessEvent(new PinCheckEvent(this));
                    break;
                case GET_ATTACH_FROM_CLOUD:
                    attachFromCloud(data);
                    break;
                case ATTACH_MONEY:
                    // Money changes schedule support, so it is refreshed right after, and the
                    // current account is marked.
                    addMoney((AttachMoney) data.getParcelableExtra("money_result"));
                    refreshScheduleState();
                    selectCurrentAccount();
                    break;
                case CANCEL_TRANSACTION:
                    cancelMoneyTransaction();
                    break;

            }
        }

        // A result code of -2 for money attaching shows a network error snackbar hosted by the
        // activity when it is a SnackbarHost.
        if (resultCode == -2 && requestCode == RequestCode.ATTACH_MONEY) {
            FragmentActivity activity = getActivity();
            SnackbarHost host = activity instanceof SnackbarHost ? (SnackbarHost) activity : null;
            SnackbarFactory.from(getContext())
                    .newMessage()
                    .withHost(host)
                    .withTextRes(R.string.network_error)
                    .asError()
                    .show();
        }

        if (resultCode != Activity.RESULT_OK) {
            switch (requestCode) {
                // Any non-OK answer to the save-draft question ends editing without saving and
                // cancels a new money transaction.
                case SAVE_DRAFT:
                    cancelEditing();
                    break;
            }
        }

        // Scaled attachments from the scale dialog are applied and the flow then goes straight to
        // sendMail or saveInDrafts, without calculating scales again.
        if (data != null && data.hasExtra("extra_scaled_attachments")) {
            switch (requestCode) {
                case SELECT_SCALE: {
                    @SuppressWarnings("unchecked")
                    List<MailAttacheEntry> entries = (List<MailAttacheEntry>) data.getSerializableExtra("extra_scaled_attachments");
                    attachmentsEditor.applyScaledAttachments(entries);
                    sendMail();
                    break;
                }
                case SELECT_DRAFT_SCALE: {
                    @SuppressWarnings("unchecked")
                    List<MailAttacheEntry> entries = (List<MailAttacheEntry>) data.getSerializableExtra("extra_scaled_attachments");
                    attachmentsEditor.applyScaledAttachments(entries);
                    saveInDrafts();
                    break;
                }
            }
        }
    }

    private void handleAddressResult(RequestCode requestCode, Intent data) {
        String displayName = data.getStringExtra("contact_display_name");
        String email = data.getStringExtra("contact_email");
        // An empty or missing email is ignored; an empty display name falls back to the email.
        if (email == null || TextUtils.isEmpty(email)) {
            return;
        }

        // Every field's suggestion adapter learns the picked address, not only the target field's.
        for (AddressBookAdapter adapter : getAddressBookAdapters()) {
            adapter.addAddress(email);
        }

        FromEmailChip item = new FromEmailChip(email, TextUtils.isEmpty(displayName) ? email : displayName);

        switch (requestCode) {
            case SELECT_ADDRESS_FOR_TO_FIELD:
                toView.addItem(item);
                toView.requestFocus();
                break;
            case SELECT_ADDRESS_FOR_CC_FIELD:
                copyView.addItem(item);
                copyView.requestFocus();
                break;
            case SELECT_ADDRESS_FOR_BCC_FIELD:
                blindCopyView.addItem(item);
                blindCopyView.requestFocus();
                break;
            case SELECT_ADDRESS_FOR_CC_BCC_FIELD:
                copyBlindCopyView.requestFocus();
                copyView.addItem(item);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the contacts permission no longer needs requesting, contacts are synced, adapters
        // rebuilt and dropdowns reopened for fields already being typed in.
        if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity())) {
            requestContactsSync();
            refreshAddressBook();
            refreshAutoCompleteDropDowns();
        }
    }

    protected AttachmentsEditor getAttachmentsEditor() {
        return attachmentsEditor;
    }

    @Override
    public void onDateTimeConfirmed(Date date, Date time, String tab) {
        // The send time is taken from the time argument; the date argument and the preselected
        // time feed only the analytics delay.
        trackSchedule(new Long[]{ time.getTime(), date.getTime(), scheduleTime}, tab);
        sendDate = new Date(time.getTime());
        updateScheduleLabels();
    }

    protected void openDateSettings() {
        Intent settings = new Intent(Settings.ACTION_DATE_SETTINGS);
        // The new-task flag starts the system date settings in their own task.
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(settings);
    }

    @Analytics
    private void trackSchedule(Long[] times, String name) {
        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Action", String.valueOf("Ok"));
        ScheduleCalculator calculator = new ScheduleCalculator();
        // Here the second value, used by the calculator as "now", is the picked date argument.
        String delay = calculator.calculateDelay(times);
        map.put("delay", delay);
        boolean delayVal =  calculator.isDelayPending();
        map.put("tab", String.valueOf(name));
        if (!(from instanceof AnalyticsExempt) && !delayVal) {
            AnalyticsTracker.from(from).sendEvent("ScheduleSend_Action", map);
        }
    }

    @Override
    @Analytics
    public void onTabChanged(String name) {
        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Reports the picker's tab name as the action itself.
        map.put("Action", String.valueOf(name));
        if (!(from instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(from).sendEvent("ScheduleSend_Action", map);
        }
    }


    @Override
    @Analytics
    public void onCancelled(String name) {
        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Action", String.valueOf("Cancel"));
        map.put("Tab", String.valueOf(name));
        if (!(from instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(from).sendEvent("ScheduleSend_Action", map);
        }
    }

    private void handleAttachIntent(Intent data) {
        NewMailParameters params = IntentAttachmentsReader.from(getActivity()).read(data);
        // A null read gives an empty list, and then nothing is added.
        ArrayList<MailAttacheEntry> attaches = params == null
                ? new ArrayList<MailAttacheEntry>() : params.getAttachments();
        if (attaches.size() > 0) {
            // Only a gallery that was empty before scrolls to its end.
            boolean addingToEmptyAttaches = attachmentsEditor.isEmpty();
            addAttachments(attaches);
            if (addingToEmptyAttaches) {
                scrollAttachmentsToEnd();
            }
        }
    }


    private void scrollAttachmentsToEnd() {
        // Shows the last item, where new attachments and money appear.
        attachmentsGallery.scrollToPosition(attachmentsAdapter.getItemCount() - 1);
    }

    private void attachNewPhoto() {
        // Reuses the path list route with the single path stored by the camera flow.
        attachFiles(newPhotoFilePath);
    }

    @Analytics
    private void addAttachments(List<MailAttacheEntry> attaches) {
        // The editor's change listener refreshes the gallery, so only the analytics event remains
        // here.
        attachmentsEditor.addAttachments(attaches);
        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Action", String.valueOf("AddAttach"));
        map.put("Count", String.valueOf(attaches.size()));
        if (!(from instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(from).sendEvent("EditMessage_Action", map);
        }
    }

    private void attachFiles(String... filePaths) {
        ArrayList<MailAttacheEntry> attaches = attachmentsEditor.getNewAttachments();
        // The factory receives the current new attachments together with the paths.
        addAttachments(AttachmentEntriesFactory.fromNewPaths(Arrays.asList(filePaths), attaches));
        scrollAttachmentsToEnd();
    }

    private void attachFromCloud(Intent data) {
        addAttachments(AttachmentEntriesFactory.fromCloudResult(getContext(), data));
        scrollAttachmentsToEnd();
    }

    private void addMoney(AttachMoney money) {
        attachmentsEditor.setMoney(money);
    }

    private void cancelMoneyTransaction() {
        attachmentsEditor.removeMoney();
    }

    private void onHomePressed() {
        // An untouched screen closes at once; anything else asks whether to save a draft.
        if (isEmptyDraft()) {
            cancelEditing();
        } else {
            showSaveDraftDialog();
        }
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    private void refreshAddressBook() {
        setupAddressBookAdapter(toView);
        setupAddressBookAdapter(copyView);
        setupAddressBookAdapter(blindCopyView);
        setupAddressBookAdapter(copyBlindCopyView);
        // firstLaunch turns false after the first address book setup.
        if (firstLaunch) {
            firstLaunch = false;
        }
    }

    public boolean isScheduled() {
        // A stored date alone is not enough: scheduling must also still be supported.
        return scheduleSupported && sendDate != null;
    }

    @Nullable
    protected Date getSendDate() {
        return sendDate;
    }

    protected void setSendDate(@Nullable Date sendDate) {
        this.sendDate = sendDate;
        // Every date change also refreshes the schedule row and the send icon.
        updateScheduleLabels();
    }

    protected void onSendClicked() {
        // Ignored while a send is in progress or the activity is finishing; this path always
        // calculates scales first.
        if (!isSending() && !getActivity().isFinishing()) {
            sendOrSchedule(true);
        }
    }

    private void setupAddressBookAdapter(CompoundLetterView view) {
        if (view != null) {
            AutoCompleteTextView autoCompleteTextView = view.getAutoCompleteView();
            if (autoCompleteTextView != null) {
                // The field's previous adapter is removed from the list first, so the list keeps
                // one adapter per field.
                addressBookAdapters.remove(autoCompleteTextView.getAdapter());
            }

            AddressBookAdapter adapter = createAddressBookAdapter(view);
            addressBookAdapters.add(adapter);
            view.setAdapter(adapter);
            view.setContactClickListener(new ContactClickListener(this));
        }
    }

    @NonNull
    private AddressBookAdapter createAddressBookAdapter(CompoundLetterView view) {
        AutoCompleteTextView autoCompleteTextView = view.getAutoCompleteView();
        // The new adapter is seeded with the text already typed in the field.
        return AddressbookPermissionAdapter.create(getActivity(), showCounter,
                autoCompleteTextView != null ? autoCompleteTextView.getText().toString() : "");
    }

    private void refreshAutoCompleteDropDowns() {
        if (getActivity() != null && !isDetached()) {
            AutoCompleteTextView autoCompleteTextView;
            autoCompleteTextView = toView.getAutoCompleteView();
            // Only fields that have focus and typed text get their dropdown shown again.
            if (autoCompleteTextView.getText().toString().length() != 0 && autoCompleteTextView.isFocused()) {
                autoCompleteTextView.showDropDown();
            }
            autoCompleteTextView = copyView.getAutoCompleteView();
            if (autoCompleteTextView.getText().toString().length() != 0 && autoCompleteTextView.isFocused()) {
                autoCompleteTextView.showDropDown();
            }
            autoCompleteTextView = blindCopyView.getAutoCompleteView();
            if (autoCompleteTextView.getText().toString().length() != 0 && autoCompleteTextView.isFocused()) {
                autoCompleteTextView.showDropDown();
            }
        }
    }

    private void requestContactsSync() {
        dataManager.requestUrgentSync("com.my.mailbox.contacts");
    }

    @Analytics
    private void openCamera() {
        // The fragment serves as both the host and the listener, and the photo path returns
        // through setPhotoFilePath.
        createPhotoGetter().getPhoto(this, this);
        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Action", String.valueOf("Camera"));
        if (!(from instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(from).sendEvent("EditMessage_Attach_Action", map);
        }
    }

    private GetPhotoFromCamera createPhotoGetter() {
        // The front camera flag is passed on to GetPhotoFromCamera.
        boolean frontCamera = AccountAvatarAndNameFragment.hasFrontCamera((Context) getActivity());
        return new GetPhotoFromCamera(frontCamera);
    }

    @Override
    public void sendAvatarFile(String photoTitle) {
        // Nothing to do here.
    }

    @Override
    public void sendAvatarUri(String photoPath, long photoSize) {
        // Nothing to do here.
    }

    @Override
    public void setPhotoFilePath(String photoFilePath) {
        newPhotoFilePath = photoFilePath;
    }

    private void updateProgress(AttachmentsUploader.ProgressData progress) {
        LoadingProgressDialog dialog = findProgressDialog();
        // Updates only a progress dialog that is found by tag and currently shows progress; the
        // file name is ellipsized to the message view's current width.
        if (dialog != null && dialog.isProgressShown()) {
            TextView messageView = dialog.getMessageView();
            String fileName = progress.getAttachName();
            if (fileName != null) {
                dialog.setMessage(getString(R.string.uploading_attachment) + "\n"
                        + TextUtils.ellipsize(fileName, messageView.getPaint(), messageView.getWidth(), TextUtils.TruncateAt.END));
            } else {
                dialog.setMessage("");
            }
            // The maximum is always set, but the progress value only when the total is known.
            dialog.setMax((int) progress.getTotal());
            if (progress.hasTotal()) {
                dialog.setProgress((int) progress.getProgress());
            }
        }
    }

    @Nullable
    private LoadingProgressDialog findProgressDialog() {
        // Returns null while detached, so callers do nothing then.
        return isAdded() ? (LoadingProgressDialog) getFragmentManager().findFragmentByTag("progress_dialog") : null;
    }

    private void dismissProgressDialog() {
        LoadingProgressDialog dialog = findProgressDialog();
        if (dialog != null && dialog.isProgressShown()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    protected void onMessageSent(SendMessageParams params) {
        // The subclass hook runs before the screen closes.
        processSentMessage(params);
        closeCompose();
    }

    private void closeCompose() {
        Activity activity = getActivity();
        // A ComposeHost activity closes the compose screen itself; any other activity is finished.
        if (activity instanceof ComposeHost) {
            ((ComposeHost) activity).closeCompose();
        } else {
            activity.finish();
        }
    }

    protected void processSentMessage(SendMessageParams params) {
    }

    @Analytics
    private void cancelEditing() {
        // A newly created money transaction is cancelled before the activity finishes.
        cancelNewMoneyTransaction();
        getActivity().finish();
        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Action", String.valueOf("Cancel"));
        if (!(from instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(from).sendEvent("EditMessage_Action", map);
        }
    }

    private void cancelNewMoneyTransaction() {
        // Only the first money item is looked at, and only a new one is cancelled, with no
        // completion listener.
        Collection<MailAttacheMoney> money = getAttachedMoney();
        if (!money.isEmpty()) {
            MailAttacheMoney first = money.iterator().next();
            if (first.isNew()) {
                CommonDataManager.from(getContext()).cancelMoneyTransaction(first.getId(), null);
            }
        }
    }

    private class AttachButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The picker opens only while attached.
            if (isAdded()) {
                pickAttachFromGallery();
            }
        }
    }

    @Analytics
    protected void pickAttachFromGallery() {
        BaseToolbarActivity.hideKeyboard(getActivity());
        FilePickerFragment fragment = FilePickerFragment
                .newInstance(getCurrentLogin(), attachmentsEditor.hasMoney(), isScheduled(), getSendMessageType().toString());
        fragment.setTarget(this, RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER);
        fragment.show(getFragmentManager(), "PICKER_DIALOG");

        ContextWrapper from = isAdded() ? getActivity() : new AnalyticsExempt();
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        if (!(from instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(from).sendEvent("EditMessage_Attach_View", map);
        }
    }

    protected void showScheduleDialog() {
        DateTimePickerDialog dialog = new DateTimePickerDialog();
        // Times before now cannot be picked.
        dialog.setMinDate(new Date());
        Configuration.Schedule schedule = Locator.from(getContext()).locate(ConfigurationRepository.class).getConfiguration().getSchedule();

        // Preselects the current send date or now plus the configured delay in minutes, for
        // example a delay of 30 gives now + 1800000 ms.
        scheduleTime = isScheduled() ?
                sendDate.getTime() : new Date().getTime() + TimeUnit.SECONDS.toMillis(60) * schedule.getDelay();
        Bundle args = new Bundle();
        args.putInt("startDayOfWeek", Calendar.getInstance().getFirstDayOfWeek());
        args.putInt("themeResource", R.style.CaldroidMailApp);
        args.putBoolean("squareTextViewCell", false);
        args.putString("default_tab_name", schedule.getDefaultTab());
        args.putLong("selected_time", scheduleTime);

        dialog.setArguments(args);

        // A picker already shown under this tag prevents a second one.
        if (getFragmentManager().findFragmentByTag("DATE_TIME_PICKER_DIALOG") == null) {
            dialog.show(getFragmentManager(), "DATE_TIME_PICKER_DIALOG");
        }
    }

    protected void refreshScheduleState() {
        boolean wasSceduleSupported = scheduleSupported;
        scheduleSupported = isScheduleSupported();
        // Any flip of schedule support, either way, drops the chosen date and refreshes the
        // schedule views.
        if (wasSceduleSupported != scheduleSupported) {
            sendDate = null;
            updateScheduleLabels();
        }
    }

    protected String replaceSignature(String str, String oldSignature, String newSignature) {
        // Subclasses may override the replacement rule; by default only a signature at the very
        // end of the body is swapped.
        LOG.d(oldSignature + " > " + newSignature);
        return replaceTrailingSignature(str, oldSignature, newSignature);
    }

    private static String replaceTrailingSignature(String str, String oldSignature, String newSignature) {
        int pos = str.lastIndexOf(oldSignature);
        // Example: "Hi\n\n--\nA" with old "\n\n--\nA" and new "\n\n--\nB" gives "Hi\n\n--\nB";
        // text typed after the signature gives null. An empty old signature matches at the end and
        // appends the new one.
        if (pos > -1 && pos == str.length() - oldSignature.length()) {
            return str.substring(0, pos) + newSignature;
        } else {
            return null;
        }
    }

    protected static String replaceLeadingSignature(String str, String oldSignature, String newSignature) {
        int pos = str.indexOf(oldSignature);
        // Only the first occurrence is tried: it must start the body or follow a newline, and end
        // the body or be followed by a space or newline, otherwise the result is null.
        if (pos != -1 &&
                (pos <= 0 || str.charAt(pos - 1) == '\n')) {
            int signatureEnd = pos + oldSignature.length() - 1;
            if (signatureEnd == str.length() - 1 ||
                    (signatureEnd < str.length() &&
                            (str.charAt(signatureEnd + 1) == ' ' ||
                            str.charAt(signatureEnd + 1) == '\n'))) {
                // Example: "Best\nHi" with old "Best" and new "Regards" gives "Regards\nHi";
                // quoting keeps "$" and "\" in either signature literal.
                return str.replaceFirst(Pattern.quote(oldSignature), Matcher.quoteReplacement(newSignature));
            }
        }

        return null;
    }

    private void applySignatureChange() {
        if (signature != null) {
            String newSignature = getSignature();

            // A null result means the body no longer ends with the tracked signature, so tracking
            // stops and later account switches leave the body alone.
            String result = replaceSignature(getBodyText(), signature, newSignature);
            if (result == null) {
                signature = null;
            } else {
                signature = newSignature;
                bodyEdit.setText(result);
            }
        }
        // Runs even without a signature, since cloud support and therefore upload types depend on
        // the new login.
        updateAttachments();
    }

    protected boolean hasMoneyWarning() {
        // False while the editor does not exist yet.
        return attachmentsEditor != null && attachmentsEditor.hasMoney();
    }

    protected void refreshAttachments() {
        int visibilityValue = hasAttachmentsOrMoney() ? View.VISIBLE : View.GONE;
        List<MailAttacheEntry> mailAttaches = new ArrayList<>(attachmentsEditor.getAttachments());

        // The count label includes money items, and is set only when there is something to show.
        if (hasAttachmentsOrMoney()) {
            attachCountLabel.setText(AttachmentHelper.getAttachmentsLabelText(getActivity(), mailAttaches.size() + getAttachedMoney().size(), mailAttaches));
        }
        attachmentsGallery.setVisibility(visibilityValue);
        rootView.findViewById(R.id.attachments_label).setVisibility(visibilityValue);
        rootView.findViewById(R.id.gray_line_divider3).setVisibility(visibilityValue);
        // Runs last, so the money warning can override the divider visibility set just above.
        updateMoneyWarning();
    }

    private boolean hasAttachmentsOrMoney() {
        return hasAttachments() || !getAttachedMoney().isEmpty();
    }

    protected boolean hasAttachments() {
        return getAttachmentsCount() > 0;
    }

    private void updateMoneyWarning() {
        boolean hasMoney = attachmentsEditor.hasMoney();
        int visibility = hasMoney ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.money_warning).setVisibility(visibility);

        if (hasMoney) {
            // With money the divider becomes INVISIBLE, keeping its space, and the notice divider
            // is removed.
            rootView.findViewById(R.id.gray_line_divider3).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.notice_warning_divider).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.warning_message)).setText(R.string.transaction_notice_text);
        }
    }

    private static ArrayList<String> addressesToStrings(List<ParsedAddress> recepients) {
        ArrayList<String> res = new ArrayList<String>();
        for (ParsedAddress recepient : recepients) {
            // restoreRecipients parses these strings back with AddressParser.
            res.add(recepient.toString());
        }
        return res;
    }

    private static final class AuthCheckEvent extends FragmentAccessEvent<NewMailFragment> {

        protected AuthCheckEvent(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder hodler) throws AccessibilityException {
            CommonDataManager dataManager;
            dataManager = getDataManagerOrThrow();
            // Throws when authorization is missing; otherwise the event completes.
            dataManager.checkAuthAccessOrThrow();
            onEventComplete();
        }

    }

    private EditableLetterView.FocusDownListener focusDownListener = new EditableLetterView.FocusDownListener() {

        @Override
        public void onFocusDown(View currentView) {
            int nextViewID = currentView.getNextFocusDownId();
            if (nextViewID != View.NO_ID) {
                final View nextView = getView().findViewById(nextViewID);
                if (nextView != null) {
                    // Posting defers the focus request until the current event has been handled.
                    nextView.post(new Runnable() {
                        @Override
                        public void run() {
                            nextView.requestFocus();
                        }
                    });
                }
            }
        }
    };

    protected int getAttachmentsToScaleCount() {
        if (isCloudUploadSupported()) {
           // With cloud upload only attachments that stay regular count toward the limit of 100;
           // otherwise all attachments count.
           return CollectionUtils.select(attachmentsEditor.getAttachments(), new Predicate<MailAttacheEntry>() {
                @Override
                public boolean evaluate(MailAttacheEntry entry) {
                    return entry.getUploadType() == UploadType.DEFAULT;
                }
            }).size();
        } else {
            return getAttachmentsCount();
        }
    }

    /**
     * Continues the send or draft flow once the scale calculation finishes, and is kept as a
     * detachable so it reaches the fragment through DetachableCompleteListener.
     */
    private static class CalcScalesListener extends DetachableCompleteListener<NewMailFragment> {
        private static final long serialVersionUID = 1339993629672318346L;
        private final RequestCode requestCode;

        public CalcScalesListener(NewMailFragment fragment, RequestCode requestCode) {
            super(fragment);
            this.requestCode = requestCode;
        }

        @Override
        public void onComplete(@NonNull NewMailFragment fragment, Command cmd) {
            fragment.dismissScaleProgress();
            // A cancelled calculation ends the flow; otherwise scale options lead to a dialog, and
            // with none the flow goes straight to sending or draft saving, chosen by request code.
            if (!cmd.isCancelled()) {
                CalcImageAttachSizes.AttachScalesData data = (CalcImageAttachSizes.AttachScalesData) cmd.getResult();
                if (data.hasScaledAttachments()) {
                    fragment.handleScaleResult(data, requestCode);
                } else if (requestCode == RequestCode.SELECT_SCALE) {
                    fragment.sendMail();
                } else if (requestCode == RequestCode.SELECT_DRAFT_SCALE) {
                    fragment.saveInDrafts();
                }
            }
            // Removed in every case, so it is not notified again.
            fragment.removeDetachable(this);
        }
    }

    private void showScaleProgress(CancellableCommand command) {
        scaleProgressDialog = ScaleProgressDialog.newInstance(getActivity());
        // The dialog holds the command so it can cancel it, and its tag lets onActivityCreated
        // find it after recreation.
        scaleProgressDialog.setCommand(command);
        scaleProgressDialog.setTargetFragment(this, RequestCode.CANCEL_LOADING.id());
        getFragmentManager()
                .beginTransaction()
                .add(scaleProgressDialog, "scale_progress_dialog")
                .commitAllowingStateLoss();
    }

    private void dismissScaleProgress() {
        if (scaleProgressDialog != null) {
            scaleProgressDialog.dismissAllowingStateLoss();
            // Clearing the field lets calculateScales run again.
            scaleProgressDialog = null;
        }
    }

    @LogConfig(logLevel = Level.D, logTag = "ProgressHandler")
    public static class ProgressHandler extends ProgressDetachable<NewMailFragment, AttachmentsUploader.ProgressData> {
        private static final long serialVersionUID = 7454531431192648885L;
        private static final transient Log LOG = Log.getLog(ProgressHandler.class);

        public ProgressHandler(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onProgressUpdate(AttachmentsUploader.ProgressData objects) {
            // Hands upload progress to the fragment's progress dialog through updateProgress.
            getProgressTarget().updateProgress(objects);
        }
    }

    protected void showTooManyAttachesDialog() {
        dismissTooManyAttachesDialog();
        tooManyAttachesDialog = createTooManyAttachesDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming runs the scale calculation and then the normal send path anyway.
                calculateScales(RequestCode.SELECT_SCALE);
            }
        });
        tooManyAttachesDialog.show();
        // Any progress dialog is dismissed once this dialog is up.
        dismissProgressDialog();
    }

    private DialogBuilderFactory createTooManyAttachesDialog(DialogInterface.OnClickListener sm) {

        DialogBuilderFactory.AlertBuilder builder = new DialogBuilderFactory.AlertBuilder(getActivity());
        builder.setTitle(R.string.error)
                .setMessage(getString(R.string.new_letter_too_many_attachments,
                        String.valueOf(100)))
                .setCancelable(true)
                .setPositiveButton(R.string.new_letter_send, sm)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    private void dismissTooManyAttachesDialog() {
        if (tooManyAttachesDialog != null) {
            tooManyAttachesDialog.dismiss();
            tooManyAttachesDialog = null;
        }
    }

    private boolean isScaleDialogShown() {
        return scaleProgressDialog != null;
    }

    private void calculateScales(RequestCode requestCode) {
        // Returns early while a calculation is running, so repeated taps start no second one.
        if (isScaleDialogShown()) {
            return;
        }
        final CalcScalesListener calcScalesListener = new CalcScalesListener(this, requestCode);
        // The listener is registered as a detachable before the command starts, and the future
        // delivers completion on the main thread.
        addDetachable(calcScalesListener);
        final CalcImageAttachSizes cmd = new CalcImageAttachSizes(getActivity(),
                dataManager.getMailboxContext(),
                attachmentsEditor.getNewAttachments());
        CommandFuture<Object> future = cmd.execute(RequestArbiter.from(getContext()));
        showScaleProgress(future);
        future.observe(MainThreadProvider.get(), new CommandCompleteCallback<Object>() {
            @Override
            public void onComplete() {
                calcScalesListener.onCommandComplete(cmd);
            }
        });
    }

    private void handleScaleResult(CalcImageAttachSizes.AttachScalesData data, RequestCode requestCode) {
        AttachScaleDialog.Builder builder = new AttachScaleDialog.Builder(data, isCloudUploadSupported());
        // Without scale options the attachments are too big to send, and an error snackbar
        // replaces the dialog.
        if (builder.hasScaleOptions()) {
            showScaleDialog(builder, requestCode);
        } else {
            SnackbarFactory.from(getContext())
                    .newMessage()
                    .withHost(this)
                    .withTextRes(R.string.attachments_too_big)
                    .asError()
                    .show();
        }
    }

    private void showScaleDialog(AttachScaleDialog.Builder builder, RequestCode requestCode) {
        ActionListDialog dialog = builder.create(R.string.scale_attach_dialog_title);
        // The chosen scaling returns with the same request code and is applied in
        // onActivityResult.
        dialog.setTarget(this, requestCode);
        getFragmentManager()
                .beginTransaction()
                .add(dialog, "compress_dialog")
                .commitAllowingStateLoss();
    }

    protected void sendOrSchedule(boolean attachmnetsScaled) {
        // Checks run in order: expired money first, then the count limit, and only then scaling or
        // sending; the send trace starts only in the last case.
        if (hasExpiredMoney()) {
            showExpiredMoneyDialog(new SendAction());
        } else if (getAttachmentsToScaleCount() > 100) {
            showTooManyAttachesDialog();
        } else {
            if (attachmnetsScaled) {
                calculateScales(RequestCode.SELECT_SCALE);
            } else {
                sendMail();
            }

            PerformanceMonitor.getInstance(getContext())
                    .getSendMessageTrace()
                    .start();
        }

    }

    private boolean hasExpiredMoney() {
        // True when any attached money has expired.
        return !CollectionUtils.select(MoneyToViewModelConverter.convert(attachmentsEditor.getMoney()),
                new Predicate<AttachMoneyViewModel>() {
                    @Override
                    public boolean evaluate(AttachMoneyViewModel attachMoneyViewModel) {
                        return attachMoneyViewModel.isExpired();
                    }
                }).isEmpty();
    }

    private void showExpiredMoneyDialog(final ActionCallback action) {
        DialogBuilderFactory.AlertBuilder builder = new DialogBuilderFactory.AlertBuilder(getActivity());
        builder.setTitle(R.string.error)
                .setMessage(getString(R.string.send_mail_with_invalid_transaction))
                .setCancelable(true)
                .setPositiveButton(R.string.send_mail_without_money, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Money is removed before the action runs again, so the repeated checks
                        // find no expired money.
                        attachmentsEditor.removeMoney();
                        action.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private static class PinCheckEvent extends PermissionCheckEvent<NewMailFragment> {
        private static final long serialVersionUID = 34645734698522L;

        protected PinCheckEvent(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder hodler) throws AccessibilityException {
            // The superclass checks run first, then the PIN check, and only then is the photo
            // attached.
            super.access(hodler);
            CommonDataManager dataManager = getDataManagerOrThrow();
            dataManager.checkPinAccess();
            getFragmentOrThrow().attachNewPhoto();
            onEventComplete();
        }

    }

    private class SendAction implements ActionCallback {
        @Override
        public void execute() {
            // Goes back through onSendClicked, so the sending guard applies again.
            onSendClicked();
        }
    }

    private class SaveDraftAction implements ActionCallback {
        @Override
        public void execute() {
            // Runs the draft path again after expired money was removed.
            saveDraft();
        }
    }

    interface ActionCallback {
        void execute();
    }

    public boolean isEmptyDraft() {
        // Empty means no attachment changes, no recipients in the to, copy and blind-copy fields,
        // an empty subject and a body exactly equal to the current signature.
        return !attachmentsEditor.hasChanges() &&
                TextUtils.isEmpty(toView.getRecipientsText()) &&
                TextUtils.isEmpty(copyView.getRecipientsText()) &&
                TextUtils.isEmpty(blindCopyView.getRecipientsText()) &&
                getBodyText().equals(getSignature()) &&
                subjectEdit.getText().length() == 0;
    }

    public void saveDraft() {
        // Drafts always go through the scale calculation unless expired money must be dealt with
        // first.
        if (hasExpiredMoney()) {
            showExpiredMoneyDialog(new SaveDraftAction());
        } else {
            calculateScales(RequestCode.SELECT_DRAFT_SCALE);
        }
    }

    public void showSaveDraftDialog() {
        ConfirmDialog confirmDialog = ConfirmDialog.create(
                R.string.mapp_save_draft_progress,
                R.string.mapp_save_draft,
                R.string.yes,
                R.string.no);
        // Yes returns OK and saves the draft; any other answer ends editing through cancelEditing.
        confirmDialog.setTarget(this, RequestCode.SAVE_DRAFT);

        getFragmentManager()
                .beginTransaction()
                .add(confirmDialog, "save_draft")
                .commitAllowingStateLoss();
    }

    @Override
    public boolean hasWebContent() {
        // The message container's web view is not used on this screen.
        return false;
    }

}
