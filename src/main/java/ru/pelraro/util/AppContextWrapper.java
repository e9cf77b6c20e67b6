package ru.pelraro.util;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The {@link AppContextHolder}: a wrapper of the application context.
 */
public class AppContextWrapper extends ContextWrapper implements AppContextHolder {

    public AppContextWrapper(Context base) {
        super(base);
    }
}
