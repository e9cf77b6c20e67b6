package ru.pelraro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the {@link LocalPushesSyncAdapter} for the system's sync manager (authority
 * {@code com.my.mail.local_pushes}, see {@code res/xml/syncadapter_local_pushes.xml}). One adapter
 * serves every bind, as the sync framework expects.
 */
public class LocalPushesSyncService extends Service {

    private static final Object LOCK = new Object();
    private static LocalPushesSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new LocalPushesSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
