/*
 * A schedulable job that syncs messages in the background for a set of folder and profile pairs,
 * then refreshes notifications. createCommand wraps one SyncPushesFolderCommand per entry in a
 * composite that reports OK once its children have run. Each per-folder command first loads its
 * folder. If the server denies access, it looks up any folder the profile may open, falls back to
 * the inbox if none is found, and loads that folder instead. Notifications are refreshed after
 * whichever load ends the chain.
 */
package ru.pelraro.mailbox.content.update;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandDispatcher;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.database.GetAnyAccessAllowedFolderCommand;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.util.scheduling.Job;

public class PushFolderSyncJob extends Job {

    private static final long serialVersionUID = -6100179455786331571L;
    /**
     * The job keeps its own copy of the caller's set, so later changes to that set do not alter
     * the job. Being a HashSet, the copy drops duplicate entries as judged by SyncEntry.equals.
     */
    private final Set<SyncEntry> mSyncEntries;

    public PushFolderSyncJob(@NonNull Set<SyncEntry> syncEntries) {
        super("PushFolderSyncJob");
        mSyncEntries = new HashSet<>(syncEntries);
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        return (Command) new PushSyncCommand(context, mSyncEntries);
    }

    /**
     * Equality and hash depend only on the entry set, so two jobs built from the same folder and
     * profile pairs are equal whatever order the pairs came in.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PushFolderSyncJob that = (PushFolderSyncJob) o;

        return mSyncEntries != null ? mSyncEntries.equals(that.mSyncEntries) : that.mSyncEntries == null;
    }

    @Override
    public int hashCode() {
        return mSyncEntries != null ? mSyncEntries.hashCode() : 0;
    }

    private static class PushSyncCommand extends CompositeCommand {

        PushSyncCommand(@NonNull Context context, @NonNull Set<SyncEntry> entries) {
            for (SyncEntry entry : entries) {
                addCommand(new SyncPushesFolderCommand(context, entry.getFolderId(), entry.getProfileId()));
            }
        }

        @Nullable
        @Override
        protected Object onExecute(CommandContext context) {
            // Runs the child commands first; after that the OK status is set however they ended.
            super.onExecute(context);
            setResult(new CommandStatus.OK<>());
            return getResult();
        }
    }

    private static class SyncPushesFolderCommand extends CommandDispatcher {

        private final Context mContext;
        private final long mFolderId;
        private final String mProfileId;
        private final SyncCommandBuilder mSyncCommandBuilder;
        private final CommonDataManager mDataManager;

        /**
         * All work is queued from the constructor, so creating the command is enough to schedule
         * its first load. The application context is stored so the command does not hold on to a
         * shorter-lived context.
         */
        public SyncPushesFolderCommand(Context context, long folderId, String profileId) {
            mContext = context.getApplicationContext();
            mFolderId = folderId;
            mProfileId = profileId;
            mDataManager = CommonDataManager.from(mContext);
            mSyncCommandBuilder = SyncCommandBuilder
                    .fromContext(mContext)
                    .withInitiator(RequestInitiator.BACKGROUND);
            startSyncMessage();
        }

        private void startSyncMessage() {
            MailboxContext mailboxContext = mDataManager.getMailboxContext();
            // The first load reads the requested folder with 0 and 60 as its last two arguments;
            // the fallback load passes 0 and 0.
            LoadMailsParams loadMailsParams = new LoadMailsParams<>(mailboxContext, mFolderId, 0, 60);
            SyncMessagesCommand syncCommand = mSyncCommandBuilder.createLoadCommand(loadMailsParams);
            addCommand(BaseMailboxCommand.createRequest(mContext, mailboxContext, syncCommand), new CommandCallback<BaseMailboxCommand, Object>() {
                @Override
                public void onCommandComplete(CommandRegistrar caller, BaseMailboxCommand command, Object obj) {
                    // Only FOLDER_ACCESS_DENIED triggers the fallback. Every other outcome, errors
                    // included, goes straight to refreshing notifications.
                    if (obj instanceof CommandStatus.FOLDER_ACCESS_DENIED) {
                        retrieveAnyOpenFolderId();
                    } else {
                        refreshNotifications();
                    }
                }
            });
        }

        /**
         * Looks up an access-allowed folder for this entry's profile. A null response, or one with
         * no item, falls back to the inbox id, so a second load follows in every case.
         */
        private void retrieveAnyOpenFolderId() {
            addCommand(new GetAnyAccessAllowedFolderCommand(mContext, mProfileId),
                    new CommandCallback<GetAnyAccessAllowedFolderCommand, AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>>() {
                        @Override
                        public void onCommandComplete(CommandRegistrar caller, GetAnyAccessAllowedFolderCommand command, AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> obj) {
                            if (obj != null && obj.getItem() != null) {
                                startDeniedSyncMessage(obj.getItem().getId());
                            } else {
                                startDeniedSyncMessage(MailBoxFolder.FOLDER_ID_INBOX);
                            }
                        }
                    });
        }

        private void startDeniedSyncMessage(long folderId) {
            MailboxContext mailboxContext = mDataManager.getMailboxContext();
            LoadMailsParams loadMailsParams = new LoadMailsParams<>(mailboxContext, folderId, 0, 0);
            SyncMessagesCommand syncCommand = mSyncCommandBuilder.createLoadCommand(loadMailsParams);
            addCommand(BaseMailboxCommand.createRequest(mContext, mailboxContext, syncCommand), new CommandCallback<BaseMailboxCommand, Object>() {
                @Override
                public void onCommandComplete(CommandRegistrar caller, BaseMailboxCommand command, Object obj) {
                    // The fallback's outcome is not inspected: notifications are refreshed either
                    // way, and no further retry is made.
                    refreshNotifications();
                }
            });
        }

        private void refreshNotifications() {
            NotificationHandler
                    .from(mContext)
                    .refreshNotification();
        }
    }

    /**
     * One folder to sync and the profile it belongs to. It is Serializable so that a set of
     * entries can be serialized along with the job that holds it.
     */
    public static class SyncEntry implements Serializable {

        private static final long serialVersionUID = 5171899330725128724L;
        private final long mFolderId;
        private final String mProfileId;

        public SyncEntry(long folderId, @NonNull String profileId) {
            mFolderId = folderId;
            mProfileId = profileId;
        }

        long getFolderId() {
            return mFolderId;
        }

        @NonNull
        String getProfileId() {
            return mProfileId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            SyncEntry syncEntry = (SyncEntry) obj;

            // Two entries match only when both the folder id and the profile id match. The same
            // folder under two profiles therefore counts as two entries in the job's set.
            return mFolderId == syncEntry.mFolderId
                    && (mProfileId != null ? mProfileId.equals(syncEntry.mProfileId) : syncEntry.mProfileId == null);
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by XORing its high and low halves, as Long.hashCode
            // does. Folder id 5 gives 5, and the result is then 31 * 5 plus the profile's hash.
            int result = (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + (mProfileId != null ? mProfileId.hashCode() : 0);
            return result;
        }
    }
}
