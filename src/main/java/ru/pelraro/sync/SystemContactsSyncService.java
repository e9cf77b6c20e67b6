package ru.pelraro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the {@link SystemContactsSyncAdapter} for the system's sync manager (authority
 * {@code com.android.contacts}, see {@code res/xml/syncadapter_contacts.xml}). One adapter serves
 * every bind, as the sync framework expects.
 */
public class SystemContactsSyncService extends Service {

    private static final Object LOCK = new Object();
    private static SystemContactsSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SystemContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
