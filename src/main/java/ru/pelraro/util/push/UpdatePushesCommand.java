/*
 * A command dispatcher that turns incoming new-mail pushes for one profile into pushes paired with
 * their folders. The constructor queues the first step, and each later step is queued from the
 * callback of the one before it. The steps are: group the incoming pushes, whose result becomes
 * the deleted entities; load the profile's stored pushes; group those with their folders; and drop
 * pairs whose folder is unknown while scheduling a sync for those folders. Both getters return
 * null until their step has completed. The result is set to OK on every path that reaches the last
 * step.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.CommandDispatcher;
import ru.pelraro.mailbox.cmd.DbCommandParams;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInProfile;
import ru.pelraro.mailbox.cmd.database.GroupPushAndFoldersCommand;
import ru.pelraro.mailbox.cmd.database.PushDbCommandBase;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.update.PushFolderSyncJob;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.utils.Locator;

public class UpdatePushesCommand extends CommandDispatcher {

    private final Context mContext;
    private final String mProfile;
    /**
     * Filled by the first grouping step; it is an empty list when the response or its object is
     * missing.
     */
    private List<Entity.FolderAndPush> mDeletedEntities;
    /**
     * Filled by the second grouping step, or set empty when loading fails; pairs without a folder
     * are later removed from it in place.
     */
    private List<Entity.FolderAndPush> mPushes;
    /**
     * Bound to the main looper, so the folder-sync job is scheduled on the main thread and not on
     * the thread that runs the callbacks.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public UpdatePushesCommand(Context context,  String profile, List<NewMailPush> pushes) {
        mContext = context;
        mProfile = profile;
        // Only the first step is queued here; the rest of the chain follows from the callbacks.
        startGroupingPushes(pushes);
    }

    public List<Entity.FolderAndPush> getDeletedEntities() {
        return mDeletedEntities;
    }

    public List<Entity.FolderAndPush> getPushes() {
        return mPushes;
    }

    private void startGroupingPushes(List<NewMailPush> pushes) {
        GroupPushAndFoldersCommand.Params params = new GroupPushAndFoldersCommand.Params(pushes, mProfile);
        addCommand(new GroupPushAndFoldersCommand(mContext, params),
                new CommandCallback<GroupPushAndFoldersCommand, AsyncDbHandler.CommonResponse<MailBoxFolder, Long>>() {
                    @Override
                    public void onCommandComplete(CommandRegistrar registrar, GroupPushAndFoldersCommand command,
                                                  AsyncDbHandler.CommonResponse<MailBoxFolder, Long> response) {
                        if (response != null && response.getObj() != null) {
                            // The response is typed for MailBoxFolder, but its object is cast
                            // unchecked to a list of folder-push pairs.
                            mDeletedEntities = (List<Entity.FolderAndPush>) response.getObj();
                        } else {
                            mDeletedEntities = Collections.emptyList();
                        }
                        // The stored pushes are loaded only after the incoming ones have been
                        // grouped, which fixes the order of the two grouping steps.
                        loadPushesFromDb();
                    }
                });
    }

    private void loadPushesFromDb() {
        PushDbCommandBase.PushParams pushParams = new PushDbCommandBase.PushParams(mProfile);
        DbCommandParams params = new DbCommandParams();
        addCommand(new GetPushDbCommandInProfile(mContext, pushParams, params),
                new CommandCallback<GetPushDbCommandInProfile<QueryBuilder<NewMailPush, String>>, AsyncDbHandler.CommonResponse<NewMailPush, String>>() {
                    @Override
                    public void onCommandComplete(CommandRegistrar registrar,
                                                  GetPushDbCommandInProfile<QueryBuilder<NewMailPush, String>> command,
                                                  AsyncDbHandler.CommonResponse<NewMailPush, String> response) {
                        // On a null response, mPushes is set empty and the second grouping is
                        // skipped, so refreshPushInFolders still runs and sets the result.
                        if (response != null) {
                            List<NewMailPush> pushes = response.getList();
                            startGroupingDbPushes(pushes);
                        } else {
                            mPushes = Collections.emptyList();
                            refreshPushInFolders();
                        }
                    }
                });
    }

    private void startGroupingDbPushes(List<NewMailPush> pushes) {
        GroupPushAndFoldersCommand.Params params = new GroupPushAndFoldersCommand.Params(pushes, mProfile);

        addCommand(new GroupPushAndFoldersCommand(mContext, params),
                new CommandCallback<GroupPushAndFoldersCommand, AsyncDbHandler.CommonResponse<MailBoxFolder, Long>>() {
                    @Override
                    public void onCommandComplete(CommandRegistrar registrar, GroupPushAndFoldersCommand command,
                                                  AsyncDbHandler.CommonResponse<MailBoxFolder, Long> response) {
                        if (response != null && response.getObj() != null) {
                            mPushes = (List<Entity.FolderAndPush>) response.getObj();
                        } else {
                            // The empty-list fallback keeps mPushes non-null for the iteration in
                            // refreshPushInFolders; with no elements, remove is never called on
                            // that immutable list.
                            mPushes = Collections.emptyList();
                        }

                        refreshPushInFolders();
                    }
                });
    }

    private void refreshPushInFolders() {
        // Each entry holds the folder id and profile id of a push whose folder was not found.
        final Set<PushFolderSyncJob.SyncEntry> syncEntries = new HashSet<>();

        // pushes whose folder is not known locally yet are dropped and their folders scheduled for sync
        Iterator<Entity.FolderAndPush> iterator = mPushes.iterator();
        while (iterator.hasNext()) {
            Entity.FolderAndPush folderAndPush = iterator.next();
            if (folderAndPush.getFolder() == null) {
                syncEntries.add(new PushFolderSyncJob.SyncEntry(
                        folderAndPush.getPush().getFolderId(), folderAndPush.getPush().getProfileId()));
                // Removes the pair from mPushes itself, so the grouped list has to support
                // removal. For example, three pairs with one null folder leave two pairs in
                // mPushes and one sync entry.
                iterator.remove();
            }
        }

        if (!syncEntries.isEmpty()) {
            // The job is only posted here. It is scheduled later on the main thread, after
            // setResult below has already run.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The sync job waits for network, persists, and replaces an existing scheduled
                    // job of the same kind, so a new batch of missing folders overrides the
                    // pending one.
                    Locator.from(mContext)
                            .locate(JobScheduler2.class)
                            .schedule(new JobParams.Builder(new PushFolderSyncJob(syncEntries))
                                    .requireNetwork()
                                    .persist()
                                    .replaceExisting()
                                    .build());
                }
            });

        }

        // OK is reported even when folders were missing; their pushes are left out of mPushes and
        // their folders are left to the scheduled sync.
        setResult(new CommandStatus.OK<>());
    }

}
