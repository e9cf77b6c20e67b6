package ru.pelraro.uikit.dialog;

import android.content.Context;

/**
 * The alert dialog of the permission screens; built like every app dialog through
 * {@link DialogBuilderFactory}.
 */
public final class CustomAlertDialog {

    private CustomAlertDialog() {
    }

    public static class AlertBuilder extends DialogBuilderFactory.AlertBuilder {

        public AlertBuilder(Context context) {
            super(context);
        }
    }
}
