/*
 * Builds the merge of one account's folders: the constructor reads the account name from the
 * params, and when the base merge asks for its delegate, a FolderMergerDelegate gets the folder
 * dao, the dao of account profiles and that account.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Merges an account's folder list from the server into the stored folders (see
 * {@link FolderMergerDelegate}).
 */
public class MergeFolders extends MergeChunkToDb<MergeChunkToDb.MergeChunkParams<MailBoxFolder>, MailBoxFolder, Integer> {

    protected final String account;

    public MergeFolders(Context context, MergeChunkParams<MailBoxFolder> params) {
        super(context, MailBoxFolder.class, params);
        // The account is read once here and is only used when the delegate is created.
        account = params.getAccountName();
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailBoxFolder> createMergerDelegate(Dao<MailBoxFolder, Integer> dao) {
        Dao<MailboxProfile, String> accountDao = getDao(MailboxProfile.class);
        return new FolderMergerDelegate(this, dao, accountDao, account);
    }
}
