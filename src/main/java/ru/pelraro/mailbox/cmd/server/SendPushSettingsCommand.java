/*
 * Pushes notification settings for a set of mailbox profiles by queuing child commands one after
 * another. The constructor splits the profiles by the `NOTIFICATIONS` feature. Unsupported ones
 * get their filters committed and their sync status set to `true` at once. Supported ones are set
 * to `false` and trigger a filter load. `onExecuteCommand` reacts to each finished child and
 * queues the next step: `LoadFiltersDbCommand`, an optional unsubscribe of an expired push token,
 * `PrepareMultiAccountSettingsCommand`, the `ComponentFactory` send, and finally commit or
 * rollback plus sync status. `filterAccessor` is filled when the filters load and is read by every
 * later step.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.UpdateAccountSyncStatus;
import ru.pelraro.mailbox.cmd.database.pushfilters.CommitPushFiltersDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.CommitPushFiltersForProfilesDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.RollbackPushFiltersDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.CollectionToIdsTransformer;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.MultiAccountSettings;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.UnsubscribePushSettings;

@LogConfig(logLevel = Level.D, logTag = "SendPushSettingsCmd")
public class SendPushSettingsCommand extends BaseCommand {

    private static final Log LOG = Log.getLog(SendPushSettingsCommand.class);

    /**
     * Stays null until `LoadFiltersDbCommand` finishes; later steps dereference it, so they must
     * run after `onFiltersLoaded`.
     */
    private FilterAccessor filterAccessor;
    /**
     * Holds only the notification-supported profiles, or an empty list when there are none, so it
     * is never null.
     */
    private final List<MailboxProfile> profiles;

    public SendPushSettingsCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
        super(context, mailboxContext, ComponentFactory.class);
        // For input [A, B] where only A supports notifications, the supported list is [A] and the
        // unsupported list is [B].
        final List<MailboxProfile> notificationSupportedProfiles = ListUtils.select(profiles, new NotificationsSupportedPredicate());
        final List<MailboxProfile> notificationNotSupportedProfiles = ListUtils.subtract(profiles, notificationSupportedProfiles);
        if (notificationNotSupportedProfiles.size() > 0) {
            Collection notSupportedProfilesIds = CollectionUtils.collect(notificationNotSupportedProfiles, new CollectionToIdsTransformer());
            // Unsupported profiles never receive settings from the server, so their pending
            // filters are committed directly with the same `true` flag a successful send sets
            // later.
            addCommand(new CommitPushFiltersForProfilesDbCommand(getContext(),
                    new CommitPushFiltersForProfilesDbCommand.Params(notSupportedProfilesIds)));
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(notSupportedProfilesIds, true)));
        }
        if (notificationSupportedProfiles.size() > 0) {
            this.profiles = notificationSupportedProfiles;
            Collection supportedProfilesIds = CollectionUtils.collect(this.profiles, new CollectionToIdsTransformer());
            // Supported profiles are flagged `false` before sending; only a successful or partly
            // successful send flips them back to `true`.
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(supportedProfilesIds, false)));
            // This is the only entry into the send chain. With no supported profiles nothing else
            // is queued and the chain ends after the unsupported-profile updates.
            addCommand(new LoadFiltersDbCommand(getContext()));
        } else {
            this.profiles = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext callback) {
        // The child runs first and its status is returned unchanged. Each branch only queues the
        // follow-up command, so the order of steps follows the order in which children complete.
        final T status = super.onExecuteCommand(command, callback);
        if (command instanceof LoadFiltersDbCommand) {
            onFiltersLoaded((AsyncDbHandler.CommonResponse) status);
        } else if (command instanceof PrepareMultiAccountSettingsCommand) {
            addSendSettingsCommand((MultiAccountSettings) status);
        } else if (command instanceof PrepareUnsubscribeSettingsCommand) {
            addUnsubscribeCommand((UnsubscribePushSettings) status);
        } else if (command instanceof UnsubscribePushCommand) {
            // Once the expired token is unsubscribed, the flow continues with the normal settings
            // path for the current token.
            createDefaultStatusHandler();
        } else if (command instanceof ComponentFactory) {
            LOG.d("SendPushSettingsCommand completed; Status: " + status);
            onSendSettingsCompleted((ComponentFactory) command);
        }
        return status;
    }

    private void addUnsubscribeCommand(UnsubscribePushSettings params) {
        addCommand(new UnsubscribePushCommand(getContext(), params));
    }

    private void createDefaultStatusHandler() {
        // The current token and the mute-all preference are read fresh each time this runs, so
        // both the direct path and the post-unsubscribe path use values current at that moment.
        final PushMessagesTransport pushTransport = ((MailApplication) getContext().getApplicationContext()).getPushTransport();
        final String currentRegId = pushTransport.getToken();
        boolean isMuteAll = BaseSettingsActivity.isMuteAll(getContext());
        final PrepareMultiAccountSettingsCommand.Params params = new PrepareMultiAccountSettingsCommand.Params(getMailboxContext(), isMuteAll, currentRegId, profiles, filterAccessor);
        addCommand(new PrepareMultiAccountSettingsCommand(getContext(), params));
    }

    private void addSendSettingsCommand(MultiAccountSettings params) {
        addCommand(new ComponentFactory(getContext(), params));
    }

    @SuppressWarnings("unchecked")
    private void onFiltersLoaded(AsyncDbHandler.CommonResponse<FilterAccessor, Void> response) {
        filterAccessor = response.getObj();
        final PushMessagesTransport pushTransport = ((MailApplication) getContext().getApplicationContext()).getPushTransport();
        final String expiredRegId = pushTransport.getExpiredToken();
        final String currentRegId = pushTransport.getToken();
        // The unsubscribe detour is taken only when both tokens are non-empty and differ. If
        // either is empty or both are equal, settings are sent straight away.
        if (TextUtils.isEmpty(currentRegId) || TextUtils.isEmpty(expiredRegId) || currentRegId.equals(expiredRegId)) {
            createDefaultStatusHandler();
        } else {
            // the push token has changed, so the expired one is handled first
            boolean isMuteAll = BaseSettingsActivity.isMuteAll(getContext());
            final PrepareMultiAccountSettingsCommand.Params params = new PrepareMultiAccountSettingsCommand.Params(getMailboxContext(), isMuteAll, currentRegId, profiles, filterAccessor);
            // Its result is an `UnsubscribePushSettings` that `onExecuteCommand` passes to
            // `addUnsubscribeCommand`.
            addCommand(new PrepareUnsubscribeSettingsCommand(getContext(), params));
        }
    }

    @SuppressWarnings("unchecked")
    private void onSendSettingsCompleted(ComponentFactory command) {
        // Starts as the ids of all supported profiles; the `NO_AUTH_MULTIPLE` branch narrows it.
        Collection accounts = CollectionUtils.collect(profiles, new CollectionToIdsTransformer());
        final CommandStatus<?> status = (CommandStatus<?>) command.getResult();
        // On full success every profile is flagged `true`, and filters are committed up to the
        // last action id recorded by `filterAccessor`.
        if (CommandDelegateBase.statusOK(status)) {
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(accounts, true)));
            addCommand(new CommitPushFiltersDbCommand(getContext(), filterAccessor.getLastActionId()));
        } else if (status instanceof CommandStatus.NO_AUTH_MULTIPLE) {
            Collection<String> authFailedAccounts = CollectionUtils.collect((List<AuthFailureInfo>)
                    ((CommandStatus.NO_AUTH_MULTIPLE) status).getData(), new AccountNameTransformer());
            if (authFailedAccounts != null) {
                accounts = CollectionUtils.subtract(accounts, authFailedAccounts);
                addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(authFailedAccounts, false)));
            }
            CommitPushFiltersForProfilesDbCommand.Params params = new CommitPushFiltersForProfilesDbCommand.Params(filterAccessor.getLastActionId(), accounts);
            addCommand(new CommitPushFiltersForProfilesDbCommand(getContext(), params));
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(accounts, true)));
        } else if (SyncMailItemsCommand.isStatusTerminal(command)) {
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(accounts, false)));
        } else {
            // Any other failure rolls back pending filter changes before flagging the accounts
            // `false`.
            addCommand(new RollbackPushFiltersDbCommand(getContext()));
            addCommand(new UpdateAccountSyncStatus(getContext(), new UpdateAccountSyncStatus.Params(accounts, false)));
        }
    }

    /**
     * A new `BaseMailboxContext` is built for each profile to test the `NOTIFICATIONS` feature.
     */
    private static class NotificationsSupportedPredicate implements Predicate<MailboxProfile> {

        @Override
        public boolean evaluate(MailboxProfile object) {
            return isNotificationsSupported(object);
        }

        public boolean isNotificationsSupported(MailboxProfile profile) {
            return new BaseMailboxContext(profile).isFeatureSupported(MailFeature.NOTIFICATIONS);
        }
    }

    /**
     * Maps each auth failure to its account string so those entries can be subtracted from the
     * committed accounts.
     */
    private static class AccountNameTransformer implements Transformer<AuthFailureInfo, String> {

        @Override
        public String transform(AuthFailureInfo input) {
            return getAccountName(input);
        }

        public String getAccountName(AuthFailureInfo info) {
            return info.getAccount();
        }
    }

}
