/*
 * Edits an existing mail filter. On first creation it requests the filter by the id and account
 * name in the arguments, and onQueryComplete stores the result and fills the sender chips, the
 * mark-as-read box and the destination folder. saveFilter compares the form with the loaded
 * filter. If they differ it opens a save dialog, otherwise it finishes the activity. The dialog's
 * result returns through onRequestResult and is passed on to the activity. The loaded filter
 * survives recreation in the saved state under "filter".
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.MessageDialog;
import ru.pelraro.ctrl.dialogs.SaveFilterDialog;
import ru.pelraro.fragments.mailbox.newmail.FromEmailChip;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.GetFilterEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.RequestCode;

public class FilterEditFragment extends NewFilterFragment implements GetFilterEvent.OnCompleteListener {
    /**
     * Set by onQueryComplete or by restoreFolder. isFilterChanged reads it, so saving needs the
     * filter to be loaded.
     */
    private Filter filter;

    private void addFromConditions(Filter filter) {
        // Only conditions marked as from become chips; other condition kinds in getFrom are
        // skipped.
        for (FilterCondition condition: filter.getFrom()) {
            if (condition.isFrom()) {
                getFromView().addChip(new FromEmailChip(condition.getValue()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("filter", filter);
    }

    @Override
    protected void restoreState(Bundle state) {
        // A null bundle also skips super.restoreState, so the fields keep whatever values they
        // already have.
        if (state != null) {
            super.restoreState(state);
            restoreFolder(state);
        }
    }

    private void restoreFolder(Bundle state) {
        filter = (Filter) state.getSerializable("filter");
    }

    /**
     * Both values are read back from the arguments when loading and saving, so callers must supply
     * them.
     */
    public static Fragment newInstance(String filterId, String accountName) {
        Fragment fragment = new FilterEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filter_id", filterId);
        bundle.putString("account_name", accountName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // On recreation the filter comes from the saved state, so the query runs only on first
        // creation.
        if (savedInstanceState == null) {
            String filterId = getArguments().getString("filter_id");
            String initiator = getArguments().getString("account_name");
            GetFilterEvent getFilterEvent = new GetFilterEvent(this,
                    new AccountIdParams<>(filterId, initiator));
            executeAccessEvent(getFilterEvent);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter_edit, menu);
    }

    @Override
    protected int getTitleRes() {
        return R.string.edit_filter;
    }

    @Override
    @Analytics
    protected void saveFilter() {
        FilterParameters filterParameters = buildFilterParameters();
        // If nothing differs there is nothing to save, and the screen simply closes.
        if (isFilterChanged(filterParameters)) {
            String initiator = getArguments().getString("account_name");
            String filterId = getArguments().getString("filter_id");
            MessageDialog messageDialog = SaveFilterDialog.newInstance(initiator, filterParameters, filterId);
            // The dialog reports back with FILTER_ADDED_SUCCESS, which onRequestResult handles.
            messageDialog.setTargetWithCode(this, RequestCode.FILTER_ADDED_SUCCESS);
            messageDialog.show(getFragmentManager(), "progress_dialog");
        } else {
            getActivity().finish();
        }
        ContextWrapper context;
        // Once the fragment is no longer added, the AnalyticsExempt context makes the check below
        // return before anything is tracked.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Edit"));
        params.put("MarkAsRead", String.valueOf(isMarkAsRead()));
        params.put("ApplyToAll", String.valueOf(isApplyToInbox()));
        if (context instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.getInstance(context).trackEvent("Settings_Filters_Action", params);
    }

    private boolean isFilterChanged(FilterParameters filterParameters) {
        // Any single difference counts as a change: another destination folder, another read flag,
        // apply-to-inbox being checked, or another sender list. Because apply-to-inbox alone
        // counts, checking it always leads to the save dialog.
        boolean isFilterChanged = filter.getDestFolder() != filterParameters.getMoveFolderId()
                || filter.isRead() != filterParameters.isMarkAsRead()
                || isApplyToInbox()
                || !sameFromAddresses(filter, filterParameters.getFroms());
        return isFilterChanged;
    }

    /**
     * The comparison is of ordered lists. Filter senders [a, b] against form senders [b, a] give
     * false, and so does a duplicated address.
     */
    private static boolean sameFromAddresses(Filter filter, List<String> froms) {
        List<String> fromAddresses = new ArrayList<>();
        for (FilterCondition condition: filter.getFrom()) {
            if (condition.isFrom()) {
                fromAddresses.add(condition.getValue());
            }
        }
        return fromAddresses.equals(froms);
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only a successful save that carries data replaces the activity result. Every result
        // still goes on to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.FILTER_ADDED_SUCCESS) {
            if(data!=null) {
                getActivity().setResult(Activity.RESULT_OK, data);
            }
        }
        super.onRequestResult(requestCode, resultCode, data);
    }

    @Override
    public void onQueryComplete(Filter filter) {
        this.filter = filter;
        addFromConditions(filter);
        getMarkAsReadBox().setChecked(filter.isRead());
        String destFolderName = buildFolderLabel(filter);
        getFolderView().setText(destFolderName);
        setFolderId(filter.getDestFolder());
        invalidateMenu();
    }

    private String buildFolderLabel(@NonNull Filter filter) {
        // The profile is built from the account name argument, so the meta-thread setting checked
        // is the one for that account.
        MailboxProfile profile = new MailboxProfile(updateFromHint());
        boolean isThreadEnabled = ThreadPreferenceActivity.isMetaThreadsEnabledForProfile(getActivity(), profile);
        // A meta-folder destination is shown with the name MailBoxFolder.getName gives for id 0
        // when meta threads are off for the profile. Otherwise the filter's own destination name
        // is shown.
        return MailBoxFolder.isMetaFolder(filter.getDestFolder()) && !isThreadEnabled ? MailBoxFolder.getName(getActivity(), 0L) : filter.getDestFolderName(getActivity());
    }

    private String updateFromHint() {
        return getArguments().getString("account_name");
    }
}
