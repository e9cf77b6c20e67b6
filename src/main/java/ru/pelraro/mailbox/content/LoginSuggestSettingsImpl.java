/*
 * Adapts a Configuration to the settings the login suggestion screen asks for. Each answer is read
 * from the configuration at the time of the call, and nothing is cached here.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.auth.LoginSuggestFragment;

/**
 * The login suggestions as the configuration sets them.
 */
public class LoginSuggestSettingsImpl implements LoginSuggestFragment.LoginSuggestSettings {

    /**
     * Must not be null, because every method calls through it.
     */
    private final Configuration mConfiguration;

    public LoginSuggestSettingsImpl(Configuration configuration) {
        mConfiguration = configuration;
    }

    @Override
    public boolean isAccountManagerEnabled() {
        return mConfiguration.isAccountManagerEnabled();
    }

    @Override
    public List<String> getDomains() {
        // The domain list is returned as the configuration gives it, without making a copy here.
        return mConfiguration.getDomainsForSignInSuggests();
    }

    @Override
    public List<String> getAccountTypes() {
        return mConfiguration.getAccountManagerTypesForSignInSuggests();
    }

    @Override
    public boolean isSmartLockEnabled() {
        return mConfiguration.isSmartLockEnabled();
    }
}
