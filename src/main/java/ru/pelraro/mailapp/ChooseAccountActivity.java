/*
 * Lets the user pick one of the stored mail accounts, then opens the screen named by the action
 * extra for that account. onCreate reads the visibility and action extras and fills the adapter.
 * It then either finishes, jumps straight to the target for a single usable account, or shows the
 * list. VisibilityController decides per login whether an account may be picked, using the account
 * store's user data. Action maps each extra value to a feature and a target activity.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.fragments.adapter.AccountChooserAdapter;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Страница выбора аккаунтов
 */
public class ChooseAccountActivity extends BaseMailActivity implements AdapterView.OnItemClickListener {
    /**
     * Inflates the footer without a parent, then sets the text's top margin in pixels; the cast
     * assumes the text view sits in a LinearLayout. With an empty headerText the footer holds only
     * the margin.
     */
    public static View createFooterView(Context context, String headerText, int headerMargin) {
        View view = LayoutInflater.from(context).inflate(R.layout.account_options_footer_view, null, false);
        TextView textView = (TextView) view.findViewById(R.id.text);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.topMargin = headerMargin;
        textView.setText(headerText);
        return view;
    }

    /**
     * Chosen from the intent in readVisibilityController before the adapter is built, since the
     * adapter and every click check use it.
     */
    private VisibilityController visibilityController;

