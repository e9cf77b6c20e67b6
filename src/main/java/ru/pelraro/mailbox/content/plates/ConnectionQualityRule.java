package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.ConnectionClassSource;
import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.utils.Locator;

/**
 * Shown only while the network is of the given quality, for plates that load much.
 */
public class ConnectionQualityRule implements ShowRule {

    private final ConnectionQuality mQuality;

    public ConnectionQualityRule(ConnectionQuality quality) {
        mQuality = quality;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        // Nothing to do here
    }

    @Override
    public boolean canBeShown(Context context) {
        return Locator.from(context).locate(ConnectionClassSource.class).getQuality() == mQuality;
    }
}
