package ru.pelraro.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sync adapter of the phone's contacts (authority {@code com.android.contacts}): the address book
 * sync and the settings request it. It runs a {@link SyncSystemContactsCommand} for the synced
 * account, which writes the accounts' stored contacts to the contacts provider, and waits for it.
 */
@LogConfig(logTag = "SystemContactsSyncAdapter", logLevel = Level.D)
public class SystemContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final Log log = Log.getLog(SystemContactsSyncAdapter.class);

    public SystemContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        log.d("onPerformSync: account=" + account.name);
        Bundle params = new Bundle(extras);
        params.putParcelable("bundle_account", account);
        try {
            Object status = new SyncSystemContactsCommand(getContext(), params).execute(RequestArbiter.from(getContext())).get();
            if (!CommandStatusUtils.statusOK(status)) {
                syncResult.stats.numIoExceptions++;
            }
        } catch (InterruptedException e) {
            // sync interrupted, skip it
        } catch (ExecutionException e) {
            log.e("contacts sync failed", e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
