package ru.pelraro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the {@link MailSyncAdapter} for the system's sync manager (authority
 * {@code com.my.mailbox.content}, see {@code res/xml/syncadapter_content.xml}). One adapter serves
 * every bind, as the sync framework expects.
 */
public class MailSyncService extends Service {

    private static final Object LOCK = new Object();
    private static MailSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new MailSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
