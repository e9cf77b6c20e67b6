package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;

import java.io.Serializable;
import java.util.Collection;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Handles a refused sign-in: the account is marked unauthorized, what belonged to its session is
 * cleaned up by the logout observers, and the user is asked to sign in again.
 */
@LogConfig(logLevel = Level.D, logTag = "AuthAccessProcessor")
public class AuthAccessProcessor implements Serializable {

    private static final long serialVersionUID = -1538447170493460553L;
    private static final Log LOG = Log.getLog(AuthAccessProcessor.class);

    private transient Host mHost;

    public void setHost(Host host) {
        mHost = host;
    }

    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
        LOG.d("auth access denied for " + profile + ", callback " + callBack);
        if (mHost == null || profile == null) {
            return;
        }
        AccountStore store = mHost.getAccountManager();
        store.setUserData(new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE), "key_unauthorized", "value_unauthorized");
        for (LogoutObserver observer : mHost.getLogoutObservers()) {
            observer.onLogout(mHost.getContext(), profile);
        }
        mHost.showSignInDialog(profile);
    }

    public interface Host {

        Context getContext();

        AccountStore getAccountManager();

        Collection<LogoutObserver> getLogoutObservers();

        void showSignInDialog(MailboxProfile profile);
    }

    /**
     * Told when an account's session has ended.
     */
    public interface LogoutObserver {

        void onLogout(Context context, MailboxProfile profile);
    }
}
