/*
 * Contract shared by quality sources: start and stop measuring, read the current ConnectionQuality
 * (annotated non-null), reset state, and register listeners that are told of each new quality.
 */
package ru.pelraro;

import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

public interface ConnectionClassSource {
    void start();

    void stop();

    @NonNull
    ConnectionQuality getQuality();

    void addListener(ConnectionClassListener connectionClassListener);

    void removeListener(ConnectionClassListener connectionClassListener);

    void reset();

    public static interface ConnectionClassListener {
        public void onConnectionClassChanged(final ConnectionQuality connectionQuality);
    }
}