    /**
     * Created in onCreate and released in onDestroy through unregister.
     */
    private AccountChooserAdapter accountAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.mailapp.ChooseAccountActivity");
        super.onCreate(savedInstanceState);
        // Every extra lookup below goes through getIntent, so a null intent is rejected before any
        // of them runs.
        if (getIntent() == null) {
            throw new IllegalArgumentException("Should specify Action");
        }
        // Must run before the adapter is created, because the adapter receives
        // visibilityController.
        readVisibilityController();
        CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());
        List<MailboxProfile> accounts = commonDataManager.getAccounts();
        // getAction() returns null when the action extra is missing or empty, in which case no
        // feature is passed to the adapter.
        Action action = getAction();
        accountAdapter = new AccountChooserAdapter(this, visibilityController, action != null ? action.mMailFeature : null);
        accountAdapter.setAccounts(accounts);
        // With no accounts the activity closes at once with no UI. With one account that passes
        // the visibility check, the target opens directly and the chooser is never seen. For
        // example, under SMS with a single non-SMS account the check fails and the list is shown
        // instead, with its footer text.
        if (accounts.isEmpty()) {
            finish();
        } else if (accounts.size() == 1) {
            MailboxProfile profile = accounts.get(0);
            final AccountStore accountStore = ru.pelraro.auth.Authenticator.getAccountStore(getApplication());
            if (visibilityController.isEnabled(accountStore, profile.getLogin())) {
                startActionActivity(accounts.get(0));
                // finish runs even when no action was given and nothing was started.
                finish();
            } else {
                showAccountChooser();
            }
        } else {
            showAccountChooser();
        }
        applyOrientationSetting();
    }

    @Override
    public void onDestroy() {
        // Pairs with the adapter created in onCreate.
        accountAdapter.unregister();
        super.onDestroy();
    }

    private void readVisibilityController() {
        String visibilityControllerStr = getIntent().getStringExtra(getString(R.string.extra_visibility_controller));
        if (TextUtils.isEmpty(visibilityControllerStr)) {
            visibilityController = VisibilityController.ALL;
        } else {
            // valueOf throws IllegalArgumentException for a name that is not a constant, such as a
            // lowercase "sms".
            visibilityController = VisibilityController.valueOf(visibilityControllerStr);
        }
    }

    private Action getAction() {
        String actionStr = getIntent().getStringExtra(getString(R.string.extra_action));
        // Re-reads the intent on each call; an unknown name throws from valueOf, as with the
        // visibility extra.
        return TextUtils.isEmpty(actionStr) ? null: Action.valueOf(actionStr);
    }

    private void showAccountChooser() {
        setContentView(R.layout.account_chooser);
        ListView listView = (ListView) findViewById(R.id.listView);
        final int topMarginFooterTextPixels = getResources().getDimensionPixelSize(R.dimen.account_chooser_footer_margin);
        // The footer is added before setAdapter and is not selectable, so taps on it never reach
        // onItemClick; under ALL its text is empty.
        listView.addFooterView(createFooterView(this, visibilityController.getPermissionsStr(this), topMarginFooterTextPixels), new Object(), false);
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_account);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Passes on every original extra except the action itself, plus the chosen login under
     * "account_login", which FoldersSettingsActivity reads back. With no action nothing is
     * started.
     */
    private void startActionActivity(MailboxProfile profile) {
        Action action = getAction();
        if (action != null) {
            Intent intent = new Intent(this, action.clazz);
            Bundle extras = new Bundle(getIntent().getExtras());
            extras.remove(getString(R.string.extra_action));
            intent.putExtras(extras);
            intent.putExtra("account_login", profile.getLogin());
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AccountStore accountStore = ru.pelraro.auth.Authenticator.getAccountStore(getApplication());
        // Rows that fail the check stay in the list, but clicks on them do nothing; after a
        // successful start the chooser stays open.
        if (visibilityController.isEnabled(accountStore, accountAdapter.getProfile(position).getLogin())) {
            startActionActivity(accountAdapter.getProfile(position));
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.mailapp.ChooseAccountActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.mailapp.ChooseAccountActivity");
        super.onStart();
    }

    /**
     * Filters which accounts can be picked: ALL allows any account type and has no footer text,
     * while SMS allows only SMS-type accounts and supplies a header string.
     */
    public enum VisibilityController {
        ALL(0),
        SMS(R.string.choose_activity_header_text, ru.pelraro.auth.Authenticator.Type.SMS);

        /**
         * An empty list means no type restriction.
         */
        private List<Authenticator.Type> mPermittedTypes;

        /**
         * 0 means no text; otherwise it is a format string given the short app name.
         */
        private int mPermissionsStrRes;

        VisibilityController(int permissionsStrRes, Authenticator.Type... permittedTypes) {
            mPermissionsStrRes = permissionsStrRes;
            mPermittedTypes = new ArrayList<Authenticator.Type>(Arrays.asList(permittedTypes));
        }

        public String getPermissionsStr(Context context) {
            return mPermissionsStrRes != 0 ? context.getString(mPermissionsStrRes, context.getString(R.string.app_name_short)) : "";
        }

        /**
         * Finds the stored account whose name equals login and checks its "type" user data; a
         * login with no stored account is never enabled.
         */
        public boolean isEnabled(AccountStore accountStore, String login) {
            final Account[] accounts = accountStore.getAccountsByType("com.my.mail");
            for (Account account : accounts) {
                if (account.name.equals(login)) {
                    return isEnabled(accountStore, login, accountStore.getUserData(account, "type"));
                }
            }
            return false;
        }

        /**
         * All three must hold: a type is recorded, the account is not flagged unauthorized, and
         * the type is allowed. For example, the SMS controller with type "SMS" and no flag gives
         * true. A type string that is not an Authenticator.Type constant throws from valueOf,
         * except under an empty list, where the check short-circuits before valueOf.
         */
        protected boolean isEnabled(AccountStore accountStore, String login, String accountTypeStr) {
            return !TextUtils.isEmpty(accountTypeStr) &&
                    !isUnauthorized(login, accountStore) &&
                    (mPermittedTypes.isEmpty() || mPermittedTypes.contains(Authenticator.Type.valueOf(accountTypeStr)));
        }

        /**
         * Builds the Account from the login and the same account type rather than reusing the
         * found one; calling equals on the constant gives false when the value is absent.
         */
        private boolean isUnauthorized(String login, AccountStore accountStore) {
            Account account = new Account(login, "com.my.mail");
            String unauthorizedStatus = accountStore.getUserData(account, "key_unauthorized");
            return "value_unauthorized".equals(unauthorizedStatus);
        }
    }

    /**
     * Maps the action extra to the feature handed to the adapter (null for actions with none) and
     * to the activity opened for the chosen account; PAYMENTS and ADD_PHONE open the same
     * activity.
     */
    public enum Action {
        EDIT_FOLDERS_LIST(MailFeature.EDIT_FOLDERS_LIST, FoldersSettingsActivity.class),
        FILTERS(MailFeature.FILTERS, FiltersSettingsActivity.class),
        DELETE_ACCOUNT(null, DeleteAccountActivity.class),
        CHANGE_PHONE(null, AccountPhoneSettingsActivity.class),
        PAYMENTS(null, AuthorizedWebViewActivity.class),
        ADD_PHONE(MailFeature.ADD_PHONE, AuthorizedWebViewActivity.class);

        private final Class<?> clazz;
        private final MailFeature mMailFeature;

        Action(MailFeature mailFeature, Class<?> clazz) {
            mMailFeature = mailFeature;
            this.clazz = clazz;
        }
    }
}
