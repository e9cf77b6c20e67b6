package ru.pelraro.ctrl.dialogs;

import android.content.DialogInterface;

/**
 * A loading dialog the user may back out of to give up the whole operation: that is reported to
 * the target as RESULT_OK (the target then leaves the screen that waited for it).
 */
public class CancelableLoadingProgressDialog extends LoadingProgressDialog {

    @Override
    public void onCancel(DialogInterface dialog) {
        confirm();
    }
}
