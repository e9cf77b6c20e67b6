/*
 * Abstract base for senders that collect extras in one Bundle and copy them onto an Intent. The
 * context is held weakly, so getContext returns null once the context has been collected, and
 * subclasses must check for that. sendWithExtras copies the extras first and then calls the
 * subclass's prepareIntent.
 */
package ru.pelraro.mailapp.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

public abstract class BundleIntentSender<T extends Context> {

    /**
     * Callers fill this Bundle through getExtras before sending. The same Bundle is reused for
     * every send from this instance.
     */
    private final Bundle extras = new Bundle();
    @NonNull
    private final WeakReference<T> contextRef;

    public BundleIntentSender(@NonNull T context) {
        this.contextRef = new WeakReference<>(context);
    }

    protected abstract void prepareIntent(@NonNull Intent intent);

    public abstract void send(@NonNull String action);

    @Nullable
    protected T getContext() {
        return contextRef.get();
    }

    public @NonNull Bundle getExtras() {
        return extras;
    }

    public void sendWithExtras(@NonNull Intent intent) {
        intent.putExtras(extras);
        prepareIntent(intent);
    }
}
