/*
 * Shows a progress dialog while a mail filter is created for an account, then reports the outcome.
 * newInstance stores the FilterParameters and the account name in the arguments. startOperation,
 * which MessageDialog calls on first creation, runs a CreateFilterEvent; its access reads those
 * arguments and asks the data manager to create the filter. When the command completes, onComplete
 * dismisses the dialog and passes the command to handleResult. handleResult toasts about filters
 * that already exist and about success or failure, sends RESULT_OK on success, and logs failures
 * to analytics through reportError.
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
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CreateFilterCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.util.ErrorAnalyzer;
import ru.pelraro.utils.collections.CollectionUtils;

public class CreateFilterDialog extends MessageDialog {

    public static CreateFilterDialog newInstance(FilterParameters FilterParameters, String accountName) {
        CreateFilterDialog dialog = new CreateFilterDialog();
        // The progress text is stored under message_id, which MessageDialog.onCreateDialog reads.
        Bundle args = createArgsWithMessageId(0, R.string.filter_creating_progress);
        args.putSerializable("filter_parameters", FilterParameters);
        args.putString("account_name", accountName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startOperation() {
        CreateFilterEvent createFilterEvent = new CreateFilterEvent(this);
        executeAccessEvent(createFilterEvent);
    }

    private void handleResult(CreateFilterCmd getFiltersCmd ) {
        // The existing-filter toast is shown whatever the final status is, so it can be followed
        // by the success toast or the error toast.
        if (getFiltersCmd.getExistingFilters() != null && getFiltersCmd.getExistingFilters().size() > 0) {
            // The count picks the plural form and the joined names fill the template. For example,
            // two existing filters select the form for 2, and both names appear in one string.
            final String templateString = getResources().getQuantityString(R.plurals.filterAlreadyExist, getFiltersCmd.getExistingFilters().size());
            Toast.makeText(getActivity(), String.format(templateString, CollectionUtils.join(getFiltersCmd.getExistingFilters())), Toast.LENGTH_LONG).show();
        }
        if (CommandStatusUtils.statusOK(getFiltersCmd.getResult())) {
            Toast.makeText(getActivity(), R.string.filter_has_been_added, Toast.LENGTH_LONG).show();
            // Only success sends a result code; failures send nothing back to the caller.
            sendResultCode(Activity.RESULT_OK);
        } else if (getFiltersCmd.isOverLimit() || getFiltersCmd.getResult() instanceof CommandStatus.ERROR
                || getFiltersCmd.getResult() instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            reportError(getFiltersCmd);
        }
    }

    @Analytics
    private void reportError(CreateFilterCmd getFiltersCmd) {
        // Over-limit gets its own message; every other error gets the generic one.
        if (getFiltersCmd.isOverLimit()) {
            Toast.makeText(getActivity(), R.string.filter_over_limit_error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.unable_to_create_filter, Toast.LENGTH_LONG).show();
        }
        // When the fragment is detached, an AnalyticsExempt is used as the context, and the check
        // below then skips tracking.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<String, String>();
        ErrorAnalyzer analyzer = new ErrorAnalyzer();
        // The event carries a single "Error" parameter holding the analyzer's verdict as text. It
        // is sent only when the fragment is attached and the analyzer does not ask to skip it.
        params.put("Error", String.valueOf(analyzer.analyze(getFiltersCmd)));
        boolean skipEvent = analyzer.shouldSkip();
        if (!(context instanceof AnalyticsExempt) && !skipEvent) {
            AnalyticsTracker.from(context).trackEvent("Settings_Filters_Error", params);
        }
    }

    /**
     * Reads the dialog's arguments at access time, so they must still hold filter_parameters and
     * account_name as set by newInstance.
     */
    private static class CreateFilterEvent extends FragmentAccessEvent2<CreateFilterDialog> {

        private static final long serialVersionUID = 922771239715859105L;

        protected CreateFilterEvent(CreateFilterDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CreateFilterDialog dialog = getFragmentOrThrow();
            FilterParameters filterParameters = (FilterParameters) dialog
                    .getArguments().getSerializable("filter_parameters");
            String accountName = dialog.getArguments().getString("account_name");

            getDataManagerOrThrow().createFilter(accountName, holder, filterParameters, this);
        }

        @Override
        public void onComplete(@NonNull CreateFilterDialog fragment, Command command) {
            // The dialog is dismissed before handleResult runs. handleResult still calls
            // getActivity() and getResources(), so it relies on the fragment being attached at
            // this point.
            fragment.dismissAllowingStateLoss();
            fragment.handleResult((CreateFilterCmd) command);
        }

    }

}
