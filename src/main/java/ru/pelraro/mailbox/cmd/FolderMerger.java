package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Merges the folders that a load of an account's items brought into the stored folders, and once
 * such a merge has stored them tells the observers of the account's folders that they changed.
 *
 * @param <T> the items of the load that owns this merger
 */
public class FolderMerger<T> {

    private final Context mContext;
    private final String mAccount;
    private MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> mMerge;

    /**
     * @param owner the load whose sub-command results are handed to {@link #handleResult}
     */
    public FolderMerger(Context context, String account, Command<?, ?> owner) {
        mContext = context;
        mAccount = account;
    }

    /**
     * The merge of the folders, run by the owner.
     */
    public MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> createMergeCommand(List<MailBoxFolder> folders) {
        mMerge = new MergeFolders(mContext, new MergeChunkToDb.MergeChunkParams<MailBoxFolder>(folders, mAccount));
        return mMerge;
    }

    /**
     * Sees each result of the owner's sub-commands; a merge of this merger that stored the folders
     * is announced.
     */
    public void handleResult(Command<?, ?> command, Object result) {
        if (command != null && command == mMerge && DatabaseCommand.statusOK(result)) {
            CommonDataManager.from(mContext).postResourceChanged(MailBoxFolder.getContentUri(mAccount));
        }
    }
}
