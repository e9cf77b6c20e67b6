/*
 * A component that can show a SnackbarMessage and returns a boolean result, plus the listener type
 * for a snackbar's shown and dismissed events.
 */
package ru.pelraro.fragments.mailbox;

public interface SnackbarHost {
    boolean showSnackbar(SnackbarMessage message);

    interface SnackBarCallbackListener {
        void onDismissed();

        void onShown();
    }
}
