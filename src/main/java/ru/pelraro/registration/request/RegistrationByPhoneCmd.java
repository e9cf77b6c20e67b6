/*
 * Makes sure the account data holds a password, builds the sign-up request from that data and the
 * phone token, and on success stores the reply's session token in the same data and returns the
 * password. The password is written into the caller's AccountData object itself, so the caller
 * sees it too.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.library.resources.StringResources;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.cmd.server.ServerPaths;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Signs up a mailbox for a user whose phone was confirmed: the phone token stands for the phone,
 * and the user types no password, so one is made here and handed back for the sign-in; the session
 * token the sign-up answers with goes into the account data.
 */
@ServerPaths(value = {"api", "v1", "user", "signup"})
@LogConfig(logLevel = Level.V, logTag = "RegistrationByPhoneCmd")
public class RegistrationByPhoneCmd extends RegServerRequest<RegistrationByPhoneCmd.Params, AuthorizeRequestCommand.AuthResult> {

    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    // Twelve picks from 56 characters give 56^12 passwords, about 69.7 bits.
    private static final int PASSWORD_LENGTH = 12;

    private final AccountData mAccountData;
    private final String mPassword;

    public RegistrationByPhoneCmd(Context context, AccountData accountData, String phoneToken) {
        // withPassword runs while the arguments of super are evaluated, so the password is already
        // in the account data when Params reads it.
        super(context, new Params(context, withPassword(accountData), phoneToken),
                new PreferenceHostProvider(context, "registration", StringResources.reg_host_pref_key, StringResources.reg_default_host));
        mAccountData = accountData;
        // Read after withPassword, so this is the generated password or the one the data already
        // held.
        mPassword = accountData.getPassword();
    }

    private static AccountData withPassword(AccountData accountData) {
        // A password already set is kept, so building the command twice on the same data does not
        // change it.
        if (accountData.getPassword() == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < PASSWORD_LENGTH; i++) {
                password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
            }
            accountData.setPassword(password.toString());
        }
        return accountData;
    }

    @NonNull
    @Override
    protected AuthorizeRequestCommand.AuthResult onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // The reply must be JSON with a "body" object holding a string "mpop". Anything else
            // throws JSONException, which becomes PostExecuteException, and the session token
            // stays unset.
            mAccountData.setSessionToken(new JSONObject(response.getText()).getJSONObject("body").getString("mpop"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
        // Reached only after the token is stored, so a returned result always comes with a session
        // token in the account data.
        return new AuthorizeRequestCommand.AuthResult(mPassword);
    }

    public static class Params extends RegServerRequest.Params {

        @Param(method = HttpMethod.POST, name = ATTR_AUTH_TOKEN)
        private final String mPhoneToken;

        public Params(Context context, AccountData accountData, String phoneToken) {
            super(context, accountData);
            mPhoneToken = phoneToken;
        }
    }
}
