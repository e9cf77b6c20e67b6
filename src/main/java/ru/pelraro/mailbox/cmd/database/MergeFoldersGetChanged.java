/*
 * Merges a chunk of folders the way MergeFolders does, but also records every folder the merger
 * reports as added or changed and returns only that list. The recording happens inside an
 * anonymous FolderMergerDelegate that keeps the inherited add/change handling and then appends the
 * folder. The list is an instance field that is never cleared, so running the same instance again
 * adds to it.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;

public class MergeFoldersGetChanged extends MergeFolders {

    private final List<MailBoxFolder> changedFolders = new ArrayList<MailBoxFolder>();

    public MergeFoldersGetChanged(Context context, MergeChunkParams<MailBoxFolder> params) {
        super(context, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> onExecute(CommandContext commandContext) {
        // The parent's response is discarded; only the folders gathered during its merge are
        // returned.
        super.onExecute(commandContext);
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(changedFolders);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailBoxFolder> createMergerDelegate(Dao<MailBoxFolder, Integer> dao) {
        final Dao accountDao = MailContentProvider.getAccountDao(getContext());
        // The anonymous delegate routes both callbacks through helper methods that first call the
        // FolderMergerDelegate behaviour via super and then record the folder.
        return new FolderMergerDelegate(this, dao, accountDao, account) {
            @Override
            public void onElementAdded(MailBoxFolder added, int position) {
                handleAdded(added, position);
            }

            @Override
            public void onElementChanged(MailBoxFolder origin, MailBoxFolder synced, int position) {
                handleChanged(origin, synced, position);
            }

            public void handleChanged(MailBoxFolder origin, MailBoxFolder synced, int position) {
                super.onElementChanged(origin, synced, position);
                // For a change, the existing object (origin) is recorded, not the synced copy.
                changedFolders.add(origin);
            }

            public void handleAdded(MailBoxFolder added, int position) {
                super.onElementAdded(added, position);
                changedFolders.add(added);
            }
        };
    }
}
