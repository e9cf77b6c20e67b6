package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

/**
 * The app's accounts (type "com.my.mail") in the system AccountManager: the static entry points
 * that hand out the {@link AccountStore}, the account kinds, and the rules on logins and on
 * accounts being removed.
 */
public abstract class Authenticator implements AccountManagerWrapper {

    public static final String ACCOUNT_TYPE = "com.my.mail";

    /**
     * User data key set while an account's logout runs; it is still there when the logout did not
     * finish removing the account.
     */
    static final String KEY_DELETING = "key_account_deleting";

    public static final EmailValidator EMAIL_VALIDATOR = new EmailValidator();

    /**
     * How an account signs in; stored as the enum name under the account's "type" user data.
     */
    public enum Type {
        DEFAULT,
        OAUTH,
        SMS,
        OUTLOOK_OAUTH,
        YAHOO_OAUTH,
        YANDEX_OAUTH;

        public static Type getDefaultType() {
            return DEFAULT;
        }

        /**
         * How accounts of a mail domain sign in: the phone sign-in for my.com, the provider's
         * OAuth for the Google, Outlook, Yahoo and Yandex domains, a password elsewhere.
         */
        public static Type getTypeByDomain(String domain) {
            switch (EmailServiceResources.MailServiceResources.fromAccount("@" + domain)) {
                case MYCOM:
                    return SMS;
                case GOOGLE:
                    return OAUTH;
                case OUTLOOK:
                    return OUTLOOK_OAUTH;
                case YAHOO:
                    return YAHOO_OAUTH;
                case YANDEX:
                    return YANDEX_OAUTH;
                default:
                    return DEFAULT;
            }
        }
    }

    /**
     * The AccountManager account types whose accounts sign in to the mail web pages, with the
     * domain their session cookie is set for.
     */
    public enum ValidAccountTypes {
        MAIL(ACCOUNT_TYPE, "domain-one.example");

        private final String mValue;
        private final String mCookieDomain;

        ValidAccountTypes(String value, String cookieDomain) {
            mValue = value;
            mCookieDomain = cookieDomain;
        }

        /**
         * @throws IllegalArgumentException for an account type that is not one of these
         */
        public static ValidAccountTypes getEnumByValue(String value) {
            for (ValidAccountTypes type : values()) {
                if (type.mValue.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown account type " + value);
        }

        public String getCookieDomain() {
            return mCookieDomain;
        }
    }

    /**
     * The login screen (action {@code ru.pelraro.auth.LOGIN}) of the app with this package, which
     * the authenticator hands to the AccountManager when the user has to act.
     */
    public static Intent getAuthIntent(String packageName) {
        return new Intent("ru.pelraro.auth.LOGIN").setPackage(packageName);
    }

    public static AccountStore getAccountStore(Context context) {
        return new AccountStore(context.getApplicationContext());
    }

    public static AccountStore from(Context context) {
        return getAccountStore(context);
    }

    public static AccountStore getInstance(Context context) {
        return getAccountStore(context);
    }

    public static AccountStore getAccountManager(Context context) {
        return getAccountStore(context);
    }

    public static AccountStore getManager(Context context) {
        return getAccountStore(context);
    }

    public static String getDomain(Account account) {
        return getDomain(account.name);
    }

    /**
     * The part of the login after the last '@'.
     *
     * @throws IllegalArgumentException when the login has no '@' with text after it
     */
    public static String getDomain(String login) {
        int at = login == null ? -1 : login.lastIndexOf('@');
        if (at < 0 || at == login.length() - 1) {
            throw new IllegalArgumentException("No domain in login " + login);
        }
        return login.substring(at + 1).toLowerCase();
    }

    public static String getDomain(String login, Bundle options) {
        return getDomain(login);
    }

    /**
     * Like {@link #getDomain(String)} but gives null for a login without a domain.
     */
    public static String getDomainFromLogin(String login) {
        try {
            return getDomain(login);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isValidCredentials(String login, String password) {
        return EmailValidator.isValid(login) && !TextUtils.isEmpty(password);
    }

    /**
     * The kind of account to add for a login: the one named under "mailru_accountType" in the
     * options, else the default kind.
     */
    public static Type resolveAccountType(String login, Bundle options) {
        String type = options == null ? null : options.getString("mailru_accountType");
        return TextUtils.isEmpty(type) ? Type.getDefaultType() : Type.valueOf(type);
    }

    public static void markAccountAsDeleting(AccountStore store, Account account) {
        store.setUserData(account, KEY_DELETING, Boolean.TRUE.toString());
    }

    /**
     * An account is deleted once it is gone from the AccountManager or its logout has begun.
     */
    public static boolean isAccountDeleted(AccountStore store, Account account) {
        return !store.hasAccount(account) || isMarkedDeleting(store, account);
    }

    /**
     * A logout must be run again when it began but the account is still there.
     */
    public static boolean isLogoutRetryNeeded(AccountStore store, Account account) {
        return store.hasAccount(account) && isMarkedDeleting(store, account);
    }

    private static boolean isMarkedDeleting(AccountStore store, Account account) {
        return Boolean.parseBoolean(store.getUserData(account, KEY_DELETING));
    }

    /**
     * What the authenticator's sign-in strategies share; made once by the authenticator and
     * handed to each strategy.
     */
    public static class AuthenticatorConfig {

        /**
         * The OAuth client of the app for an account type's outside provider: the code is asked for
         * on the "goauth" sign-in host's page and exchanged at its token endpoint.
         */
        public ru.pelraro.OAuthConfig getOAuthConfig(String accountType, Context context) {
            android.net.Uri host = new ru.pelraro.mailbox.cmd.server.PreferenceHostProvider(context, "goauth",
                    ru.pelraro.authlib.resources.StringResources.goauthDefaultHost,
                    ru.pelraro.authlib.resources.StringResources.goauthHostPrefKey).getUrlBuilder().build();
            return new ru.pelraro.OAuthConfig(context.getString(com.my.mail.R.string.oauth_client_id),
                    context.getString(com.my.mail.R.string.oauth_secret_id),
                    context.getString(com.my.mail.R.string.oauth_redirect_uri),
                    host.buildUpon().appendEncodedPath(context.getString(com.my.mail.R.string.oauth_auth_path)).build().toString(),
                    host.buildUpon().appendEncodedPath(context.getString(com.my.mail.R.string.oauth_token_path)).build().toString(),
                    context.getString(com.my.mail.R.string.oauth_scope));
        }
    }

    /**
     * Checks that a text is an e-mail address.
     */
    public static class EmailValidator {

        public static boolean isValid(CharSequence email) {
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }
}
