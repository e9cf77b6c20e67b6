package ru.pelraro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

/**
 * A field of the registration and phone screens with its caption above it: the caption is the
 * first child, the field(s) from the layout follow.
 */
public class RegView extends LinearLayout {

    private final TextView mTitle;

    public RegView(Context context) {
        this(context, null);
    }

    public RegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitle = new TextView(context);
        addView(mTitle, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RegView);
        try {
            setTitle(a.getString(R.styleable.RegView_regTitle));
        } finally {
            a.recycle();
        }
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
