package ru.pelraro.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sync adapter of the authority {@code com.my.mailbox.content} (the mail content): the system runs
 * it for the accounts it syncs automatically (RefreshAccounts), the data manager requests it to
 * refresh the folders, and the send of scheduled mail for one folder (extra
 * {@code EXTRA_KEY_FOLDER_ID}, the inbox when absent). It loads the folder's first page and the
 * folders from the server into the mail content, as threads or as messages after the account's
 * threads setting, and waits for it; then the account's open lists are told that what they hold is
 * no longer valid.
 */
@LogConfig(logTag = "MailSyncAdapter", logLevel = Level.D)
public class MailSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final Log log = Log.getLog(MailSyncAdapter.class);
    /** The first page of a folder, as the offline sync loads it. */
    private static final int PAGE = 60;

    public MailSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        log.d("onPerformSync: account=" + account.name);
        BaseMailboxContext mailboxContext = BaseMailboxContext.from(account, getContext());
        long folder = extras.getLong("EXTRA_KEY_FOLDER_ID", MailBoxFolder.FOLDER_ID_INBOX);
        mailboxContext.setFolder(folder);
        SyncCommandBuilder builder = SyncCommandBuilder.fromContext(getContext()).withInitiator(RequestInitiator.BACKGROUND);
        LoadMailsParams<Long> params = new LoadMailsParams<>(mailboxContext, folder, 0, PAGE);
        Command<?, ?> load = ThreadPreferenceActivity.isThreadsEnabledForProfile(getContext(), mailboxContext.getProfile())
                && MailBoxFolder.isThreadEnabled(folder) ? builder.createMessageIdCommand(params) : builder.createLoadCommand(params);
        try {
            BaseMailboxCommand.createRequest(getContext(), mailboxContext, load).execute(RequestArbiter.from(getContext())).get();
            // the open lists of the account hold what was stored before: they show the stored mail again
            CommonDataManager dataManager = CommonDataManager.from(getContext());
            dataManager.postResourceInvalidated(MailThreadRepresentation.getContentUri(account.name));
            dataManager.postResourceInvalidated(MailMessage.getContentUri(account.name));
        } catch (InterruptedException e) {
            // sync interrupted, skip it
        } catch (ExecutionException e) {
            log.e("mail sync failed", e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
