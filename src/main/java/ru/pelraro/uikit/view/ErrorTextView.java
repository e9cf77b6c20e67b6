/*
 * Switches the text color between the view's own colors and a fixed red. The colors in use are
 * saved when the error state is entered and put back when it is left.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label that turns red while it reports an error (e.g. attachments over the size limit).
 */
public class ErrorTextView extends TextView {

    private static final int ERROR_COLOR = Color.rgb(0xE5, 0x39, 0x35);

    private ColorStateList mNormalColors;
    private boolean mErrorState;

    public ErrorTextView(Context context) {
        super(context);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setErrorState(boolean error) {
        // The early return matters: a second true call would otherwise save the red as the normal
        // colors, and the red would stay after the error clears.
        if (error == mErrorState) {
            return;
        }
        mErrorState = error;
        if (error) {
            // Saved here, before the red replaces them, so the later false call can restore them.
            mNormalColors = getTextColors();
            setTextColor(ERROR_COLOR);
        } else {
            setTextColor(mNormalColors);
        }
    }

    public boolean isErrorState() {
        return mErrorState;
    }
}
