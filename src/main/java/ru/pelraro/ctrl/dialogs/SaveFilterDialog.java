/*
 * Saves a mail filter behind a progress message. newInstance stores the filter parameters, account
 * name and filter id in the arguments; startOperation starts an access event that reads them back
 * and calls the data manager's updateFilter. On completion the dialog is dismissed and the
 * command, cast to UpdateFilterCommandWrapper, is handled. First, any filters reported as already
 * existing are listed in a toast. Then either a success toast and a result carrying the updated
 * filter id go to the target, or an error toast and an analytics event follow.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.UpdateFilterCommandWrapper;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.util.ErrorAnalyzer;
import ru.pelraro.utils.text.ListFormatter;

public class SaveFilterDialog extends MessageDialog {

    /**
     * The three values are stored under the same keys the access event reads in access.
     */
    public static MessageDialog newInstance(String accountName, FilterParameters filterParameters, String filterId) {
        MessageDialog dialog = new SaveFilterDialog();
        Bundle args = createArgsWithMessageId(0, R.string.filter_saving_progress);
        args.putSerializable("filter_parameters", filterParameters);
        args.putString("account_name", accountName);
        args.putString("filter_id", filterId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startOperation() {
        executeAccessEvent(new SaveFilterAccessEvent(this));
    }

    private void handleResult(UpdateFilterCommandWrapper result) {
        // A null list and an empty list both skip this toast. A non-empty list shows its toast
        // whether or not the save succeeded.
        if (result.getExistingFilters() != null) {
            if (result.getExistingFilters().size() > 0) {
                // The plural form is chosen by list size and the joined names fill the format
                // string; e.g. two existing filters select the form for 2, with both names joined.
                String text = getResources().getQuantityString(R.plurals.filterAlreadyExist, result.getExistingFilters().size());
                Toast.makeText(getActivity(), String.format(text, ListFormatter.join(result.getExistingFilters())), Toast.LENGTH_LONG).show();
            }
        }

        if (CommandStatusUtils.statusOK(result.getResult())) {
            Toast.makeText(getActivity(), R.string.filter_has_been_changed, Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            // The id comes from the command result, not from the arguments.
            intent.putExtra("updated_filter_id", result.getFilterId());
            sendResult(Activity.RESULT_OK, intent);
        } else {
            showError(result);
        }
    }

    @Analytics
    private void showError(final UpdateFilterCommandWrapper result) {
        Toast.makeText(getActivity(), R.string.unable_to_change_filter, Toast.LENGTH_LONG).show();

        // When the fragment is no longer added, an AnalyticsExempt object is used instead, so the
        // check below skips logging.
        ContextWrapper activity = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> map = new LinkedHashMap<>();
        ErrorAnalyzer errorAnalyzer = new ErrorAnalyzer();
        final int errNo = errorAnalyzer.getErrorCode(result);
        map.put("Error", String.valueOf(errNo));
        boolean isUnicodeError = errorAnalyzer.isUnicodeError();

        // The filters error event is logged only when the fragment was added and the error is not
        // a unicode error, with the single "Error" entry.
        if (!(activity instanceof AnalyticsExempt) && !isUnicodeError) {
            final AnalyticsTracker analyticsTracker = AnalyticsTracker.from(activity);
            analyticsTracker.logEvent("Settings_Filters_Error", map);
        }
    }

    /**
     * Serializable event bound to the dialog; only access and onComplete are overridden here.
     */
    private static class SaveFilterAccessEvent extends FragmentAccessEvent2<SaveFilterDialog> {

        private static final long serialVersionUID = 3356667228099994405L;

        protected SaveFilterAccessEvent(final SaveFilterDialog saveFilterDialog) {
            super(saveFilterDialog);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            SaveFilterDialog fragmentOrThrow = getFragmentOrThrow();
            Bundle args = fragmentOrThrow.getArguments();
            FilterParameters filterParameters = (FilterParameters) args.getSerializable("filter_parameters");
            String accountName = args.getString("account_name");
            String filterId = args.getString("filter_id");
            getDataManagerOrThrow().updateFilter(accountName, accessCallBackHolder, filterParameters, filterId, this);
        }

        @Override
        public void onComplete(@NonNull SaveFilterDialog saveFilterDialog, Command command) {
            saveFilterDialog.dismissAllowingStateLoss();
            // The cast requires updateFilter to complete with an UpdateFilterCommandWrapper; any
            // other Command type would throw ClassCastException here.
            saveFilterDialog.handleResult((UpdateFilterCommandWrapper) command);
        }
    }
}
