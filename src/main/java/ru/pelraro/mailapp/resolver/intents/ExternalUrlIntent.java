package ru.pelraro.mailapp.resolver.intents;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Opens a resolved link as a browsable link, in the app that handles it outside the mail app.
 */
public class ExternalUrlIntent extends OpenUrlIntent {

    public ExternalUrlIntent(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    protected void prepareIntent(@NonNull Intent intent) {
        super.prepareIntent(intent);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
