package ru.pelraro.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sync adapter of the authority {@code com.my.mailbox.offline}: the data manager requests it to
 * send the changes made locally (offline) to the server. The sync's extras are the bundle of an
 * {@link OfflineSyncCommand}, which it runs for the synced account and waits for; then the
 * account's open lists are told that what they hold is no longer valid.
 */
@LogConfig(logTag = "OfflineSyncAdapter", logLevel = Level.D)
public class OfflineSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final Log log = Log.getLog(OfflineSyncAdapter.class);

    public OfflineSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        log.d("onPerformSync: account=" + account.name);
        Bundle params = new Bundle(extras);
        params.putParcelable("bundle_account", account);
        try {
            new OfflineSyncCommand(getContext(), params).execute(RequestArbiter.from(getContext())).get();
            // the open lists of the account hold what was stored before: they show the stored mail again
            CommonDataManager dataManager = CommonDataManager.from(getContext());
            dataManager.postResourceInvalidated(MailThreadRepresentation.getContentUri(account.name));
            dataManager.postResourceInvalidated(MailMessage.getContentUri(account.name));
        } catch (InterruptedException e) {
            // sync interrupted, skip it
        } catch (ExecutionException e) {
            log.e("offline sync failed", e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
