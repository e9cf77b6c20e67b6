/*
 * A styled button that starts the SDK login when tapped. The constructor sets gravity, background
 * and a left icon. It then reads padding from styleable attributes, which fall back to a default
 * style, and applies a fixed text style. On click, login starts from the fragment field if it is
 * set, and otherwise from an Activity found by unwrapping the button's context.
 */
package ru.pelraro.auth.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import ru.pelraro.auth.sdk.R;
import ru.pelraro.auth.sdk.SdkInitializer;

/**
 * Кнопка входа. По нажатию запускает авторизацию из фрагмента, если он задан, иначе из активити,
 * в контексте которой находится кнопка.
 */
public class MailRuLoginButton extends Button {

    /**
     * When non-null, findActivity returns it without walking the context chain.
     */
    private Activity activity;

    /**
     * When non-null, it takes precedence over any activity on click.
     */
    private Fragment fragment;

    public MailRuLoginButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.login_button_background);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_button_icon, 0, 0, 0); // Set left icon.
        applyAttributes(attrs);
        applyStyle();
        setOnClickListener(new LoginClickListener());
    }

    private void applyStyle() {
        setTextColor(getResources().getColor(android.R.color.white));
        setAllCaps(false);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setText(R.string.login_button_text);
    }

    private void applyAttributes(@Nullable AttributeSet attrs) {
        TypedArray attrArray = null;
        int compoundPadding;
        try {
            // Each value comes from the layout attributes first, then from the
            // login_button_default style. A dimension missing from both becomes 0.
            attrArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.login_button, 0, R.style.login_button_default);
            //Extract padding values.
            int leftPadding = (int) attrArray.getDimension(R.styleable.login_button_padding_left, 0);
            int topPadding = (int) attrArray.getDimension(R.styleable.login_button_padding_top, 0);
            int bottomPadding = (int) attrArray.getDimension(R.styleable.login_button_padding_bottom, 0);
            int rightPadding = (int) attrArray.getDimension(R.styleable.login_button_padding_right, 0);
            // setPadding takes left, top, right, bottom, which is a different order from the order
            // the values are read in.
            setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            //Extract compoundDrawablePading.
            compoundPadding = (int) attrArray.getDimension(R.styleable.login_button_drawable_padding, 0);
            setCompoundDrawablePadding(compoundPadding);
        } finally {
            // Recycling happens in finally so the array is released even if a read throws. The
            // null check covers a failure inside obtainStyledAttributes itself.
            if (attrArray != null) {
                attrArray.recycle();
            }
        }
    }


    private class LoginClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            SdkInitializer initializer = SdkInitializer.getInstance();
            if (fragment != null) {
                initializer.startLogin(fragment);
            } else {
                initializer.startLogin(findActivity());
            }
        }
    }

    private Activity findActivity() {
        if (activity != null) {
            return activity;
        }

        Context context = getContext();
        // The loop unwraps ContextWrapper layers until it reaches an Activity or a context that is
        // not a wrapper. For example, a theme wrapper around an Activity takes one step.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        if (context instanceof Activity) {
            return (Activity) context;
        }

        // Reached when the chain ends without an Activity, for example with a plain application
        // context.
        throw new IllegalStateException("Unable to get Activity from context " + context);
    }
}
