/*
 * Chains three steps. It loads the mailbox profiles, marks all of them with a sync status of
 * false, and then requests a sync for the first profile's login under the "com.my.mailbox.offline"
 * authority with an empty bundle. Each step is queued only from the handler of the step before it,
 * which fixes the order. If loading fails or returns no profiles, nothing further is queued.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.GetMailboxProfilesCommand;
import ru.pelraro.mailbox.cmd.database.UpdateAccountSyncStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.CollectionToIdsTransformer;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "RequestSyncPushFiltersCmd")
public class RequestSyncPushFiltersCmd extends CompositeCommand {

    private final Context context;
    /**
     * Set only in handleMailboxProfiles. UpdateAccountSyncStatus is queued only there too, so the
     * login is always set before requestSyncPushFilters reads it.
     */
    private String accountLogin;

    public RequestSyncPushFiltersCmd(Context context) {
        this.context = context.getApplicationContext();
        addCommand(new GetMailboxProfilesCommand(getContext()));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if(command instanceof GetMailboxProfilesCommand && DatabaseCommand.statusOK(result)) {
            handleMailboxProfiles((AsyncDbHandler.CommonResponse<MailboxProfile, ?>) result);
        } else if(command instanceof UpdateAccountSyncStatus) {
            requestSyncPushFilters();
        }
        return result;
    }

    private void requestSyncPushFilters() {
        Account account = new Account(accountLogin, "com.my.mail");
        SyncCmd.SyncParams syncParams = new SyncCmd.SyncParams(account, "com.my.mailbox.offline", new Bundle());
        addCommand(new SyncCmd(getContext(), syncParams));
    }

    private void handleMailboxProfiles(AsyncDbHandler.CommonResponse<MailboxProfile, ?> result) {
        List<MailboxProfile> list = result.getList();
        if(list != null && list.size() > 0) {
            // Every profile's id is updated below, but only the first profile's login is kept for
            // the sync request.
            accountLogin = list.get(0).getLogin();
            // Maps each profile to its id for the status update.
            Collection ids = CollectionUtils.collect(list, new CollectionToIdsTransformer());
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(ids, false)));
        }
    }

    private Context getContext() {
        return context;
    }
}
