/*
 * Hosts a multi-step phone-number change flow in one fragment container. Fragments call back
 * through ChangePhoneListener, and each step swaps in the settings, old-number confirmation,
 * new-number entry or new-number confirmation fragment. currentState is a small serializable state
 * machine: each step replaces the fragment and pushes a back-stack entry named after the new
 * state, and each state's onBackPressed picks the named entry to pop back to. The state survives
 * recreation through the saved instance bundle, while the fragment manager restores the fragments
 * themselves. Once the new number is confirmed, it is written to the account's user data and the
 * screen closes.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.ChangePhoneListener;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.settings.ChangePhoneFragment;
import ru.pelraro.fragments.settings.ConfirmNewPhoneFragment;
import ru.pelraro.fragments.settings.PhoneConfirmFragment;
import ru.pelraro.fragments.settings.SettingsFragment;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.PhoneNumberUtils;

public class AccountPhoneSettingsActivity extends BaseMailActivity implements ChangePhoneListener, SnackbarHost {
    /**
     * Current step of the flow; onBackPressed dereferences it, so it must be set by the time
     * onCreate returns.
     */
    private AccountState currentState;
    /**
     * Shows snackbars inside the coordinator layout on behalf of showSnackbar.
     */
    private SnackbarUpdater snackbarUpdater;

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create timestamp for startup tracing under this class's fully qualified name
        // before the base class runs; onStart and onResume do the same for their phases.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.mailapp.AccountPhoneSettingsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_settings_activity);
        final ViewGroup parent = (ViewGroup) findViewById(R.id.coordinator_layout);
        snackbarUpdater = new SnackbarUpdater(parent, LayoutInflater.from(getContext()), getContext());
        setupToolbar();
        // Must run after setContentView, because the first fragment is added into R.id.container
        // from that layout.
        initFragment(savedInstanceState);

        Map<String, String> params = new LinkedHashMap<>();
        // Tracking is skipped when the runtime class implements AnalyticsExempt; the same guard
        // precedes every tracking call in these activities.
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("PhoneNumber_View", params);
        }
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.account_settings_change_phone_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initFragment(Bundle savedInstanceState) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        final SettingsFragment fragment = createSettingsFragment();
        // Only a fresh start adds the settings fragment and begins in ChangePhoneState; its
        // back-stack entry is named "ChangePhoneState", which later pops use as the anchor to
        // return to.
        if (savedInstanceState == null) {
            currentState = new ChangePhoneState();
            fragmentTransaction
                    .add(R.id.container, fragment)
                    .addToBackStack(currentState.getFragmentTransactionName())
                    .commit();
        } else {
            // On recreation the fragment manager restores the fragments and back stack itself, so
            // only the step is read back, from the key written by onSaveInstanceState.
            currentState = (AccountState) savedInstanceState.getSerializable("state");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is fully delegated to the current step and super is not called, so the system never
        // pops a fragment on its own; each state updates currentState and pops to the matching
        // named entry.
        currentState.onBackPressed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("state", currentState);
    }

    private SettingsFragment createSettingsFragment() {
        final SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void showChangePhone() {
        currentState = new ChangePhoneState();
        // With flags 0, popBackStack removes every entry above the one named "ChangePhoneState"
        // and keeps that entry, so the settings fragment is shown again from any later step.
        getSupportFragmentManager().popBackStack(currentState.getFragmentTransactionName(), 0);
    }

    @Override
    public void showPhoneConfirm(String regToken, int codeLength, int waitSeconds) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        PhoneConfirmFragment fragment = new PhoneConfirmFragment();
        Bundle arguments = new Bundle();
        arguments.putString("reg_token", regToken);
        arguments.putInt("code_length", codeLength);
        arguments.putInt("wait_seconds", waitSeconds);
        // The number shown on the confirmation screen is the stored number of the account named by
        // the account_login extra, not a value passed in by the caller.
        arguments.putString("phone", getPhoneNumber(this, getIntent().getStringExtra("account_login")));
        fragment.setArguments(arguments);
        currentState = new PhoneConfirmState();
        fragmentTransaction
                .replace(R.id.container, fragment)
                .addToBackStack(currentState.getFragmentTransactionName())
                .commit();
    }

    /**
     * Builds the account from the login and the "com.my.mail" account type and converts its stored
     * "phone_number" user data to display form; savePhoneNumber is the reverse write, converting
     * with toStoredPhone.
     */
    public static String getPhoneNumber(Context context, String login) {
        Account account = new Account(login, "com.my.mail");
        return PhoneNumberUtils.toDisplayPhone(
                Authenticator.from(context.getApplicationContext()).getUserData(account, "phone_number"));
    }

    private void savePhoneNumber(String phone) {
        String phoneNumber = PhoneNumberUtils.toStoredPhone(phone);
        Account account = new Account(getIntent().getStringExtra("account_login"), "com.my.mail");
        Authenticator.from(getApplication()).setUserData(account, "phone_number", phoneNumber);
    }

    @Analytics
    @Override
    public void showOldNumberConfirmed(String regTokenCheck) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ChangePhoneFragment fragment = new ChangePhoneFragment();
        Bundle arguments = new Bundle();
        arguments.putString("reg_token_check", regTokenCheck);
        fragment.setArguments(arguments);
        currentState = new NewPhoneState();
        fragmentTransaction
                .replace(R.id.container, fragment)
                .addToBackStack(currentState.getFragmentTransactionName())
                .commit();

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ConfirmOld_ConfirmSuccess"));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("PhoneNumber_Action", params);
        }
    }

    @Override
    public void showNewNumberConfirm(String regTokenCheck, String regToken, int codeLength, int waitSeconds, String phone) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ConfirmNewPhoneFragment fragment = new ConfirmNewPhoneFragment();
        Bundle arguments = new Bundle();
        arguments.putString("reg_token_check", regTokenCheck);
        arguments.putString("reg_token", regToken);
        arguments.putInt("code_length", codeLength);
        arguments.putInt("wait_seconds", waitSeconds);
        arguments.putString("phone", phone);
        fragment.setArguments(arguments);
        currentState = new NewPhoneConfirmState();
        fragmentTransaction
                .replace(R.id.container, fragment)
                .addToBackStack(currentState.getFragmentTransactionName())
                .commit();
    }

    @Analytics
    @Override
    public void onPhoneChanged(String phone) {
        savePhoneNumber(phone);
        SnackbarFactory.from(getContext()).builder().message(R.string.phone_number_changed).show();
        finish();

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ConfirmNew_ConfirmSuccess"));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("PhoneNumber_Action", params);
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        snackbarUpdater.show(message);
        // Returns false after showing the message; what the return value means is defined by
        // SnackbarHost.
        return false;
    }

    /**
     * Serializable so the current step can be stored in the instance-state bundle; its transaction
     * name also serves as the back-stack entry name for that step's fragment.
     */
    private abstract static class AccountState implements Serializable {
        private final String TRANSACTION_NAME;

        AccountState(String transactionName) {
            TRANSACTION_NAME = transactionName;
        }

        abstract void onBackPressed(AccountPhoneSettingsActivity activity);

        public String getFragmentTransactionName() {
            return TRANSACTION_NAME;
        }
    }

    private static class ChangePhoneState extends AccountState {
        ChangePhoneState() {
            super("ChangePhoneState");
        }

        @Override
        void onBackPressed(AccountPhoneSettingsActivity activity) {
            // First step: back closes the activity instead of popping the only back-stack entry,
            // which would remove the settings fragment and leave the container empty.
            activity.finish();
        }
    }

    private static class PhoneConfirmState extends AccountState {
        PhoneConfirmState() {
            super("PhoneConfirmState");
        }

        @Override
        void onBackPressed(AccountPhoneSettingsActivity activity) {
            // Back from old-number confirmation returns to the settings step.
            activity.currentState = new ChangePhoneState();
            activity.getSupportFragmentManager().popBackStack(activity.currentState.getFragmentTransactionName(), 0);
        }
    }

    private static class NewPhoneState extends AccountState {
        NewPhoneState() {
            super("NewPhoneState");
        }

        @Override
        void onBackPressed(AccountPhoneSettingsActivity activity) {
            // Back from new-number entry skips the old-number confirmation; with stack
            // ChangePhone, PhoneConfirm, NewPhone it pops NewPhone and PhoneConfirm.
            activity.currentState = new ChangePhoneState();
            activity.getSupportFragmentManager().popBackStack(activity.currentState.getFragmentTransactionName(), 0);
        }
    }

    private static class NewPhoneConfirmState extends AccountState {
        NewPhoneConfirmState() {
            super("NewPhoneConfirmState");
        }

        @Override
        void onBackPressed(AccountPhoneSettingsActivity activity) {
            // Back from new-number confirmation returns only one step; with stack ChangePhone,
            // PhoneConfirm, NewPhone, NewPhoneConfirm it pops just NewPhoneConfirm.
            activity.currentState = new NewPhoneState();
            activity.getSupportFragmentManager().popBackStack(activity.currentState.getFragmentTransactionName(), 0);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.mailapp.AccountPhoneSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.mailapp.AccountPhoneSettingsActivity");
        super.onStart();
    }
}
