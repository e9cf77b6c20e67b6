package ru.pelraro.mailapp.service.background;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

/**
 * Starts the app's background services: as foreground services where the system no longer lets
 * background apps start services (Android 8 and later), plainly otherwise. A listener given to
 * {@link #start(Context, Intent, ServiceFinishedListener)} is told when the
 * {@link BackgroundService} has handled the intent.
 */
public class ForegroundStarter {

    static final String EXTRA_FINISHED_RECEIVER = "ru.pelraro.mailapp.service.background.FINISHED_RECEIVER";

    private final boolean mStartInForeground;

    public ForegroundStarter(boolean startInForeground) {
        mStartInForeground = startInForeground;
    }

    /**
     * For the given platform SDK level.
     */
    public ForegroundStarter(int sdkLevel) {
        this(sdkLevel >= Build.VERSION_CODES.O);
    }

    public void start(Context context, Intent intent) {
        start(context, intent, null);
    }

    public void start(Context context, Intent intent, @Nullable final ServiceFinishedListener listener) {
        if (listener != null) {
            intent.putExtra(EXTRA_FINISHED_RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    listener.onServiceFinished();
                }
            });
        }
        if (mStartInForeground) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }
}
