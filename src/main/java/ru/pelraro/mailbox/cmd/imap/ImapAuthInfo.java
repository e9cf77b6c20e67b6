/*
 * Supplies one fixed authentication type and password for any account it is asked about, and
 * registering or deleting an account has no effect. Provider info is found by matching the key
 * that Authenticator.getDomainFromLogin derives from the account name against the provider list in
 * the current configuration.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.Configuration;

public class ImapAuthInfo implements ImapAccountManager {

    private final Authenticator.Type authType;
    private final String password;
    private final ConfigurationProvider2 configurationProvider;

    public ImapAuthInfo(ConfigurationProvider2 configurationProvider, Authenticator.Type authType, String password) {
        this.authType = authType;
        this.password = password;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public Authenticator.Type getAccountType(Account account) {
        return authType;
    }

    @Override
    public String getAccountToken(Account account, boolean isOAuth) {
        // The isOAuth flag is ignored, so OAuth and plain requests get the same stored value. A
        // null password makes the login command call registerAccount, which does nothing here.
        return password;
    }

    @Override
    public void registerAccount(Account account) {

    }

    @Override
    public void deleteAccount(Account account) {

    }

    @Override
    public ProviderInfo getProviderInfo(Account account) {
        // The configuration is fetched on each call, so provider changes show up without
        // rebuilding this object.
        Configuration configuration = configurationProvider.getConfiguration();
        String providerKey = Authenticator.getDomainFromLogin(account.name);
        ProviderInfoMatcher matcher = new ProviderInfoMatcher();
        return matcher.match(configuration.getProvidersInfo(), providerKey);
    }
}
