/*
 * Represents one mail account as an ORMLite row in the accounts table, keyed by login, and carries
 * the password, transport choice, ordering and sync flags. Static helpers ask the account store
 * whether a login is flagged unauthorized or deleted, and can drop unauthorized profiles from a
 * list. Changing transport yields a new copy rather than changing the profile. The TransportType
 * enum builds the matching transport and runs a side effect when that transport is applied.
 * Browser session setup replaces every WebView cookie with one session cookie built from the
 * stored auth token.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.AppBindings;
import ru.pelraro.mailbox.cmd.imap.ImapTransport;
import ru.pelraro.mailbox.content.impl.HttpTransportComposite;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.SettingsUtil;

@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
@LogConfig(logTag = "MailboxProfile")
public class MailboxProfile implements BaseColumns, Serializable, Comparable<MailboxProfile>, Identifier<String> {

    public static final String COL_NAME_ACTIVE_COOKIE = "active_session";
    public static final String COL_NAME_TRANSPORT_TYPE = "transport_type";
    public static final String COL_NAME_ORDER_NUMBER = "order_number";
    public static final String COL_NAME_SETTINGS_SYNCED = "settings_synced";
    public static final String COL_NAME_DENY_PERSONAL_DATA_PROCESSING = "mail_check_disabled";
    public static final String COL_NAME_UNREAD_COUNT = "unread_count";
    public static final String ACCOUNT_KEY_PHONE_NUMBER = "account_key_phone_number";
    public static final String ACCOUNT_VERIFIED_PHONE_OPERATOR = "account_verified_phone_operator";
    public static final String ACCOUNT_HAS_VERIFIED_PHONE = "account_has_verified_phone";
    public static final String ACCOUNT_KEY_FIRST_NAME = "account_key_first_name";
    public static final String ACCOUNT_KEY_LAST_NAME = "account_key_last_name";
    public static final String ACCOUNT_REG_DATE = "account_reg_date";

    @SuppressWarnings("PMD.ShortVariable")
    private static final Log LOG = Log.getLog(MailboxProfile.class);

    public static final String ID_INDEX = "mailbox_profile_id_index";
    public static final TransportType DEFAULT_TRANSPORT_TYPE = TransportType.HTTP;

    /**
     * Each constant builds a new transport on every createTransport call; onTransportApplied is
     * the hook for what happens once a profile starts using that transport.
     */
    public enum TransportType {
        HTTP() {
            @Override
            public Transport createTransport() {
                return new HttpTransportComposite();
            }

            @Override
            public void onTransportApplied(Context context, MailboxProfile profile) {
                // HTTP accounts are registered with the push settings, while IMAP accounts are
                // unregistered from them below, so this hook keeps push registration matching the
                // transport in use.
                SettingsUtil.registerAccount(context);
            }
        },
        IMAP() {
            @Override
            public Transport createTransport() {
                return new ImapTransport();
            }

            @Override
            public void onTransportApplied(Context context, MailboxProfile profile) {
                SettingsUtil.unregisterAccount(context, profile);
            }
        };

        public abstract Transport createTransport();

        public abstract void onTransportApplied(Context mContext, MailboxProfile mMailboxProfile);
    }

    private static final long serialVersionUID = -1047220546219729049L;

    public static final String CONTENT_URI_PATH = "account";
    /**
     * Содержимое (необработанный тип MIME)
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts";
    /**
     * Содержимое (необработанный тип MIME)
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts";
    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content");

    public static final String TABLE_NAME = "accounts";

    public static final String KEY = "password";

    public static final String PASSWORD_FAKE = "SUPER_PUPER_PASSWORD";

    public static final String COL_NAME_ACCOUNT_TYPE = "type";

    /**
     * Persisted flags; the copy constructor does not carry either of them over, so a profile
     * returned by switchTransport starts with both false.
     */
    @DatabaseField(columnName = COL_NAME_SETTINGS_SYNCED)
    private boolean mIsSynced;

    @DatabaseField(columnName = COL_NAME_DENY_PERSONAL_DATA_PROCESSING)
    private boolean mMailCheckDisabled;


    /**
     * The login doubles as the primary key stored in the _ID column, and it is the value that
     * getId and setId read and write.
     */
    @DatabaseField(columnName = BaseColumns._ID, id = true, indexName = ID_INDEX)
    private String mLogin;

    /**
     * Not annotated as a database field, so ORMLite does not write the password to the accounts
     * table; it is kept in memory and in Java serialization, and clearPassword drops it.
     */
    private String mPassword;

    @DatabaseField(columnName = COL_NAME_TRANSPORT_TYPE, dataType = DataType.ENUM_STRING)
    private TransportType mTransportType = DEFAULT_TRANSPORT_TYPE;

    @DatabaseField(columnName = COL_NAME_ORDER_NUMBER)
    private int mOrderNumber;

    /**
     * Kept in memory only and read or written through the synchronized accessors; no method resets
     * it to false once setRefreshed has run.
     */
    private boolean mRefreshed = false;

    @DatabaseField(columnName = COL_NAME_ACCOUNT_TYPE, dataType = DataType.ENUM_STRING)
    private Authenticator.Type mType;

    /**
     * No-argument constructor for ORMLite, which fills the fields reflectively when it loads rows.
     */
    protected MailboxProfile() {
    }

    public MailboxProfile(String login, String password) {
        mLogin = login;
        mPassword = password;
        LOG.v("Creating new MailboxProfile for " + login);
    }

    /**
     * Copy used by switchTransport; it duplicates the login, password, order number, account type,
     * transport and refreshed state.
     */
    private MailboxProfile(MailboxProfile src) {
        mLogin = src.mLogin;
        mPassword = src.mPassword;
        mOrderNumber = src.mOrderNumber;
        mType = src.mType;
        mTransportType = src.mTransportType;
        mRefreshed = src.mRefreshed;
    }

    public MailboxProfile(String login) {
        this(login, null);
    }

    public String getLogin() {
        return mLogin;
    }

    @Override
    public String getId() {
        return mLogin;
    }

    @Override
    public void setId(String id) {
        mLogin = id;
    }

    /**
     * Returns this unchanged when the transport already matches; otherwise it returns a copy with
     * the new transport and leaves this profile as it was, so callers must use the returned
     * object. For example, an HTTP profile asked for IMAP yields a new IMAP profile, while the
     * original still reports HTTP.
     */
    public MailboxProfile switchTransport(TransportType transportType) {
        MailboxProfile profile = this;
        if (transportType != mTransportType) {
            profile = new MailboxProfile(this);
            profile.setTransportType(transportType);
        }
        return profile;
    }

    private void setTransportType(TransportType transportType) {
        mTransportType = transportType;
    }

    public TransportType getTransportType() {
        return mTransportType;
    }

    public void clearPassword() {
        mPassword = null;
    }

    /**
     * Reads the key_unauthorized user-data entry of the account. Only the exact value
     * value_unauthorized counts, so a missing entry or any other value gives false.
     */
    public static boolean isUnauthorized(String account, AccountStore accountStore) {
        boolean isUnauthorized = false;
        String unauthorizedAccount = accountStore.getUserData(new android.accounts.Account(account, "com.my.mail"), "key_unauthorized");
        if (unauthorizedAccount != null) {
            if ("value_unauthorized".equals(unauthorizedAccount)) {
                isUnauthorized = true;
            }
        }
        return isUnauthorized;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setActiveSessionGlobally(final Context context) {
        setActiveSessionGlobally(context, mLogin);
    }

    /**
     * Synchronized on the class, so callers that go through this entry point run the clear-and-set
     * cookie sequence of setUpSessionInBrowser one at a time.
     */
    public static synchronized void setActiveSessionGlobally(Context context, String login) {
        setUpSessionInBrowser(context, login);
    }

    public static Uri getContentUri() {
        return Uri.withAppendedPath(CONTENT_URI, CONTENT_URI_PATH);
    }

    /**
     * The login is appended as is, without encoding; for the login user the path ends in
     * account/user under CONTENT_URI.
     */
    public static Uri getContentUri(String login) {
        return Uri.withAppendedPath(CONTENT_URI, CONTENT_URI_PATH + '/' + login);
    }


    /**
     * Hashing and equality use only the login and password, so two profiles that differ only in
     * transport, order or type are equal; hashCode stays consistent with equals because both read
     * the same two fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mLogin == null) ? 0 : mLogin.hashCode());
        result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Stays true only when both the login and the password comparisons below pass; any
        // mismatch returns false early.
        boolean result = true;
        if (this == obj) {
            result = true;

        } else if (obj == null) {
            result = false;

        } else if (!(obj instanceof MailboxProfile)) {
            result = false;

        } else {
            MailboxProfile other = (MailboxProfile) obj;
            if (mLogin == null) {
                if (other.mLogin != null) {
                    return false;
                }

            } else if (!mLogin.equals(other.mLogin)) {
                return false;
            }

            if (mPassword == null) {
                if (other.mPassword != null) {
                    return false;
                }

            } else if (!mPassword.equals(other.mPassword)) {
                return false;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "MailboxProfile@ " + System.identityHashCode(this) + "{" +
                "mLogin='" + mLogin + '\'' +
                ", mTransportType=" + mTransportType +
                '}';
    }

    public void setUpSessionInBrowser(Context context) {
        setUpSessionInBrowser(context, mLogin);
    }

    public static void setUpSessionInBrowser(Context context, String login) {
        if (!TextUtils.isEmpty(login)) {
            AccountStore accountManager = Authenticator.getAccountStore(context);
            String mpop = accountManager.peekAuthToken(new android.accounts.Account(login, "com.my.mail"), "ru.pelraro");
            String cookieDomain = AppBindings.settings.getCookieDomain();
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().setAcceptCookie(true);
            //noinspection ConstantConditions
            CookieManager.getInstance().setCookie("https://" + cookieDomain, "Mpop=" + mpop + "; path=/; domain=" + cookieDomain + "; Secure");
            CookieManager.getInstance().setCookie("https://." + cookieDomain, "Mpop=" + mpop + "; path=/; domain=." + cookieDomain + "; Secure");
            // Flushes the cookie changes to persistent storage through the sync manager instance
            // created above.
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * An empty login is logged and reported as not deleted, rather than passed to the
     * authenticator.
     */
    public static boolean isAccountDeleted(AccountStore accountManager, String login) {
        boolean isDeleted = false;
        if(TextUtils.isEmpty(login)){
            LOG.d("isAccountDeleted, login is empty");
        } else {
            isDeleted = Authenticator.isAccountDeleted(accountManager, new android.accounts.Account(login, "com.my.mail"));
        }
        return isDeleted;
    }

    /**
     * Orders profiles ascending by order number; comparing boxed Integers avoids the overflow that
     * a subtraction could hit. Order 2 compared with order 5 returns a negative value, so order 2
     * sorts first.
     */
    @Override
    public int compareTo(MailboxProfile profile) {
        Integer orderNumber = mOrderNumber;
        return orderNumber.compareTo(profile.mOrderNumber);
    }

    /**
     * A null password matches any stored password, so only the login is checked; mLogin must be
     * non-null or this throws NullPointerException.
     */
    public boolean equals(String accountName, String password) {
        return mLogin.equals(accountName) && (password == null || password.equals(mPassword));
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        mOrderNumber = orderNumber;
    }

    public synchronized boolean isRefreshed() {
        return mRefreshed;
    }

    public Authenticator.Type getType() {
        return mType;
    }

    public MailboxProfile setType(Authenticator.Type type) {
        mType = type;
        return this;
    }

    public synchronized void setRefreshed() {
        mRefreshed = true;
    }

    public boolean isSynced() {
        return mIsSynced;
    }

    public void setIsSynced(boolean isSynced) {
        mIsSynced = isSynced;
    }

    public boolean isValid(AccountStore accountStore) {
        return !TextUtils.isEmpty(mLogin) && !isUnauthorized(mLogin, accountStore);
    }

    /**
     * Removes unauthorized profiles from the given list in place through its iterator, so the list
     * must support removal; the account store is fetched once for the whole pass.
     */
    public static void filterUnauthorized(Context context, List<MailboxProfile> profiles) {
        AccountStore accountStore = Authenticator.getAccountStore(context);
        Iterator<MailboxProfile> iterator = profiles.iterator();
        while (iterator.hasNext()) {
            MailboxProfile profile = iterator.next();
            if (isUnauthorized(profile.getLogin(), accountStore)) {
                iterator.remove();
            }
        }
    }

    /**
     * Backed by the mail_check_disabled column, the same flag that setMailCheckDisabled writes.
     */
    public boolean isDenyPersonalDataProcessing() {
        return mMailCheckDisabled;
    }

    public void setMailCheckDisabled(boolean mailCheckDisabled) {
        mMailCheckDisabled = mailCheckDisabled;
    }

}
