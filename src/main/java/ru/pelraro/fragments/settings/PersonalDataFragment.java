/*
 * Lists every mailbox account with two checkboxes: a fixed, checked one that cannot be changed,
 * and one that controls whether the account denies personal data processing. Toggling the second
 * shows a non-cancelable progress dialog, sends the new deny flag through DenyPersonalDataEvent,
 * and logs analytics. When the command completes, the dialog is dismissed and a failure is shown
 * as an error. The account list is then reloaded from CommonDataManager so the checkboxes match
 * the stored values. The checkbox tag carries the account from the row to the listener, and the
 * dialog tag links the dialog to the completion handler.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.CancelableLoadingProgressDialog;
import ru.pelraro.ctrl.dialogs.LoadingProgressDialog;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.UsedDomainsEvaluator;
import ru.pelraro.util.ErrorNotifier;

public class PersonalDataFragment extends BaseMailboxFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Kept so the completion event can push a reloaded account list into it.
     */
    private AccountAdapter accountAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.personal_data_processing, null);
        ListView lv = (ListView) root.findViewById(R.id.list);
        View header = inflater.inflate(R.layout.pref_explain_message, null);
        View footer = inflater.inflate(R.layout.pref_privacy_settings_btn_container, null);
        // Header and footer are added before setAdapter, which older ListView versions require.
        lv.addHeaderView(header);
        lv.addFooterView(footer);
        List<MailboxProfile> accounts = CommonDataManager.from(getContext()).getAccounts();
        // The adapter builds its CommonDataManager from the application context, and the fragment
        // itself is the checkbox listener.
        accountAdapter = new AccountAdapter(getContext().getApplicationContext(), accounts, this);
        lv.setAdapter(accountAdapter);
        return root;
    }

    @Analytics
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the account set on the checkbox in getView. This handler also logs
        // UserOptOut_Action with no parameters, in addition to the event logged inside
        // changeOptOut.
        changeOptOut((MailboxProfile) buttonView.getTag(), isChecked);

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("UserOptOut_Action", params);
        }
    }

    private void showProgressDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        LoadingProgressDialog cd = new CancelableLoadingProgressDialog();
        // Not cancelable, so only the event's onComplete removes it, finding it by the same tag
        // used here.
        cd.setCancelable(false);
        cd.show(fm, "tag_loading_progress_dialog");
        // Runs the pending show transaction now, so the dialog is already in the fragment manager
        // when onComplete looks it up by tag.
        getFragmentManager().executePendingTransactions();
    }

    @Analytics
    private void changeOptOut(MailboxProfile accountItem, Boolean isChecked) {
        showProgressDialog();
        // A checked box means processing is allowed, so the deny flag sent is its inverse:
        // checking sends false, and unchecking sends true.
        executeAccessEvent(new DenyPersonalDataEvent(this, accountItem.getLogin(), !isChecked));

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        UsedDomainsEvaluator evaluator = new UsedDomainsEvaluator(getDomains());
        Map<String, String> params = new LinkedHashMap<String, String>();
        String domainKey = "domain";
        // The evaluator's result for the account becomes the domain parameter; abort() then
        // decides whether the event is dropped.
        String logged = evaluator.evaluate(accountItem);
        params.put(domainKey, String.valueOf(logged));
        boolean domenAborted = evaluator.abort();
        OptOutStatus status = new OptOutStatus();
        String toggleText = status.toToggleText(isChecked);
        params.put("Action", String.valueOf(toggleText));
        // isOptedOut always returns false, so only the domain evaluator can suppress this event.
        boolean aborted = domenAborted || status.isOptedOut();
        if (!(context instanceof AnalyticsExempt) && !aborted) {
            AnalyticsTracker.from(context).logEvent("UserOptOut_Action", params);
        }
    }

    /**
     * The domains known to the data manager, used to build the UsedDomainsEvaluator for analytics.
     */
    private Set<String> getDomains() {
        Context appContext = getContext();
        return CommonDataManager.from(appContext).getDomains();
    }

    /**
     * Turns the account list into rows, each showing the login as a category title above the two
     * checkboxes. setAccounts replaces the whole list.
     */
    private static final class AccountAdapter extends BaseAdapter {

        private final CompoundButton.OnCheckedChangeListener listener;
        private final CommonDataManager dataManager;
        private List<MailboxProfile> accounts = new ArrayList<MailboxProfile>();

        public AccountAdapter(Context context, List<MailboxProfile> accounts, CompoundButton.OnCheckedChangeListener listener) {
            this.accounts = accounts;
            this.listener = listener;
            dataManager = CommonDataManager.from(context);
        }

        @Override
        public int getCount() {
            return getAccounts().size();
        }

        @Override
        public Object getItem(int position) {
            return getAccounts().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the profile's hashCode rather than from the position.
            return getAccounts().get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // Child views are inflated and looked up only for a new row; recycled rows reuse the
            // holder stored in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pref_item_expaned_container, null);
                holder = new ItemViewHolder();
                convertView.setTag(holder);
                holder.immutableCheckBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
                View immutableContainer = holder.immutableContainer = convertView.findViewById(R.id.immutable_checkbox);
                holder.immutableTitle = (TextView) immutableContainer.findViewById(android.R.id.title);
                holder.immutableCheckBox = (CheckBox) immutableContainer.findViewById(android.R.id.checkbox);
                View mutableContainer = holder.mutableContainer = convertView.findViewById(R.id.mutable_checkbox);
                holder.mutableTitle = (TextView) mutableContainer.findViewById(android.R.id.title);
                holder.mutableCheckBox = (CheckBox) mutableContainer.findViewById(android.R.id.checkbox);
                ViewGroup categoryTitle = (ViewGroup) convertView.findViewById(R.id.category);
                holder.categoryTitle = (TextView) categoryTitle.findViewById(android.R.id.title);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // The listener is removed before any state is set, so the setChecked call below on a
            // recycled row does not fire onCheckedChanged and start a server request.
            holder.mutableCheckBox.setOnCheckedChangeListener(null);
            final MailboxProfile account = accounts.get(position);
            String accountLogin = account.getLogin();
            // onCheckedChanged reads this tag back to know which account was toggled.
            holder.mutableCheckBox.setTag(account);
            holder.categoryTitle.setText(accountLogin);

            holder.immutableContainer.setEnabled(false);
            holder.immutableCheckBox.setEnabled(false);
            holder.immutableCheckBox.setChecked(true);
            holder.immutableTitle.setText(R.string.prefs_personal_data_immutable_checkbox);

            holder.mutableCheckBox.setOnCheckedChangeListener(null);
            // Checked means processing is allowed, which is the inverse of the stored deny flag.
            holder.mutableCheckBox.setChecked(!account.isDenyPersonalDataProcessing());
            holder.mutableContainer.setEnabled(true);
            holder.mutableTitle.setText(R.string.prefs_personal_data_mutable_checkbox);
            // Accounts without support for DENY_PERSONAL_DATA_PROCESSING get a disabled checkbox
            // that still shows the current value.
            final boolean supported = dataManager.isFeatureSupported(accountLogin, MailFeature.DENY_PERSONAL_DATA_PROCESSING);
            holder.mutableCheckBox.setEnabled(supported);
            // The listener is attached last, once all state is set, so only user taps reach it.
            holder.mutableCheckBox.setOnCheckedChangeListener(listener);
            return convertView;
        }

        public List<MailboxProfile> getAccounts() {
            return accounts;
        }

        /**
         * Replaces the list and redraws the rows; returns the adapter for chaining.
         */
        public AccountAdapter setAccounts(List<MailboxProfile> accounts) {
            this.accounts = accounts;
            notifyDataSetChanged();
            return this;
        }

        private static final class ItemViewHolder {
            private View mutableContainer;
            private View immutableContainer;
            private TextView mutableTitle;
            private TextView immutableTitle;
            private TextView categoryTitle;
            private CheckBox mutableCheckBox;
            private CheckBox immutableCheckBox;
        }
    }

    /**
     * Holds the login and the new deny flag itself, so access does not need the fragment to build
     * the request.
     */
    private static final class DenyPersonalDataEvent extends FragmentAccessEvent<PersonalDataFragment> {
        private static final long serialVersionUID = 4584893709799426680L;
        private final String mAcc;
        private final boolean mNewValue;

        protected DenyPersonalDataEvent(PersonalDataFragment fragment, String acc, boolean newValue) {
            super(fragment);
            mAcc = acc;
            mNewValue = newValue;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().setDenyPersonalDataProcessing(holder, mAcc, mNewValue, this);
        }

        @Override
        public void onComplete(@NonNull PersonalDataFragment fragment, Command command) {
            super.onComplete(fragment, command);
            Context context = getAppContext();
            // The dialog dismissal, the error message and the reload run only while an application
            // context is available.
            if (context != null) {
                DialogFragment progressDialog =
                        (DialogFragment) fragment.getFragmentManager().findFragmentByTag("tag_loading_progress_dialog");
                // dismissAllowingStateLoss lets the dismissal go through even after the fragment's
                // state has been saved.
                progressDialog.dismissAllowingStateLoss();
                if (!CommandStatusUtils.statusOK(command.getResult())) {
                    // A failed command shows a generic error, and the list is reloaded either way.
                    ErrorNotifier.from(context).error().message(R.string.operation_unsuccess).show();
                }
                List<MailboxProfile> accounts = CommonDataManager.from(context).getAccounts();
                // Reloading from the data manager makes each checkbox show whatever deny flag is
                // now stored for its account.
                fragment.accountAdapter.setAccounts(accounts);
            }
        }
    }

    /**
     * Supplies the Action value for the analytics event: "on" when the box is checked, "off"
     * otherwise.
     */
    public static class OptOutStatus {
        public String toToggleText(Boolean isChecked) {
            return isChecked ? "on" : "off";
        }

        public boolean isOptedOut() {
            return false;
        }
    }
}
