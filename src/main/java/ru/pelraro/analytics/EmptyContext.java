package ru.pelraro.analytics;

import android.content.ContextWrapper;

/**
 * Stands for "no context" where a screen that is no longer attached would report an event;
 * events are not sent for it.
 */
public class EmptyContext extends ContextWrapper {

    public EmptyContext() {
        super(null);
    }
}
