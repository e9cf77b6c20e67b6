/*
 * Static calls that read the connection-class library's current bandwidth quality and register or
 * remove listeners on its singleton manager. Nothing here keeps state of its own.
 */
package ru.pelraro.mailbox.content;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

/**
 * Static access to the bandwidth class that the connection-class library measures from the
 * downloads it samples.
 */
public final class ConnectionClassManagerWrapper {

    /**
     * Only static members, so no instances are made.
     */
    private ConnectionClassManagerWrapper() {
    }

    public static ConnectionQuality getCurrentBandwidthQuality() {
        return ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
    }

    public static void register(ConnectionClassManager.ConnectionClassStateChangeListener listener) {
        ConnectionClassManager.getInstance().register(listener);
    }

    /**
     * Removal acts on the same singleton, so it needs the listener instance that was registered.
     */
    public static void remove(ConnectionClassManager.ConnectionClassStateChangeListener listener) {
        ConnectionClassManager.getInstance().remove(listener);
    }
}
