package ru.pelraro.mailapp.resolver.callbacks;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Opens what a plate button leads to from the screen the plate is on, in the screen's task.
 */
public class ShowCallback extends PlateCallback {

    public ShowCallback(@NonNull Context activity) {
        super(activity);
    }

    /**
     * Does nothing once the screen is gone.
     */
    @Override
    public void onIntentResolved(@NonNull Intent intent) {
        Context context = getContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }
}
