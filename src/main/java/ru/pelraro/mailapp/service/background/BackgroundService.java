package ru.pelraro.mailapp.service.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

/**
 * A service that handles its intents one at a time on a worker thread, optionally redelivered
 * after the process dies and under a wake lock, and tells the starter's
 * {@link ServiceFinishedListener} when an intent is handled.
 */
public abstract class BackgroundService extends IntentService {

    private final BackgroundLock mLock;

    /**
     * @param redeliverIntents whether an intent is handled again when the process died while
     *                         handling it
     * @param keepAwake        whether the device is kept awake while an intent is handled
     */
    public BackgroundService(String name, boolean redeliverIntents, boolean keepAwake) {
        super(name);
        setIntentRedelivery(redeliverIntents);
        mLock = keepAwake ? new BackgroundLock(true, name) : null;
    }

    @Override
    protected final void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        BackgroundLock.Claim claim = mLock == null ? null : mLock.claim(this);
        try {
            if (claim != null) {
                claim.acquire();
            }
            handleIntent(intent);
        } finally {
            if (claim != null) {
                claim.release();
            }
            ResultReceiver receiver = intent.getParcelableExtra(ForegroundStarter.EXTRA_FINISHED_RECEIVER);
            if (receiver != null) {
                receiver.send(0, null);
            }
        }
    }

    protected abstract void handleIntent(Intent intent);
}
