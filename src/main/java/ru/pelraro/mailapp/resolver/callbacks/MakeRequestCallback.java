package ru.pelraro.mailapp.resolver.callbacks;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Opens what a plate button leads to once the plate's statistics requests are done; by then the
 * screen may be gone, so it starts from the application, in a new task.
 */
public class MakeRequestCallback extends PlateCallback {

    public MakeRequestCallback(@NonNull Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public void onIntentResolved(@NonNull Intent intent) {
        Context context = getContext();
        if (context != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
