package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Context;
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
     * Checks that a text is an e-mail address.
     */
    public static class EmailValidator {

        public static boolean isValid(CharSequence email) {
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }
}
