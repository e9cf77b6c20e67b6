package ru.pelraro.mailapp.resolver.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import ru.pelraro.mailapp.intents.BundleIntentSender;
import ru.pelraro.mailapp.resolver.ResolveResult;

/**
 * Starts the activity for a resolved link from any context (a receiver or a service), in a new
 * task.
 */
public class IntentBuilder extends BundleIntentSender<Context> {

    public IntentBuilder(@NonNull Context context) {
        super(context);
    }

    /**
     * The link the result put in the extras becomes the intent's data.
     */
    @Override
    protected void prepareIntent(@NonNull Intent intent) {
        Uri uri = getExtras().getParcelable(ResolveResult.EXTRA_URI);
        if (uri != null) {
            intent.setData(uri);
        }
        intent.removeExtra(ResolveResult.EXTRA_URI);
    }

    /**
     * Does nothing once the context is gone.
     */
    @Override
    public void send(@NonNull String action) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action);
        sendWithExtras(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
