package ru.pelraro.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sync adapter of the authority {@code com.my.mail.local_pushes}: the periodic check for new mail
 * that stands in for pushes, scheduled by {@link ru.pelraro.mailbox.cmd.UpdatePushPollingCmd} with
 * the period of the configuration. Each run is a {@link PollLocalPushesCommand}, whose background
 * syncs announce the letters that arrived.
 */
@LogConfig(logTag = "LocalPushesSyncAdapter", logLevel = Level.D)
public class LocalPushesSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final Log log = Log.getLog(LocalPushesSyncAdapter.class);

    public LocalPushesSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        log.d("onPerformSync: account=" + account.name);
        try {
            new PollLocalPushesCommand(getContext()).execute(RequestArbiter.from(getContext())).get();
        } catch (InterruptedException e) {
            // sync interrupted, skip it
        } catch (ExecutionException e) {
            log.e("local pushes poll failed", e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
