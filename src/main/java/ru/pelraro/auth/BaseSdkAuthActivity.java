/*
 * Full-screen activity that answers another app's OAuth login request. It checks the calling
 * package, finds suitable stored accounts, then either launches the OAuth login or lets the user
 * choose an account first. onCreate shows a centred spinner and runs SuitableAccountsCommand on
 * the command executors. The status comes back on the main thread through ResultCallback2, which
 * calls onSuitableAccounts or onAuthUntrusted. One account goes straight to onAccountSelected,
 * several open a dialog built by the subclass, and none launches login without a cookie. Results
 * are passed back through finishWithResult, and the callback is detached in onDestroy so late
 * results are ignored.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.auth.sdk.OAuthParams;
import ru.pelraro.auth.sdk.SdkInitializer;
import ru.pelraro.auth.sdk.ui.OAuthLoginLauncher;
import ru.pelraro.auth.util.CertificateChecker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.resources.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SdkAuthActivity")
public abstract class BaseSdkAuthActivity extends AppCompatActivity
        implements AuthCallback, AccountSelectionListener, OAuthLoginLauncher.OAuthLoginListener {

    private static final Log LOG = Log.getLog(BaseSdkAuthActivity.class);

    private View rootLayout;
    private ResultCallback2 statusCallback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        SdkInitializer.init((Context) this);
        rootLayout = createRootLayout();
        setContentView(rootLayout);
        // getCallingActivity is non-null only when this activity was started for a result; without
        // a caller the request is treated as untrusted.
        ComponentName callingPkg = getCallingActivity();
        // The callback is created before the branch so onDestroy always has one to detach, even on
        // the untrusted path.
        statusCallback = new ResultCallback2(this);
        if (callingPkg != null) {
            new SuitableAccountsCommand(getApplicationContext(), callingPkg.getPackageName())
                    .execute(CommandExecutors.getInstance())
                    .observe(MainThreadProvider.getInstance(), statusCallback);
        } else {
            onAuthUntrusted();
        }
    }

    private View createRootLayout() {
        FrameLayout frameLayout = new FrameLayout(this, null, 0);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frameLayout.addView(new ProgressBar(this), layoutParams);

        return frameLayout;
    }

    @Override
    protected void onDestroy() {
        statusCallback.detach();
        super.onDestroy();
    }

    @Override
    public void onAuthUntrusted() {
        // Untrusted callers and errors both finish with code 1, while a cancelled account choice
        // finishes with 0, which is RESULT_CANCELED.
        finishWithResult(1, null);
    }

    private void hideRootLayout() {
        rootLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAuthError() {
        finishWithResult(1, null);
    }

    @Override
    public void onSuitableAccounts(List<Account> accounts) {
        LOG.i("get suitable accounts for login  " + accounts);
        // The spinner is hidden before the dialog or login UI appears.
        hideRootLayout();
        if (accounts.size() == 1) {
            onAccountSelected(accounts.get(0));
        } else if (accounts.size() > 1) {
            showAccountDialog(accounts);
        } else {
            createAuthLauncher().launch();
        }
    }

    private OAuthLoginLauncher createAuthLauncher() {
        // The intent action selects the launcher. OAUTH_LOGIN_V1 also requires OAuthParams in the
        // extras, and any other or missing action throws IllegalArgumentException.
        final String action = getIntent().getAction();
        if (action != null) {
            switch (action) {
                case "ru.pelraro.auth.sdk.OAUTH_LOGIN":
                    return new OAuthLoginLauncher(BaseSdkAuthActivity.this);
                case "ru.pelraro.auth.sdk.OAUTH_LOGIN_V1":
                    OAuthParams params = OAuthParams.getFromBundle(getIntent().getExtras());
                    if (params != null) {
                        return new OAuthLoginLauncher(BaseSdkAuthActivity.this, params);
                    } else {
                        throw new IllegalArgumentException("No OAuth args in request");
                    }
            }
        }
        throw new IllegalArgumentException("Wrong action");
    }

    private void showAccountDialog(List<Account> accounts) {
        DialogFragment accountDialog = createAccountDialog(accounts);
        // commitAllowingStateLoss lets the dialog be added even if the accounts arrive after the
        // activity state was saved.
        getSupportFragmentManager()
                .beginTransaction()
                .add(accountDialog, "dialog_tag")
                .commitAllowingStateLoss();
    }

    @NonNull
    protected abstract DialogFragment createAccountDialog(List<Account> accounts);

    @Override
    public void onAccountSelected(@NonNull Account account) {
        final OAuthLoginLauncher launcher = createAuthLauncher();
        final AccountStore accountStore = Authenticator.getAccountStore(this);
        // The stored token for type "ru.pelraro" is used as the auth cookie value.
        final String authCookie = accountStore.getAuthToken(account, "ru.pelraro");
        // Only a non-empty token adds a cookie and user agent; otherwise the launcher starts with
        // neither.
        if (!TextUtils.isEmpty(authCookie)) {
            LOG.i("starting OAuth WebView with cookie");
            final BaseAuthStrategy.OAuthWebViewBuilder oAuthBuilder = new BaseAuthStrategy.OAuthWebViewBuilder(getApplicationContext(), null);
            // The cookie domain comes from the enum matching the account's type.
            final String cookieDomain = Authenticator.ValidAccountTypes.getEnumByValue(account.type).getCookieDomain();
            launcher.setCookie(cookieDomain, CookieFormatter.format(authCookie, cookieDomain));
            launcher.setUserAgent(oAuthBuilder.build());
        }
        launcher.launch();
    }

    @Override
    public void onAccountSelectionCancelled() {
        finishWithResult(0, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result from a started activity is forwarded unchanged, whatever the request code.
        finishWithResult(resultCode, data);
    }

    @Override
    public void onAuthResult(int resultCode, @Nullable Intent data) {
        finishWithResult(resultCode, data);
    }

    private void finishWithResult(int resultCode, Intent intent) {
        LOG.d("activity result " + resultCode);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Bridges the command's status to the activity. detach clears the listener so callbacks
     * arriving after onDestroy do nothing.
     */
    private static class ResultCallback2 implements CommandFuture.CommandCallback<CommandStatus<?>> {

        private AuthCallback listener;

        @Override
        public void onDone(CommandStatus<?> status) {
            handleStatus(status);
        }

        ResultCallback2(AuthCallback listener) {
            this.listener = listener;
        }

        public void handleStatus(CommandStatus<?> status) {
            if (isAttached()) {
                if (status instanceof CommandStatus.OK) {
                    // OK data is the account list built by buildResult. Error statuses other than
                    // UntrustedCallerStatus produce no callback.
                    listener.onSuitableAccounts((List<Account>) status.getData());
                } else if (status instanceof UntrustedCallerStatus) {
                    listener.onAuthUntrusted();
                }
	    }
        }
        
        @Override
        public void onCancelled() {
            if (isAttached()) {
                listener.onAuthError();
            }
        }

        @Override
        public void onError(Exception e) {
            if (isAttached()) {
                listener.onAuthError();
            }
        }

	    public void detach() {
            listener = null;
        }
	    
	    private boolean isAttached(){
            return listener != null;
        }
        
    }

    /**
     * The command's params hold the caller's package name. It runs on the single "NETWORK"
     * executor and returns either an OK list of accounts or UntrustedCallerStatus.
     */
    private static class SuitableAccountsCommand extends Command {

        /**
         * Account domains accepted by hasDefaultType.
         */
        private static final Set<String> TRUSTED_DOMAINS = new HashSet<String>() {{
            addAll(Arrays.asList("domain-one.example", "staff.domain-one.example", "domain-two.example", "domain-three.example", "domain-four.example", "domain-five.example"));
        }};

        private final Context context;

        SuitableAccountsCommand(Context context, String caller) {
            super(caller);
            this.context = context;
        }

        @Override
        protected @Nullable Object onExecute(CommandContext commandContext) {
            return buildResult(commandContext);
        }

        @Override
        protected @NonNull
        CommandExecutor selectCodeExecutor(CommandContext context) {
            return context.getSingleCommandExecutor("NETWORK");
        }

        protected @Nullable
        CommandStatus<?> buildResult(CommandContext commandContext) {
            CommandStatus<?> result;
            if (isValidCaller((String) getParams())) {
                BaseSdkAuthActivity.LOG.i("package validation OK for " + (String) getParams());
                List<Account> result1 = new ArrayList<>();
                AccountStore store = Authenticator.getAccountStore(context);
                // Accounts are tested in store order, and only those passing isSuitableAccount are
                // kept; an empty list is still OK.
                for (Account account : store.getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
                    if (isSuitableAccount(account, store)) {
                        result1.add(account);
                    }
                }
                result = new CommandStatus.OK<>(result1);
            } else {
                result = new UntrustedCallerStatus();
            }
            return result;
        }

        private boolean isSuitableAccount(Account account, AccountStore store) {
            // All three checks must pass. Missing "key_unauthorized" or "transport_type" data
            // passes, but missing "type" data fails, because TextUtils.equals with null is false.
            return hasDefaultType(account, store) && isNotUnauthorized(account, store) && isNotImap(account, store);
        }

        private boolean hasDefaultType(Account account, AccountStore store) {
            return TextUtils.equals(store.getUserData(account, "type"), Authenticator.Type.DEFAULT.name())
                    && TRUSTED_DOMAINS.contains(Authenticator.getDomain(account.name));
        }

        private boolean isNotUnauthorized(Account account, AccountStore store) {
            return !TextUtils.equals("value_unauthorized", store.getUserData(account, "key_unauthorized"));
        }

        private boolean isNotImap(Account account, AccountStore store) {
            return !TextUtils.equals("IMAP", store.getUserData(account, "transport_type"));
        }

        private boolean isValidCaller(String caller) {
            // Trusted signatures are read from the trusted_app_signatures string resource.
            final CertificateChecker.CertificateCheckerConfig config = new CertificateChecker.CertificateCheckerConfig(R.string.trusted_app_signatures, context);
            boolean result;
            try {
                // check signals failure by throwing. Only InvalidCertificate and UnknownPackage
                // become false; any other exception propagates out of the command.
                new CertificateChecker(config).check(caller);
                result = true;
            } catch (CertificateChecker.InvalidCertificate | CertificateChecker.UnknownPackage e) {
                result = false;
            }

            return result;
        }

    }

    /**
     * A distinct ERROR subclass that lets handleStatus tell an untrusted caller apart from other
     * errors.
     */
    private static class UntrustedCallerStatus extends CommandStatus.ERROR {
        UntrustedCallerStatus() {}
    }
}
