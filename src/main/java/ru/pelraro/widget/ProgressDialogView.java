package ru.pelraro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * A progress dialog for a long operation (an avatar upload) whose cancel button stops it; the bar
 * fills up once a maximum is set.
 */
public class ProgressDialogView extends LoadingDialog {

    public ProgressDialogView(Context context, String title, final DialogInterface.OnClickListener cancelListener) {
        super(context);
        setTitle(title);
        setCancelable(false);
        Button cancelButton = new Button(context);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onClick(ProgressDialogView.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        addContentView(cancelButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
