/*
 * Checks a login and password on a background thread and hands the outcome to the callback as a
 * Bundle. The check first runs SelectImapProviderCmd through the RequestArbiter and blocks on it.
 * A missing provider or missing credentials ends the check there, and an OAuth domain ends it
 * after keeping the provider info. Otherwise a login command wrapped in
 * ImapCheckCredentialsCommand runs with this task's observers. The status string goes under
 * "extra_check_result", and deliverResult adds the inputs, the provider info and the extra bundle
 * before passing the Bundle on.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutionException;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.ImapAccountManagerFactory;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.ObservableAsyncTask;
import ru.pelraro.auth.ResultCallback2;
import ru.pelraro.mailapp.BaseAuthDelegate;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.SelectImapProviderCmd;
import ru.pelraro.utils.Locator;

public class ImapCredentialsCheckTask extends ObservableAsyncTask {
    private final Context context;
    private final String login;
    private final RequestArbiter arbiter;
    private final String password;
    private final Authenticator.Type authType;
    @Nullable
    private final Bundle extraBundle;

    /**
     * Written only by checkProvider, and only when credentials are found, then read in
     * deliverResult; when it stays null the Bundle carries null under "key_provider_info".
     */
    @Nullable
    private String providerInfo;

    @Override
    protected Object doInBackground(Object[] args) {
        // The arguments are passed through, but buildCheckResultBundle does not use them.
        return buildCheckResultBundle((String[]) args);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Bundle) result);
    }

    public ImapCredentialsCheckTask(Context context, Authenticator.Type authType, String login, String password,
                                    ResultCallback2 resultCallback, @Nullable Bundle extraBundle) {
        super(resultCallback);
        this.context = context;
        this.authType = authType;
        this.arbiter = RequestArbiter.from(context);
        this.login = login;
        this.password = password;
        this.extraBundle = extraBundle;
    }

    protected Bundle buildCheckResultBundle(String... args) {
        String checkResult = checkCredentials();
        Bundle result = new Bundle();
        result.putString("extra_check_result", checkResult);
        return result;
    }

    private String checkCredentials() {
        // This default is kept when the wait is interrupted, so an interruption yields
        // "check_result_error" instead of an exception.
        String checkResult = "check_result_error";
        try {
            ConfigurationProvider2 config = Locator.from(context.getApplicationContext()).locate(ConfigurationProvider2.class);
            ImapAccountManager accountManager = ImapAccountManagerFactory.createAccountManager(context, config, authType, password);
            checkResult = checkProvider(accountManager);
        } catch (InterruptedException e) {
            // interrupted: the error result is reported
        } catch (ExecutionException e) {
            // A failed command execution is rethrown unchecked, so no result Bundle is built on
            // this path.
            throw new RuntimeException(e);
        }
        return checkResult;
    }

    private String checkProvider(ImapAccountManager accountManager) throws ExecutionException, InterruptedException {
        SelectImapProviderCmd cmd = new SelectImapProviderCmd(accountManager, login);
        // get() blocks the calling thread until the arbiter has finished the command.
        Object result = cmd.execute(arbiter).get();
        String checkResult;
        if (result instanceof CommandStatus.OK) {
            ProviderInfo providerInfo = (ProviderInfo) ((CommandStatus.OK) result).getData();
            // A provider that reports no stored credentials maps to the same result as a failed
            // lookup.
            if (providerInfo.isCredentialsNotFound()) {
                checkResult = "check_result_not_found_credentials";
            } else {
                this.providerInfo = providerInfo.getProviderInfo();
                // For an OAuth domain the check stops after the provider lookup, and the
                // credentials are not tried over IMAP here.
                if (BaseAuthDelegate.isOAuthDomain(login)) {
                    checkResult = "check_result_oauth_domain";
                } else {
                    checkResult = runCheckCommand(accountManager, providerInfo);
                }
            }
        } else {
            // Any status other than OK is reported the same way as missing credentials.
            checkResult = "check_result_not_found_credentials";
        }
        return checkResult;
    }

    private String runCheckCommand(ImapAccountManager accountManager, ProviderInfo providerInfo) throws ExecutionException, InterruptedException {
        ImapLoginCommand2 loginCommand = new ImapLoginCommand2(login, accountManager, providerInfo);
        ImapCheckCredentialsCommand checkCommand = new ImapCheckCredentialsCommand(accountManager, loginCommand);
        // The task's observers are attached so that they receive the check command's progress.
        checkCommand.addObservers(getObserverList());

        Object checkStatus = checkCommand.execute(arbiter).get();
        String checkResult;
        // The status data is used whenever it is a String, whether or not the status is OK;
        // anything else becomes "check_result_error".
        if (checkStatus instanceof CommandStatus && ((CommandStatus) checkStatus).getData() instanceof String) {
            checkResult = (String) ((CommandStatus) checkStatus).getData();
        } else {
            checkResult = "check_result_error";
        }
        return checkResult;
    }

    @Override
    protected void deliverResult(Bundle result) {
        // Adds the inputs the check ran with, so the callback can act on them without holding a
        // reference to this task.
        result.putString("authAccount", login);
        result.putString("password", password);
        result.putString("type", authType.toString());
        result.putString("key_provider_info", providerInfo);
        result.putBundle("extra_bundle_data", extraBundle);
        super.deliverResult(result);
    }

}
