/*
 * A feedback composer built on the new-mail screen. It hides the address, copy and subject rows,
 * fills the body with a block of device, app, account, network, locale and time-zone details, and
 * sends plain text to a fixed address or one overridden by a preference. The subject is built from
 * the Android release, device model, app name and version, plus the subject field's text. When the
 * debug-info checkbox is ticked, sending first runs a DebugInfoCommand through
 * CollectDebugInfoEvent while a progress dialog is shown. On success the returned file is kept in
 * debugInfoFile, added to the attachments and sent, and after the message is processed the file is
 * handed to ClearCacheCmd.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;
import com.my.mail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.CollectDebugInfoDialog;
import ru.pelraro.ctrl.dialogs.FeedbackClosingDialog;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.utils.ActionRunner;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.ClearCacheCmd;
import ru.pelraro.mailbox.cmd.DebugInfoCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.ui.RequestCode;

public class FeedbackFragment extends NewMailFragment
{
    /**
     * The prefilled body text from buildDebugBody, kept so validateBody can pass it to
     * FeedbackBodyValidator together with the current body.
     */
    private String defaultBody;
    private CheckBox debugInfoCheckBox;
    /**
     * Written only by sendWithDebugFile: null for a send without debug info, otherwise the file
     * that DebugInfoCommand returned. getAttachmentsEditor and processSentMessage both read it.
     */
    private File debugInfoFile;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // SOFT_INPUT_ADJUST_RESIZE resizes the window's content to make room for the keyboard
        // instead of panning it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.createWebView(inflater, container, savedInstanceState);
        // These rows are hidden because fillSendParams sets the recipient and subject itself and
        // forces cc and bcc to empty strings.
        view.findViewById(R.id.to).setVisibility(View.GONE);
        view.findViewById(R.id.copy).setVisibility(View.GONE);
        view.findViewById(R.id.blind_copy).setVisibility(View.GONE);
        view.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
        view.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
        view.findViewById(R.id.gray_line_divider3).setVisibility(View.GONE);
        view.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
        view.findViewById(R.id.gray_line_divider_5).setVisibility(View.GONE);
        view.findViewById(R.id.theme_layout).setVisibility(View.GONE);
        view.findViewById(R.id.subject).setVisibility(View.GONE);
        view.findViewById(R.id.subject_label).setVisibility(View.GONE);

        // This checkbox is made visible only here; sendMail reads it to decide whether debug info
        // is collected before sending.
        debugInfoCheckBox = (CheckBox)view.findViewById(R.id.checkbox_attach_debug_information);

        debugInfoCheckBox.setVisibility(View.VISIBLE);

        EditText bodyEditView = (EditText)view.findViewById(R.id.mailbox_create_new_body);
        // defaultBody is rebuilt on every view creation, so validateBody always compares against
        // the text this field started with.
        defaultBody = buildDebugBody();
        bodyEditView.setText(defaultBody);

        return view;
    }

    private UserDataValidator.Result validateBody()
    {
        String body = bodyEdit.getText().toString();
        // A new validator is made on each call, seeded with the prefilled text.
        return new FeedbackBodyValidator(defaultBody).getValidationResult(body);
    }

    @Override
    protected List<UserDataValidator.Result> getSendValidationResults()
    {
        // The body is the only field validated, since the address and subject rows are hidden.
        List<UserDataValidator.Result> results = new ArrayList<UserDataValidator.Result>();
        results.add(validateBody());
        return results;
    }

    @Override
    protected void fillSendParams(SendMessagePersistParamsImpl params)
    {
        // The recipient comes from getFeedbackAddress, not from the hidden address field.
        params.setTo(getFeedbackAddress());
        params.setSubject(getSubject());
        params.setMessageBodyPlain(getBodyText());
        params.setCc("");
        params.setBcc("");
        params.setLogin(getCurrentLogin());
        // This calls the overridden getAttachmentsEditor, so the saved state includes
        // debugInfoFile when one was collected.
        params.saveAttachmentsEditorState(getAttachmentsEditor().getState());
        params.setSendMessageType(getSendMessageType());
    }

    @Override
    protected AttachmentsEditor getAttachmentsEditor()
    {
        // Each call builds a new AttachmentsEditor from the base editor and adds the debug file to
        // it. With no debug file, the base editor is returned as is.
        AttachmentsEditor attachmentsEditor = super.getAttachmentsEditor();
        if (debugInfoFile != null)
        {
            attachmentsEditor = new AttachmentsEditor(attachmentsEditor);
            attachmentsEditor.add(debugInfoFile);
        }
        return attachmentsEditor;
    }

    private String getFeedbackAddress()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A non-empty value under this preference key replaces the feedback_email resource. An
        // empty or missing value falls back to the resource.
        final String feedbackAddress = preferences.getString("preference_feedback_account_override", "");
        return TextUtils.isEmpty(feedbackAddress) ? getString(R.string.feedback_email) : feedbackAddress;
    }

    private String getSubject()
    {
        // Fields are joined by "|". For example, Android 9 on model X, app name A, version 1.0 and
        // subject text "hi" give "App|Android 9|X|A 1.0, google|hi".
        String subject = "App|Android " + Build.VERSION.RELEASE + "|" + Build.MODEL + "|"
                + getActivity().getResources().getString(R.string.about_dialog_app_name) + " "
                + getActivity().getResources().getString(R.string.app_version) + ", google" + "|"
                + subjectEdit.getText().toString();
        return subject;
    }

    private String buildDebugBody()
    {
        // The leading three newlines in the return value leave blank space above this block for
        // the user; isEmptyDraft checks for that prefix.
        String android = "=====\n" + getString(R.string.feedback_please_text) + "=====\n";
        String os = getString(R.string.feedback_os) + Build.VERSION.RELEASE + ", " + Build.DISPLAY + "\n";
        // GOOGLE_PLAY_SERVICES_VERSION_CODE is the client library's compile-time constant, not the
        // version installed on the device.
        String gms = getString(R.string.google_play_services) + ": "
                + Integer.toString(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) + "\n";
        String device = getString(R.string.feedback_device) + getDeviceName() + "\n";
        String app = getString(R.string.feedback_app)
                + getActivity().getResources().getString(R.string.app_version) + ", " + "google" + "\n";
        String user = getString(R.string.feedback_user) + getUserLogins() + "\n";
        // The count and the login list both come from dataManager.getAccounts().
        String accountsCount = getString(R.string.feedback_accounts_count) + dataManager.getAccounts().size() + "\n";
        String connectionType = getString(R.string.feedback_net_status)
                + getNetworkStatus(getActivity().getApplicationContext()) + "\n";
        String language = getString(R.string.feedback_language);
        String country = getString(R.string.feedback_country);

        // getISO3Language and getISO3Country throw MissingResourceException when no three-letter
        // code exists. In that case the catch appends the locale's full string form to both lines
        // instead.
        try
        {
            language = language + getResources().getConfiguration().locale.getISO3Language() + "\n";
            country = country + getResources().getConfiguration().locale.getISO3Country() + "\n";
        }
        catch (MissingResourceException e)
        {
            language = language + getResources().getConfiguration().locale + "\n";
            country = country + getResources().getConfiguration().locale + "\n";
        }

        String timezone = getString(R.string.time_zone)
                + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + " "
                + TimeZone.getDefault().getID() + "\n";
        // The sections always appear in this fixed order, each ending in a newline, after three
        // leading newlines.
        return "\n\n\n" + android + os + gms + device + app + user + accountsCount + connectionType + language
                + country + timezone;
    }

    private String getUserLogins()
    {
        StringBuilder sb = new StringBuilder();
        // Every login is followed by ", " and removeTrailingSeparator drops the last one. Logins a
        // and b give "a, b"; no accounts give "".
        for (MailboxProfile profile : getAccounts())
            sb.append(profile.getLogin()).append(", ");
        return removeTrailingSeparator(sb).toString();
    }

    private static StringBuilder removeTrailingSeparator(StringBuilder sb)
    {
        // The separator is always appended last, so its last index marks the trailing one. For "a,
        // b, " the index is 4, and replacing 4..6 leaves "a, b". For an empty builder the index is
        // -1 and the builder is returned unchanged.
        int start = sb.lastIndexOf(", ");
        if (start < 0)
            return sb;
        return sb.replace(start, sb.length(), "");
    }

    private List<MailboxProfile> getAccounts()
    {
        return dataManager.getAccounts();
    }

    /**
     * Static, so any Context works. It returns the Wi-Fi label for TYPE_WIFI, the mobile subtype
     * name for TYPE_MOBILE, the unknown label for other connected types, and the no-connection
     * label when there is no active network or it is not connected or connecting.
     */
    public static String getNetworkStatus(Context c)
    {
        ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // The final else belongs to this outer if, because the inner if/else-if/else chain is one
        // complete statement.
        if (ni != null && ni.isConnectedOrConnecting())
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                return c.getString(R.string.feedback_wifi_connection);
            else if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                return ni.getSubtypeName();
            else
                return c.getString(R.string.feedback_unknown_connection);
        else
            return c.getString(R.string.feedback_no_connection);
    }

    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This avoids repeating the brand: manufacturer "Acme" with model "Acme One" gives "Acme
        // One", while model "One" gives "Acme One". The prefix check is case-sensitive.
        if (model.startsWith(manufacturer))
            return model;
        else
            return manufacturer + " " + model;
    }

    @Override
    public boolean isEmptyDraft()
    {
        // The draft counts as empty only when attachments are unmodified, the body still starts
        // with the three newlines from buildDebugBody, and the subject is empty. The attachments
        // editor checked here is the overridden one.
        return !getAttachmentsEditor().isModified()
                && bodyEdit.getText().toString().startsWith("\n\n\n")
                && subjectEdit.getText().toString().length() == 0;
    }

    @Override
    public void showSaveDraftDialog()
    {
        ActionRunner.with(getActivity()).setAction(new Runnable() {
            @Override
            public void run() {
                new FeedbackClosingDialog().show(getFragmentManager(), "feedback_closing_dialog");
            }
        }).run();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The attach item is added before the base class adds its own items.
        addAttachMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void addAttachMenuItem(Menu menu)
    {
        MenuItem action = menu.add(0, R.id.action_add_attach, 0, R.string.action_attach_add);
        action.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        action.setIcon(R.drawable.ic_action_attach);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_add_attach:
                pickAttachFromGallery();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Analytics
    @Override
    protected void sendMail()
    {
        // debugInfoCheckBox is null until createWebView runs. In that case the mail is sent
        // without debug info.
        if (debugInfoCheckBox != null && debugInfoCheckBox.isChecked()) {
            CollectDebugInfoEvent event = new CollectDebugInfoEvent(this);
            // With the box ticked, sending is deferred. CollectDebugInfoEvent continues to
            // sendWithDebugFile only when the command finishes uncancelled with CommandStatus.OK.
            executeAccessEvent(event);
        } else {
            // Passing null also clears any debug file left over from an earlier send attempt.
            sendWithDebugFile(null);
        }
        // the event is tracked only while the fragment is attached
        ContextWrapper context;
        // getActivity is used only while attached. Otherwise an AnalyticsExempt stands in, and the
        // instanceof check below skips tracking.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        // The tracked event carries a single parameter, Action=Send.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Send"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Feedback_Action", params);
        }
    }

    /**
     * Called from CollectDebugInfoEvent.access with the running command. commitAllowingStateLoss
     * lets the dialog be added even after the fragment's state has been saved.
     */
    void collectDebugInfo(CancellableCommand command) {
        CollectDebugInfoDialog dialog = CollectDebugInfoDialog.newInstance(getActivity());
        dialog.setCommand(command);
        dialog.setTargetFragment(this, RequestCode.COLLECT_DEBUG_INFO.id());
        getFragmentManager().beginTransaction().add(dialog, "collecting_debug_info").commitAllowingStateLoss();
    }

    void dismissCollectDebugInfoDialog() {
        // The tag matches the one used in collectDebugInfo. If the dialog is already gone, nothing
        // happens.
        Fragment f = getFragmentManager().findFragmentByTag("collecting_debug_info");
        if (f != null) {
            CollectDebugInfoDialog dialog = (CollectDebugInfoDialog) f;
            dialog.dismissAllowingStateLoss();
        }
    }

    private void sendWithDebugFile(File debugFile) {
        // The field is set before the base send runs, so getAttachmentsEditor and
        // processSentMessage see the file for this send.
        debugInfoFile = debugFile;
        super.sendMail();
    }

    @Override
    protected void processSentMessage(SendMessageParams sendMessage) {
        super.processSentMessage(sendMessage);
        if (debugInfoFile != null) {
            // Once the message is processed, the collected debug file is passed to ClearCacheCmd.
            dataManager.submitRequest(new ClearCacheCmd(Collections.singletonList(debugInfoFile)));
        }
    }

    /**
     * Collects debug info outside the fragment's lifecycle, then reports back to the fragment
     * through onComplete.
     */
    public static class CollectDebugInfoEvent extends FragmentAccessEvent<FeedbackFragment> {

        private static final long serialVersionUID = -5773375673802394317L;

        protected CollectDebugInfoEvent(FeedbackFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            Context context = getFragmentOrThrow().getContext();
            DebugInfoCommand command = new DebugInfoCommand(context);
            // This event is passed as the listener, and onComplete below receives the finished
            // command.
            CommandFuture future = getDataManagerOrThrow().submitRequest(command, this);
            getFragmentOrThrow().collectDebugInfo(future);
        }

        @Override
        public void onComplete(@NonNull FeedbackFragment fragment, Command command) {
            super.onComplete(fragment, command);
            // The cast assumes an OK result carries a File. The dialog is dismissed whether or not
            // the mail was sent.
            if (!command.isCancelled() && command.getResult() instanceof CommandStatus.OK) {
                fragment.sendWithDebugFile(((CommandStatus<File>) command.getResult()).getData());
            }
            fragment.dismissCollectDebugInfoDialog();
        }

    }
}
