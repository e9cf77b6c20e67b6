package ru.pelraro;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;

/**
 * The snippet length that the mail list status requests ask the server for: the list shows a
 * snippet under each subject only while the appearance setting is on, so no length is asked for
 * (0, the parameter is left out) when it is off.
 */
public class SmartStatusProvider {

    static final int SNIPPET_LIMIT = 150;

    private final Context mContext;

    private SmartStatusProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public static SmartStatusProvider from(Context context) {
        return new SmartStatusProvider(context);
    }

    public int getSmartStatus() {
        return BaseSettingsActivity.showSnippets(mContext) ? SNIPPET_LIMIT : 0;
    }
}
