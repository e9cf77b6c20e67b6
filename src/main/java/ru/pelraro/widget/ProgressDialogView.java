package ru.pelraro.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.my.mail.R;

/**
 * A horizontal progress dialog for a long operation (an avatar upload) whose cancel button stops
 * it.
 */
public class ProgressDialogView extends ProgressDialog {

    public ProgressDialogView(Context context, String title, DialogInterface.OnClickListener cancelListener) {
        super(context);
        setTitle(title);
        setProgressStyle(STYLE_HORIZONTAL);
        setIndeterminate(false);
        setCancelable(false);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), cancelListener);
    }
}
