/*
 * Reconciles stored mailbox profiles with the system account store, running on the "DATABASE"
 * executor. request first refreshes every stored profile from the database, then inserts or
 * refreshes each profile passed in, then makes sure each stored login is among the accounts of
 * type "com.my.mail", adding any that are missing. The result of that last step is kept and
 * exposed through getAllAccountsInAccountManager. SQL errors are printed and swallowed step by
 * step, so a failure in one step does not stop the ones after it.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "RefreshAccounts", logLevel = Level.D)
public class RefreshAccounts extends DatabaseCommand<Collection<MailboxProfile>, MailboxProfile, String> implements CommonDataManager.DataManagerInitializationCommand {

    private static final Log LOG = Log.getLog(RefreshAccounts.class);
    /**
     * Stays true until request has run the account check.
     */
    private boolean mAllAccountsInAccountManager = true;

    public RefreshAccounts(Context context, Collection<MailboxProfile> mailboxProfiles) {
        super(context, MailboxProfile.class, mailboxProfiles);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
        LOG.d("Profiles refresh started");
        try {
            refreshProfiles(dao, dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        refreshOrInsertProfile(dao);
        // The check queries the database again, so profiles inserted by refreshOrInsertProfile
        // just above are included.
        mAllAccountsInAccountManager = checkAllAccountsInAccountManager(dao);
        // The response is built with 0 whatever happened in the steps above; the account check's
        // outcome is read through getAllAccountsInAccountManager.
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(0);
    }

    private void refreshOrInsertProfile(Dao<MailboxProfile, String> dao) {
        LOG.d("Refreshing accounts passed as parameters: " + getParams());
        for (MailboxProfile profile : getParams()) {
            try {
                // A profile is matched by its login against the "_id" column. When no row exists
                // it is created; otherwise the passed object is refreshed, so its fields are
                // overwritten with the stored values.
                if (dao.queryForEq("_id", profile.getLogin()).size() == 0) {
                    LOG.d("Adding profile " + profile + " to DB");
                    dao.create(profile);
                } else {
                    refreshProfile(dao, profile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshProfiles(Dao<MailboxProfile, String> dao, Collection<MailboxProfile> collection) {
        LOG.d("Refreshing accounts from DB...");
        for (MailboxProfile profile : collection) {
            refreshProfile(dao, profile);
        }
    }

    private void refreshProfile(Dao<MailboxProfile, String> dao, MailboxProfile profile) {
        try {
            LOG.d("Refreshing profile " + profile + " from DB");
            dao.refresh(profile);
            LOG.d(profile + " refreshed from DB");
            // The profile is marked refreshed only when dao.refresh did not throw.
            profile.setRefreshed();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects stored profiles whose login the account store does not list, then tries to add
     * them. An empty list yields true.
     */
    private boolean checkAllAccountsInAccountManager(Dao<MailboxProfile, String> dao) {
        List<MailboxProfile> accountsToAdd = new ArrayList<>();
        List<String> accountManagerLogins = getLoginsFromAccountManager();
        try {
            for (MailboxProfile profile : dao.queryForAll()) {
                if (!accountManagerLogins.contains(profile.getLogin())) {
                    accountsToAdd.add(profile);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return addAccountsToAccountManager(accountsToAdd);
    }

    private boolean addAccountsToAccountManager(List<MailboxProfile> accounts) {
        boolean success = true;
        for (MailboxProfile account : accounts) {
            // The add call comes before the && so every account is still tried after an earlier
            // failure; with the operands swapped the && would skip the remaining adds.
            success = addAccountToAccountManager(account) && success;
        }
        return success;
    }

    private List<String> getLoginsFromAccountManager() {
        List<String> loginsFromManager = new ArrayList<>();
        AccountStore manager = getAccountManager();
        // The store is refreshed before listing so the logins reflect its current accounts.
        manager.refresh();
        Account[] accounts = manager.getAccountsByType("com.my.mail");
        for (Account account : accounts) {
            loginsFromManager.add(account.name);
            // An account missing the "type" user data is still counted as present, but gets the
            // default type and an unauthorized marker written to it.
            if (!isValidAccount(account)) {
                updateAccountInAccountManager(account);
            }
        }
        return loginsFromManager;
    }

    private boolean addAccountToAccountManager(MailboxProfile account) {
        LOG.d(account + " was not found in account manager and will be added explicitly");
        AccountStore manager = getAccountManager();
        Account system = new Account(account.getLogin(), "com.my.mail");
        AddAccountRequest request = new AddAccountRequest(manager, system, account.getPassword());
        request.putUserData("order_number", String.valueOf(account.getOrderNumber()))
                .putUserData("type", account.getType().toString())
                .putUserData("transport_type", account.getTransportType().toString());
        boolean success = request.execute();
        // On failure the profile's password is cleared; on success contacts and content sync are
        // turned on for the new system account.
        if (!success) {
            account.clearPassword();
        } else {
            ContentResolver.setIsSyncable(system, "com.my.mailbox.contacts", 1);
            ContentResolver.setSyncAutomatically(system, "com.my.mailbox.contacts", true);
            ContentResolver.setIsSyncable(system, "com.my.mailbox.content", 1);
            ContentResolver.setSyncAutomatically(system, "com.my.mailbox.content", true);
        }
        return success;
    }

    @Override
    public boolean getAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

    /**
     * An account counts as valid only by having a "type" user data entry.
     */
    private boolean isValidAccount(Account account) {
        AccountStore accountManager = getAccountManager();
        return accountManager.getUserData(account, "type") != null;
    }

    private void updateAccountInAccountManager(Account account) {
        AccountStore accountManager = getAccountManager();
        accountManager.setUserData(account, "type", Authenticator.Type.getDefaultType().name());
        accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
    }

    private AccountStore getAccountManager() {
        return Authenticator.getAccountStore(getContext().getApplicationContext());
    }
}
