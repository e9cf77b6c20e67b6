/*
 * Runs a folder rename behind a progress dialog. The folder is stored in the arguments under
 * "extra_folder", and startOperation launches a serializable access event that reads it back and
 * passes it to the data manager's updateFolder. While FolderNameInput.isAsking reports true,
 * onCreateDialog builds the name-input dialog instead and startOperation does nothing, so the
 * rename runs only once that check is false. Every event callback shown here dismisses the dialog.
 * onComplete then hands the command to handleResult, which shows a snackbar and either reports
 * RESULT_OK or shows an error and logs an analytics event.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.ErrorAnalyzer;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.SnackbarFactory;

public class RenameFolderDialog extends MessageDialog {

    /**
     * Icon id 0 and the renaming-progress message go through createArguments, which also stores
     * the folder; no folder list is added on this path.
     */
    public static RenameFolderDialog newInstance(MailBoxFolder folder) {
        RenameFolderDialog dialog = new RenameFolderDialog();
        Bundle args = createArguments(0, R.string.folder_renaming_progress, folder);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Asks for the folder's new name first (see FolderNameInput).
     */
    public static RenameFolderDialog newInstance(MailBoxFolder folder, List<MailBoxFolder> folders) {
        RenameFolderDialog dialog = newInstance(folder);
        // The list is written into the same bundle returned by getArguments, so it travels with
        // the fragment's arguments next to "extra_folder".
        FolderNameInput.putFolders(dialog.getArguments(), folders);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The "extra_folder" key is passed on so the input dialog works on the same argument entry
        // that createArguments wrote and the access event later reads.
        return FolderNameInput.isAsking(this)
                ? FolderNameInput.create(this, R.string.folder_rename_title, "extra_folder")
                : super.onCreateDialog(savedInstanceState);
    }

    /**
     * Protected and static so subclasses can build the same layout: the message-id bundle plus the
     * folder serialized under "extra_folder".
     */
    protected static Bundle createArguments(int iconId, int messageId, MailBoxFolder folder) {
        Bundle args = createArgsWithMessageId(iconId, messageId);
        args.putSerializable("extra_folder", folder);
        return args;
    }

    @Override
    protected void startOperation() {
        // This guard keeps the access event from running while the name-input dialog is the one
        // being shown.
        if (!FolderNameInput.isAsking(this)) {
            executeAccessEvent(new RenameFolderAccessEvent(this));
        }
    }

    /**
     * Success is decided only by CommandStatusUtils.statusOK on the command's result. Only that
     * branch sends a result code to the target; failures send none.
     */
    private void handleResult(final Command result) {
        if (CommandStatusUtils.statusOK(result.getResult())) {
            SnackbarFactory.from(getContext()).newMessage().setMessage(R.string.rename_folder_status_ok).show();
            sendResultCode(Activity.RESULT_OK);
        } else {
            showError(result);
        }
    }

    @Analytics
    private void showError(final Command result) {
        // A missing-folder status gets its own snackbar. Any other failure goes through
        // ErrorNotifier with the generic rename error.
        if (result.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
            SnackbarFactory.from(getContext()).newMessage().setMessage(R.string.rename_folder_status_not_exits).markAsError().show();
        } else {
            ErrorNotifier.from(getContext()).newMessage().setMessage(R.string.rename_folder_status_error).markAsError().show();
        }

        // When the fragment is no longer added, an AnalyticsExempt object is used instead of the
        // activity, and the check below then skips logging.
        ContextWrapper activity = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> map = new LinkedHashMap<>();
        ErrorAnalyzer errorAnalyzer = new ErrorAnalyzer();
        // The error code and the unicode flag come from the same analyzer instance, queried in
        // this order.
        final int errNo = errorAnalyzer.getErrorCode(result);
        map.put("Error", String.valueOf(errNo));
        boolean isUnicodeError = errorAnalyzer.isUnicodeError();

        // Logging happens only when the fragment was added and the error is not a unicode error.
        // The map has a single entry, e.g. {"Error": "5"} for error code 5.
        if (!(activity instanceof AnalyticsExempt) && !isUnicodeError) {
            final AnalyticsTracker analyticsTracker = AnalyticsTracker.from(activity);
            analyticsTracker.logEvent("Settings_Folders_Error", map);
        }
    }

    /**
     * Serializable event bound to the dialog through DialogFragmentAccessEvent, hence the fixed
     * serialVersionUID.
     */
    private static class RenameFolderAccessEvent extends DialogFragmentAccessEvent<RenameFolderDialog> {
        private static final long serialVersionUID = -7126642548028962846L;

        protected RenameFolderAccessEvent(RenameFolderDialog dialog) {
            super(dialog);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The folder is read from the arguments at access time, and the event passes itself as
            // the callback for updateFolder.
            MailBoxFolder folder = (MailBoxFolder) getFragmentOrThrow().getArguments().getSerializable("extra_folder");
            getDataManagerOrThrow().updateFolder(accessCallBackHolder, folder, RenameFolderAccessEvent.this);
        }

        @Override
        public void onAccessed() {
            // Base handling runs first. The dialog is closed only if getFragment still returns it,
            // which is why a null check is needed.
            super.onAccessed();
            RenameFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            RenameFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack callback, MailBoxFolder folder) {
            // Unlike the other callbacks, this one requires the fragment. It reports result code
            // 101 with the denied folder, so the receiver can tell it apart from RESULT_OK, and it
            // marks the event logically complete.
            RenameFolderDialog renameFolderDialog = getFragmentOrThrow();
            renameFolderDialog.dismissAllowingStateLoss();
            Intent intent = new Intent();
            intent.putExtra("extra_folder", (Serializable) folder);
            renameFolderDialog.sendResult(101, intent);
            SnackbarFactory.from(getAppContextOrThrow()).newMessage()
                    .setMessage(R.string.rename_folder_status_error)
                    .markAsError()
                    .show();
            this.setLogicallyComplete(true);
        }

        @Override
        public boolean onCancelled() {
            RenameFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }

        /**
         * handleResult sends RESULT_OK to the target only when the rename succeeded.
         */
        @Override
        public void onComplete(@NonNull RenameFolderDialog dialog, Command command) {
            // The dialog is dismissed first, so the snackbar and result from handleResult are
            // issued after the dismissal is requested.
            dialog.dismissAllowingStateLoss();
            dialog.handleResult(command);
        }
    }
}
