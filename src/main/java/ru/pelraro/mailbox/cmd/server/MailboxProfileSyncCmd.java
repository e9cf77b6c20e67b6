/*
 * Refreshes server-side user data for mailbox accounts, at most once per stored sync interval. The
 * run starts by loading profiles from the mail cache. If the interval has passed, it queues a
 * RefreshUserDataCmd for each profile that supports USER_DATA and records that login as pending.
 * Each OK refresh queues a database insert of the profile data and, when a phone hash is present,
 * a verified-phone request. NO_AUTH or BAD_SESSION marks the account unauthorized. Inserts that
 * write rows add their login to the saved list, and the sync time is stored at completion only
 * when the pending and saved counts match.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.InsertUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

public class MailboxProfileSyncCmd extends CompositeCommand {

    private Context context;
    /**
     * Filled as refreshes are queued and as inserts succeed. onExecutionComplete compares only the
     * sizes of the two lists, not their contents.
     */
    private List<String> pendingLogins = new ArrayList<>();
    private List<String> savedLogins = new ArrayList<>();

    public MailboxProfileSyncCmd(final Context context) {
        // Kept as the application context because it is used by every command queued later in the
        // run.
        this.context = context.getApplicationContext();
        addCommand(new LoadAccountsInMailCacheCmd(this.context));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        Object result = super.onExecuteCommand(command, commandContext);
        if(command instanceof LoadAccountsInMailCacheCmd && result != null) {//Loading profiles from mail cache database
            AsyncDbHandler.CommonResponse resp = (AsyncDbHandler.CommonResponse) result;
            if (!resp.isFailed()) {
                List<MailboxProfile> profiles = resp.getList();
                if (profiles != null) {
                    // 604800000 ms is 7×24×3600×1000, so with a last sync at time T the refresh
                    // runs only once the clock passes T + 604800000.
                    long res = BaseSettingsActivity.getLastUserDataSyncTime(context);
                    // refresh user data at most once a week
                    if(res + 604800000L < System.currentTimeMillis()) {
                        for (MailboxProfile profile : profiles) {
                            final MailboxContext mailboxContext = new BaseMailboxContext(profile);
                            // Profiles without USER_DATA are neither refreshed nor counted as
                            // pending, so they cannot block the sync time from being stored.
                            if (mailboxContext.isFeatureSupported(MailFeature.USER_DATA)) {
                                pendingLogins.add(profile.getLogin());
                                addCommand(new RefreshUserDataCmd(context,
                                        new ServerCommandEmailParams(mailboxContext)));
                            }
                        }
                    }
                }
            }
        } else if(command instanceof RefreshUserDataCmd && result != null) { //Refreshing user data from server
            if (result instanceof CommandStatus.OK) {
                final RefreshUserDataCmd.UserData data = (RefreshUserDataCmd.UserData) ((CommandStatus.OK) result).getData();
                // The insert is queued before the phone request, so it runs first in this
                // composite's queue.
                saveUserProfileData(data);

                MailboxContext mailboxContext = ((RefreshUserDataCmd) command).getMailboxContext();
                requestVerifiedPhone(mailboxContext, data.getVerifiedPhone());
            } else if (result instanceof CommandStatus.NO_AUTH || result instanceof CommandStatus.BAD_SESSION) {
                // A failed status carries no user data, so the login is read back from the
                // command's own params.
                final String accountLogin = ((ServerCommandEmailParams) ((RefreshUserDataCmd) command).getParams())
                        .getMailboxContext().getProfile().getLogin();
                // An unauthorized account stays pending but is never saved, so the sync time is
                // not stored and the next run retries it.
                unauthorizeAccount(new Account(accountLogin, "com.my.mail"));
            }
        } else if(command instanceof InsertUserProfileDataCommand && result != null) {
            // A count of zero leaves the login unsaved.
            if(((AsyncDbHandler.CommonResponse) result).getCount() > 0) {
                savedLogins.add(((InsertUserProfileDataCommand) command).getParams().getLogin());
            }
        }
        return  (T) result;
    }

    @Override
    protected void onExecutionComplete() {
        // Example: 3 pending and 3 saved stores the time, while 3 pending and 2 saved does not.
        // With 0 pending, because there were no profiles or the interval had not passed, the time
        // is left unchanged.
        if(pendingLogins.size() > 0 && pendingLogins.size() == savedLogins.size()) {
            BaseSettingsActivity.setLastUserDataSyncTime(context, System.currentTimeMillis());
        }
    }

    private void unauthorizeAccount(Account account) {
        AccountStore accountStore = Authenticator.getAccountStore(context);
        // Clearing the password and setting the marker user data together mark the account as
        // unauthorized.
        accountStore.setPassword(account, null); //force unauthorize account
        accountStore.setUserData(account, "key_unauthorized", "value_unauthorized");
    }

    private void saveUserProfileData(RefreshUserDataCmd.UserData userData) {
        UserProfileData data = new UserProfileData(userData.getUserId(), userData.getLogin(), userData.getFirstName(), userData.getLastName(), userData.getAvatarUrl(), userData.getBirthday());
        addCommand(new InsertUserProfileDataCommand(context, data));
    }

    private void requestVerifiedPhone(MailboxContext mailboxContext , String hashPhone) {
        // A null or empty hash queues nothing.
        if (!TextUtils.isEmpty(hashPhone)) {
            addCommand(new GetUserVerifiedPhoneOperator(context,
                    new GetUserVerifiedPhoneOperator.Params(mailboxContext, hashPhone)));
        }
    }


}
