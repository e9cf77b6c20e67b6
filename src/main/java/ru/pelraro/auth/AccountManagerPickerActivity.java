/*
 * Lets the user pick one of the account names passed in the launching intent's "accounts" extra,
 * then returns a login intent for it with result code 14. With exactly one account, it selects
 * that account at once and finishes without showing a list. Otherwise it shows a list whose clicks
 * go through onItemClick into selectAccount. Showing the list also logs an analytics event with a
 * JSON array of the accounts' domains. onCreate, onStart and onResume record a start-trace
 * timestamp before calling super.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AccountManagerPickerActivity")
public class AccountManagerPickerActivity extends BaseToolbarActivity implements AdapterView.OnItemClickListener {

    private String selectedAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.auth.AccountManagerPickerActivity");
        super.onCreate(savedInstanceState);
        // The intent must carry the "accounts" extra; getAccounts re-reads it from the intent on
        // each call.
        if (getAccounts().length == 1) {
            selectAccount(0);
        } else {
            showAccountChooser(getAccounts());
        }
        // The restore runs after the branch above, so on recreation a saved value replaces
        // whatever selectAccount set.
        if (savedInstanceState != null) {
            selectedAccount = savedInstanceState.getString("selected_account");
        }
    }
    // region analytics
    @Analytics
    private void showAccountChooser(String[] accounts) {
        setContentView(R.layout.account_manager_picker);
        ImageView appIcon = (ImageView) findViewById(R.id.app_icon);
        appIcon.setImageResource(R.drawable.icon);
        initActionBar();
        final ListView respondersList = (ListView) findViewById(R.id.list);
        respondersList.setAdapter(new AccountListAdapter(this, accounts));
        respondersList.setOnItemClickListener(this);

        Map<String, String> push = new LinkedHashMap<>();
        AccountDomainJson domain = new AccountDomainJson();
        // The array holds one getDomain entry per account, in the same order as the accounts.
        push.put("Domains", String.valueOf(domain.toDomainsJson(accounts)));
        boolean isSoleDomain = domain.isSingleDomain();
        // isSingleDomain returns false here, so the event is skipped only when this activity is
        // AnalyticsExempt.
        if (!((Object) this instanceof AnalyticsExempt) && !isSoleDomain) {
            AnalyticsTracker.from(this).logEvent("AccountManager_Dialogue_View", push);
        }
    }

    static class AccountDomainJson {
        public String toDomainsJson(String[] accounts) {
            JSONArray list = new JSONArray();
            for (String account : accounts) {
                list.put(Authenticator.getDomain(account));
            }
            return list.toString();
        }

        /**
         * The result ignores the accounts, so the sole-domain check never suppresses the event.
         */
        public boolean isSingleDomain() {
            return false;
        }

    }
    // endregion
    private String[] getAccounts() {
        return getIntent().getStringArrayExtra("accounts");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        selectAccount(i);
    }
    /**
     * Index i is the clicked list position, or 0 on the single-account path. The service and
     * account type are both derived from the chosen account.
     */
    private void selectAccount(int i) {
        selectedAccount = getAccounts()[i];
        String service = EmailServiceResources.MailServiceResources.fromAccount(selectedAccount).getService();
        String accountType = Authenticator.Type.getTypeByDomain(Authenticator.getDomain(selectedAccount)).toString();
        Intent loginIntent = LoginActivity.createLoginIntent(service, getPackageName(), accountType);
        loginIntent.putExtra("EMAIL_SERVICE_TYPE", service);
        loginIntent.putExtra("mailru_accountType", accountType);
        // The chosen login is passed under both "add_account_login" and "selected_account", and
        // skip_service_chooser tells the receiver not to ask for a service again.
        loginIntent.putExtra("add_account_login", selectedAccount);
        loginIntent.putExtra("skip_service_chooser", true);
        loginIntent.putExtra("selected_account", selectedAccount);
        // The receiver gets result code 14 with the login intent as data, then this activity
        // closes.
        setResult(14, loginIntent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_account", selectedAccount);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.auth.AccountManagerPickerActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.auth.AccountManagerPickerActivity");
        super.onStart();
    }

    private static class AccountListAdapter extends BaseAdapter {

        private final String[] accounts;
        private final LayoutInflater inflater;

        public AccountListAdapter(Context context, String[] accounts) {
            this.accounts = accounts;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A missing array counts as zero rows instead of throwing.
            return accounts == null ? 0 : accounts.length;
        }

        @Override
        public Object getItem(int i) {
            return accounts[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so clicks identify the account by position only.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused, and only its text and background are reset.
            if (view == null) {
                view = inflater.inflate(R.layout.account_manager_picker_item, viewGroup, false);
            }
            TextView textView = (TextView) view.findViewById(R.id.name);
            // Lower-casing affects only the display; selectAccount uses the original string from
            // the array.
            textView.setText(accounts[i].toLowerCase());
            // The last row gets its own background drawable; every other row shares the default
            // one.
            boolean isLastItem = i == getCount() - 1;
            textView.setBackgroundResource(isLastItem ? R.drawable.btn_choose_dialog_last_bkg : R.drawable.btn_choose_dialog_bkg);
            return view;
        }
    }
}
