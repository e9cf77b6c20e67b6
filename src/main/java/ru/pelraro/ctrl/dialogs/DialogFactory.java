package ru.pelraro.ctrl.dialogs;

/**
 * Creates the app's dialog fragments with their arguments.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * A command's progress dialog with the message and the total the progress runs up to.
     */
    public static ProgressDialog createProgressDialog(String message, int max) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.setArguments(LoadingProgressDialog.createArguments(message, max));
        return dialog;
    }
}
