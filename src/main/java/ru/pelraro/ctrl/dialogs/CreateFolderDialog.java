/*
 * Creates a mail folder, first asking the user for its name when no name is known. One newInstance
 * takes a complete folder. The other builds a folder holding only the account name and stores the
 * existing folders through FolderNameInput. While FolderNameInput.isAsking is true, onCreateDialog
 * shows a name prompt instead of the progress dialog and startOperation does nothing. Otherwise
 * startOperation runs a CreateFolderEvent that sends the "folder" argument to the data manager.
 * onComplete passes the command to handleResult and then dismisses; access granted, access denied
 * and cancellation only dismiss.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.ErrorAnalyzer;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.SnackbarFactory;

public class CreateFolderDialog extends MessageDialog {

    /**
     * Declared to return MessageDialog, but the object is always a CreateFolderDialog; the other
     * newInstance relies on that for its cast.
     */
    public static MessageDialog newInstance(MailBoxFolder folder) {
        MessageDialog dialog = new CreateFolderDialog();
        Bundle args = createArgs(0, R.string.folder_creating_progress, folder);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Asks for the name of a new folder of the account first (see FolderNameInput).
     */
    public static CreateFolderDialog newInstance(String accountName, List<MailBoxFolder> folders) {
        // At this point the folder has only its account name set.
        MailBoxFolder folder = new MailBoxFolder();
        folder.setAccountName(accountName);
        CreateFolderDialog dialog = (CreateFolderDialog) newInstance(folder);
        // getArguments() is the bundle that newInstance(folder) set, so the folder list is stored
        // next to the "folder" entry.
        FolderNameInput.putFolders(dialog.getArguments(), folders);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The same fragment shows either the name prompt or the progress dialog, depending on
        // FolderNameInput.isAsking at the moment the dialog is created.
        return FolderNameInput.isAsking(this)
                ? FolderNameInput.create(this, R.string.folder_create_title, "folder")
                : super.onCreateDialog(savedInstanceState);
    }

    /**
     * The "folder" key is read back in CreateFolderEvent.access, so both places must use the same
     * key.
     */
    protected static Bundle createArgs(int titleId, int messageId, MailBoxFolder folder) {
        Bundle args = createArgsWithMessageId(titleId, messageId);
        args.putSerializable("folder", folder);
        return args;
    }

    @Override
    protected void startOperation() {
        // MessageDialog calls startOperation from onCreate, so this guard keeps the command from
        // being sent while the name is still being asked for.
        if (FolderNameInput.isAsking(this)) {
            return;
        }
        CreateFolderEvent createFolderEvent = new CreateFolderEvent(this);
        executeAccessEvent(createFolderEvent);
    }

    private void handleResult(Command command) {
        if (CommandStatusUtils.statusOK(command.getResult())) {
            // Success shows a snackbar and sends RESULT_OK; failure goes to reportError and sends
            // no result.
            SnackbarFactory.from(getContext()).create().setMessage(R.string.add_folder_status_ok).show();
            sendResultCode(Activity.RESULT_OK);
        } else {
            reportError(command);
        }
    }

    @Analytics
    private void reportError(Command command) {
        ErrorNotifier.from(getContext()).create().setMessage(R.string.add_folder_status_error).show();

        // When detached, an AnalyticsExempt is used as the context, so the event below is not
        // tracked; the analyzer can also ask to skip it.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<String, String>();
        ErrorAnalyzer analyzer = new ErrorAnalyzer();
        params.put("Error", String.valueOf(analyzer.analyze(command)));
        boolean skipEvent = analyzer.shouldSkip();
        if (!(context instanceof AnalyticsExempt) && !skipEvent) {
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Error", params);
        }
    }

    private static class CreateFolderEvent extends DialogFragmentAccessEvent<CreateFolderDialog> {

        private static final long serialVersionUID = -4030519178405027140L;

        protected CreateFolderEvent(CreateFolderDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CreateFolderDialog dialog = getFragmentOrThrow();
            MailBoxFolder folder = (MailBoxFolder) dialog.getArguments().getSerializable("folder");
            getDataManagerOrThrow().createFolder(holder, folder, this);

        }

        @Override
        public void onComplete(@NonNull CreateFolderDialog fragment, Command command) {
            // The result is handled before the dismissal, while the fragment is still showing.
            fragment.handleResult(command);
            fragment.dismissAllowingStateLoss();
        }

        @Override
        public void onAccessDenied() {
            // Uses getFragmentOrThrow, whereas onAccessed and onCancelled check getFragment for
            // null before dismissing.
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            CreateFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public boolean onCancelled() {
            CreateFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }
    }

}
