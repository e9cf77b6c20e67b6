/*
 * Deletes one or more mail filters of an account while a progress dialog is shown. newInstance
 * stores the filter names and the account name in the arguments. startOperation runs a
 * DeleteFiltersEvent, which reads them back and calls the data manager's deleteFilter. On
 * completion handleResult shows a short toast, sends RESULT_OK on success or logs the failure to
 * analytics, and then the dialog is dismissed. Cancellation, access and access denial only dismiss
 * the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.util.ErrorAnalyzer;

public class DeleteFiltersDialog extends MessageDialog {
    
    /**
     * filters is varargs, so a call with no names stores an empty array, which is passed on
     * unchanged.
     */
    public static DeleteFiltersDialog newInstance(String accountName, String... filters) {
        DeleteFiltersDialog dialog = new DeleteFiltersDialog();
        Bundle args = createArgs(0, R.string.filter_deleting_progress, accountName, filters);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The "filters" and "account_name" keys are read back in DeleteFiltersEvent.access, so both
     * places must use the same keys.
     */
    protected static Bundle createArgs(int titleId, int messageId, String accountName, String... filters) {
        Bundle args = createArgsWithMessageId(titleId, messageId);
        args.putStringArray("filters", filters);
        args.putString("account_name", accountName);
        return args;
    }

    @Override
    protected void startOperation() {
        DeleteFiltersEvent deleteFiltersEvent = new DeleteFiltersEvent(this);
        executeAccessEvent(deleteFiltersEvent);
    }

    private void handleResult(Command command) {
        // Success sends RESULT_OK; failure sends no result and only reports.
        if (CommandStatusUtils.statusOK(command.getResult())) {
            Toast.makeText(getActivity(), R.string.delete_filter_status_ok, Toast.LENGTH_SHORT).show();
            sendResultCode(Activity.RESULT_OK);
        } else {
            reportError(command);
        }
    }

    @Analytics
    private void reportError(Command command) {
        Toast.makeText(getActivity(), R.string.delete_filter_status_error, Toast.LENGTH_SHORT).show();
        // When detached, an AnalyticsExempt is used as the context, so tracking is skipped; the
        // analyzer can also ask to skip the event.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<String, String>();
        ErrorAnalyzer analyzer = new ErrorAnalyzer();
        params.put("Error", String.valueOf(analyzer.analyze(command)));
        boolean skipEvent = analyzer.shouldSkip();
        if (!(context instanceof AnalyticsExempt) && !skipEvent) {
            // Uses the same event name as CreateFilterDialog, so errors from creating and from
            // deleting filters are counted under one event.
            AnalyticsTracker.from(context).trackEvent("Settings_Filters_Error", params);
        }
    }

    private static class DeleteFiltersEvent extends DialogFragmentAccessEvent<DeleteFiltersDialog> {

        private static final long serialVersionUID = -5753297406902400706L;

        protected DeleteFiltersEvent(DeleteFiltersDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The arguments are read at access time, when the fragment must still be available.
            Bundle args = getFragmentOrThrow().getArguments();
            String accountName = args.getString("account_name");
            String[] filters = args.getStringArray("filters");
            getDataManagerOrThrow().deleteFilter(holder, this, accountName, filters);
        }

        @Override
        public boolean onCancelled() {
            DeleteFiltersDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            DeleteFiltersDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            // Uses getFragmentOrThrow, unlike onCancelled and onAccessed, which tolerate a null
            // fragment.
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onComplete(@NonNull DeleteFiltersDialog fragment, Command command) {
            // The result is handled before the dismissal, while the fragment is still showing.
            fragment.handleResult(command);
            fragment.dismissAllowingStateLoss();
        }
    }
}
