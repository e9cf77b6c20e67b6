package ru.pelraro;

import android.os.Handler;
import android.os.Looper;

/**
 * A set-up step in two parts: {@link #setUp} runs in order with the other steps, {@link #postSetUp}
 * runs on the main thread once the whole start-up has run, when every step has registered its
 * services.
 */
public abstract class LifecycleSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(final MailApplication application) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                postSetUp(application);
            }
        });
    }

    public abstract void postSetUp(MailApplication application);
}
