package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog that shows that something is loading: a progress bar (spinning until a maximum is
 * set, then filling up) and a message under it.
 */
public class LoadingDialog extends AppCompatDialog {

    private final ProgressBar mSpinner;
    private final ProgressBar mBar;
    private final TextView mMessageView;

    public LoadingDialog(Context context) {
        super(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setVisibility(View.GONE);
        mMessageView = new TextView(context);
        mMessageView.setVisibility(View.GONE);
        content.addView(mSpinner);
        content.addView(mBar);
        content.addView(mMessageView);
        setContentView(content);
    }

    /**
     * Creates the dialog with the title (none when empty) and message, not shown yet.
     */
    public static LoadingDialog create(Context context, CharSequence title, CharSequence message) {
        LoadingDialog dialog = new LoadingDialog(context);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setMessageText(message);
        return dialog;
    }

    public static LoadingDialog show(Context context, CharSequence title, CharSequence message) {
        LoadingDialog dialog = create(context, title, message);
        dialog.show();
        return dialog;
    }

    public TextView getMessageView() {
        return mMessageView;
    }

    public void setMessageText(CharSequence message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public void setProgressText(CharSequence message) {
        setMessageText(message);
    }

    /**
     * A positive maximum turns the spinner into a bar that fills up to it.
     */
    public void setMax(int max) {
        boolean determinate = max > 0;
        mBar.setMax(max);
        mBar.setVisibility(determinate ? View.VISIBLE : View.GONE);
        mSpinner.setVisibility(determinate ? View.GONE : View.VISIBLE);
    }

    public void setProgress(int progress) {
        mBar.setProgress(progress);
    }
}
