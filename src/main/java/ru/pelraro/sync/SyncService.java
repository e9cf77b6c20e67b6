package ru.pelraro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the address book {@link SyncAdapter} for the system's sync manager (authority
 * {@code com.my.mailbox.contacts}, see {@code res/xml/syncadapter_mailbox_contacts.xml}). One
 * adapter serves every bind, as the sync framework expects.
 */
public class SyncService extends Service {

    private static final Object LOCK = new Object();
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
