/*
 * Implements ImapAccountManager on top of the account-manager wrapper that Authenticator supplies
 * in the constructor. Account type and provider info are read back as string user-data entries,
 * and the auth token is requested with or without a scope depending on the OAuth flag.
 * registerAccount and deleteAccount set and clear one marker entry under the same key.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONException;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AccountManagerResolveDelegate")
public class AccountManagerResolveDelegate implements ImapAccountManager {

    private static final Log LOG = Log.getLog(AccountManagerResolveDelegate.class);

    private final AccountManagerWrapper accountManager;

    public AccountManagerResolveDelegate(Context context) {
        accountManager = Authenticator.getAccountManager(context);
    }

    @Override
    public Authenticator.Type getAccountType(Account account) {
        // Enum.valueOf throws rather than returning null, so a missing or unrecognised stored type
        // surfaces as an exception to the caller.
        return Authenticator.Type.valueOf(accountManager.getUserData(account, "type"));
    }

    @Override
    public String getAccountToken(Account account, boolean isOauthEnabled) {
        // Without OAuth the wrapper's default token is fetched; with OAuth the token is requested
        // for the named direct-access token type instead.
        if(!isOauthEnabled){
            return accountManager.getAuthToken(account);
        } else {
            return accountManager.getAuthToken(account, "ru.pelraro.oauth2.direct_access");
        }
    }

    @Override
    public void registerAccount(Account account) {
        accountManager.setUserData
                (account, "key_unauthorized", "value_unauthorized");
    }

    @Override
    public void deleteAccount(Account account) {
        // Writes null under the same key that registerAccount fills, so the two calls are used as
        // a pair.
        accountManager.setUserData(account, "key_unauthorized", null);
    }

    @Override
    public ProviderInfo getProviderInfo(Account account) {
        String providerInfoJson = accountManager.getUserData(account, "key_provider_info");
        ProviderInfo result = null;
        // Both a missing entry and malformed JSON produce null; a parse failure is only logged,
        // never rethrown.
        try {
            if (providerInfoJson != null) {
                result = ProviderInfoSerializer.deserialize(providerInfoJson);
            }
        } catch (JSONException e) {
            LOG.e("Unable to deserialize in SerializableProviderInfo", e);
        }
        return result;
    }

}
