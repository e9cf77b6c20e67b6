/*
 * Abstract base that keeps the Context passed to its constructor and exposes it to subclasses
 * through getContext. The reference is final and strong, so a holder keeps that context reachable
 * for as long as the holder lives.
 */
package ru.pelraro.mailapp.contextual;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class ContextHolder implements ContextAware {

    @NonNull
    private final android.content.Context context;

    public ContextHolder(@NonNull android.content.Context context) {
        this.context = context;
    }

    @NonNull
    protected Context getContext() {
        return context;
    }
}
