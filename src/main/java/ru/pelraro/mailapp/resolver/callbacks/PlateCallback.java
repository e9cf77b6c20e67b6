package ru.pelraro.mailapp.resolver.callbacks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import ru.pelraro.mailapp.intents.BundleIntentSender;
import ru.pelraro.mailapp.resolver.ResolveResult;

/**
 * Takes the intent a plate button opens: the button's own intent, or the one its link resolves
 * to (the link becomes the intent's data).
 */
public abstract class PlateCallback extends BundleIntentSender<Context> {

    protected PlateCallback(@NonNull Context context) {
        super(context);
    }

    public abstract void onIntentResolved(@NonNull Intent intent);

    @Override
    protected void prepareIntent(@NonNull Intent intent) {
        Uri uri = getExtras().getParcelable(ResolveResult.EXTRA_URI);
        if (uri != null) {
            intent.setData(uri);
        }
        intent.removeExtra(ResolveResult.EXTRA_URI);
    }

    @Override
    public void send(@NonNull String action) {
        Intent intent = new Intent(action);
        sendWithExtras(intent);
        onIntentResolved(intent);
    }
}
