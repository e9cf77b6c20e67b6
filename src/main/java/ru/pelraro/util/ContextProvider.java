package ru.pelraro.util;

import android.content.Context;

/**
 * Hands a Context to code that needs one only now and then (e.g. a parser reading resources).
 */
public class ContextProvider {

    private final Context mContext;

    public ContextProvider(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
