package ru.pelraro.mailapp.resolver.intents;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import ru.pelraro.mailapp.intents.BundleIntentSender;
import ru.pelraro.mailapp.resolver.ResolveResult;

/**
 * Opens a resolved link from the screen the user is on, in the screen's task.
 */
public class OpenUrlIntent extends BundleIntentSender<Activity> {

    public OpenUrlIntent(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    protected void prepareIntent(@NonNull Intent intent) {
        Uri uri = getExtras().getParcelable(ResolveResult.EXTRA_URI);
        if (uri != null) {
            intent.setData(uri);
        }
        intent.removeExtra(ResolveResult.EXTRA_URI);
    }

    /**
     * Does nothing once the activity is gone or finishing.
     */
    @Override
    public void send(@NonNull String action) {
        Activity activity = getContext();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(action);
        sendWithExtras(intent);
        activity.startActivity(intent);
    }
}
