/*
 * Base class for connection-quality sources. It keeps the current ConnectionQuality in an atomic
 * reference that starts at UNKNOWN. It notifies registered listeners on the main thread when a
 * subclass sets a different value. Subclasses can read the active network through the injected
 * NetworkInfoProvider. The inner receiver passes that provider's current network info to a
 * NetworkStateListener on every broadcast it receives.
 */
package ru.pelraro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

public abstract class MailRuConnectionClassManager implements ConnectionClassSource {

    public interface NetworkStateListener {
        void onNetworkStateChanged(NetworkInfo activeNetworkInfo);
    }

    private final Context mContext;
    private final NetworkInfoProvider mNetworkInfoProvider;
    private AtomicReference<ConnectionQuality> mConnectionQuality;
    /**
     * A copy-on-write set lets notifyListeners iterate a snapshot while other threads add or
     * remove listeners, and it ignores duplicate registrations.
     */
    private final Set<ConnectionClassListener> mListeners;
    private final Handler mMainHandler;

    protected MailRuConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider) {
        mContext = context;
        mNetworkInfoProvider = networkInfoProvider;
        mMainHandler = new Handler(Looper.getMainLooper());
        mConnectionQuality = new AtomicReference<>(ConnectionQuality.UNKNOWN);
        mListeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Adds a ConnectionClassListener to listen to connection class changes.
     *
     * @param listener ConnectionClassListener to be added.
     */
    @Override
    public void addListener(ConnectionClassListener listener) {
        // A newly added listener is told the current quality immediately; adding a listener that
        // is already registered does nothing and sends no callback.
        if (mListeners.add(listener)) {
            notifyListener(listener, getQuality());
        }
    }

    /**
     * Removes a ConnectionClassListener.
     *
     * @param listener ConnectionClassListener to be removed.
     */
    @Override
    public void removeListener(ConnectionClassListener listener) {
        mListeners.remove(listener);
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    @NonNull
    public ConnectionQuality getQuality() {
        return mConnectionQuality.get();
    }

    protected void setConnectionQuality(ConnectionQuality connectionClass) {
        // The read and the write are separate steps. Listeners hear only about real changes:
        // UNKNOWN to GOOD notifies them, while GOOD to GOOD does not.
        ConnectionQuality currentQuality = getQuality();
        mConnectionQuality.set(connectionClass);
        if (currentQuality != connectionClass) {
            notifyListeners(connectionClass);
        }
    }

    private void notifyListeners(ConnectionQuality connectionClass) {
        for (ConnectionClassListener listener : mListeners) {
            notifyListener(listener, connectionClass);
        }
    }

    protected void notifyListener(final ConnectionClassListener listener, final ConnectionQuality connectionClass) {
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                listener.onConnectionClassChanged(connectionClass);
            }
        };
        // On the main thread the callback runs synchronously, before this method returns; from any
        // other thread it is posted to the main looper and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            callback.run();
        } else {
            mMainHandler.post(callback);
        }
    }

    @Override
    public void reset() {
        // Unlike setConnectionQuality, reset returns the value to UNKNOWN without notifying
        // listeners.
        mConnectionQuality.set(ConnectionQuality.UNKNOWN);
    }

    @Nullable
    protected NetworkInfo getActiveNetworkInfo() {
        return mNetworkInfoProvider.getActiveNetworkInfo();
    }

    NetworkInfoProvider getNetworkInfoProvider() {
        return mNetworkInfoProvider;
    }

    /**
     * A non-static inner class, so onReceive can use the enclosing manager's provider; the info
     * passed on may be null.
     */
    public class NetworkStateChangeReceiver extends BroadcastReceiver {

        private final MailRuConnectionClassManager.NetworkStateListener listener;

        public NetworkStateChangeReceiver(MailRuConnectionClassManager.NetworkStateListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onNetworkStateChanged(getActiveNetworkInfo());
        }
    }
}
