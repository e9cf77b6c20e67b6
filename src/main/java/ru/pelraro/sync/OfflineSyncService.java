package ru.pelraro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the {@link OfflineSyncAdapter} for the system's sync manager (authority
 * {@code com.my.mailbox.offline}, see {@code res/xml/syncadapter_offline.xml}). One adapter serves
 * every bind, as the sync framework expects.
 */
public class OfflineSyncService extends Service {

    private static final Object LOCK = new Object();
    private static OfflineSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new OfflineSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
