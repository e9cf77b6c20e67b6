package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.config.HelperStorage;
import ru.pelraro.helpers.HelperStatus;
import ru.pelraro.presentation.EventsAcceptor;

/**
 * Shows a helper plate while the helper is on, it was shown fewer times than allowed, and the
 * delay since it was last shown has passed. The helper's state is the server's, kept in the helper
 * storage under the helper id the configuration gives as its version.
 */
public class HelperRule implements ShowRule {

    private final HelperStorage mStorage;
    private final int mDisplayCount;
    private final long mDelayMillis;
    private final int mHelperId;

    public HelperRule(HelperStorage storage, int displayCount, long delayMillis, int helperId) {
        mStorage = storage;
        mDisplayCount = displayCount;
        mDelayMillis = delayMillis;
        mHelperId = helperId;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        // The helper storage follows the server's state.
    }

    @Override
    public boolean canBeShown(Context context) {
        HelperStatus status = mStorage.getHelper(mHelperId);
        return status != null && status.getState()
                && status.getShowCount() < mDisplayCount
                && System.currentTimeMillis() - status.getTime() >= mDelayMillis;
    }
}
