/*
 * Deletes a mail folder while a progress dialog is shown and reports the result. The folder is
 * stored in the arguments under "extra_folder". startOperation runs a DeleteFolderEvent that reads
 * it back and asks the data manager to delete it. onComplete shows a success or error snackbar,
 * sends RESULT_OK on success or logs the failure, then dismisses. When access to the folder is
 * denied, the event instead dismisses, sends result code 101 with the folder, shows an important
 * error snackbar and calls setLogicallyComplete(true).
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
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
import ru.pelraro.util.SnackbarFactory;

public class DeleteFolderDialog extends MessageDialog {
    
    public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
        DeleteFolderDialog dialog = new DeleteFolderDialog();
        Bundle args = createArgs(0, R.string.folder_deleting_progress, folder);
        dialog.setArguments(args);
        return dialog;
    }

    protected static Bundle createArgs(int titleId, int messageId, MailBoxFolder folder) {
        Bundle args = createArgsWithMessageId(titleId, messageId);
        // The same "extra_folder" key is used both to read the folder in access and for the folder
        // sent with result code 101.
        args.putSerializable("extra_folder", folder);
        return args;
    }

    @Override
    protected void startOperation() {
        DeleteFolderEvent deleteFoderEvent = new DeleteFolderEvent(this);
        executeAccessEvent(deleteFoderEvent);
    }

    private void handleResult(Command command) {
        if (CommandStatusUtils.statusOK(command.getResult())) {
            showToast(R.string.delete_folder_status_ok);
            // Only success sends RESULT_OK; failures are reported but send no result.
            sendResultCode(Activity.RESULT_OK);
        } else {
            reportError(command);
        }
    }

    @Analytics
    private void reportError(Command command) {
        // A folder that does not exist gets its own message and all other errors get the generic
        // one; analytics is logged in both cases.
        if (command.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
            showToast(R.string.delete_folder_status_not_exist);
        } else {
            showToast(R.string.delete_folder_status_error);
        }
        // When detached, an AnalyticsExempt is used as the context, so tracking is skipped; the
        // analyzer can also ask to skip the event.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<String, String>();
        ErrorAnalyzer analyzer = new ErrorAnalyzer();
        params.put("Error", String.valueOf(analyzer.analyze(command)));
        boolean skipEvent = analyzer.shouldSkip();
        if (!(context instanceof AnalyticsExempt) && !skipEvent) {
            // Uses the same event name as CreateFolderDialog, so folder errors from both land
            // under one event.
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Error", params);
        }
    }

    /**
     * Despite its name, this shows a snackbar built by SnackbarFactory with the fragment's
     * context.
     */
    private void showToast(int messageResId) {
        SnackbarFactory.from(getContext()).create().setMessage(messageResId).show();
    }

    private static class DeleteFolderEvent extends DialogFragmentAccessEvent<DeleteFolderDialog> {

        private static final long serialVersionUID = -8745089087703422957L;

        protected DeleteFolderEvent(DeleteFolderDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            DeleteFolderDialog fragment = getFragmentOrThrow();
            MailBoxFolder folder = (MailBoxFolder) fragment.getArguments().getSerializable("extra_folder");
            getDataManagerOrThrow().deleteFolder(holder, folder, this);
        }

        @Override
        public void onComplete(@NonNull DeleteFolderDialog fragment, Command command) {
            // The result is handled before the dismissal, while the fragment is still showing.
            fragment.handleResult(command);
            fragment.dismissAllowingStateLoss();
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            DeleteFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            // Uses getFragmentOrThrow, unlike onAccessed and onCancelled, which check for null.
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack callback, MailBoxFolder folder) {
            // This path neither calls handleResult nor logs analytics. It dismisses, returns the
            // folder with a result code other than RESULT_OK, and shows its snackbar with the app
            // context rather than the fragment's.
            DeleteFolderDialog fragment = getFragmentOrThrow();
            fragment.dismissAllowingStateLoss();
            Intent i = new Intent();
            i.putExtra("extra_folder", (Serializable) folder);
            fragment.sendResult(101, i);
            SnackbarFactory.from(getAppContextOrThrow()).create().setMessage(R.string.delete_folder_status_error).setImportant().show();
            setLogicallyComplete(true);
        }

        @Override
        public boolean onCancelled() {
            DeleteFolderDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }
    }

}
