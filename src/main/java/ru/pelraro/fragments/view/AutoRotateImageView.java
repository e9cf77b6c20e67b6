package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The thumbnail of an attachment in a list row or a gallery page.
 */
public class AutoRotateImageView extends AppCompatImageView {

    public AutoRotateImageView(Context context) {
        super(context);
    }

    public AutoRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
