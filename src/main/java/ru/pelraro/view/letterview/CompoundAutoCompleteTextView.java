/*
 * An auto-complete text field that offers suggestions once a single character is typed; each
 * constructor sets this itself, since none delegates to another.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * The input of an address field: suggestions start from the first typed character.
 */
public class CompoundAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CompoundAutoCompleteTextView(Context context) {
        super(context);
        // 1 replaces the platform default of two characters.
        setThreshold(1);
    }

    public CompoundAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(1);
    }

    public CompoundAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setThreshold(1);
    }
}
