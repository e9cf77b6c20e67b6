/*
 * Reads the font choice and the enabled flag from XML attributes in the constructor, then applies
 * the font through the shared typeface cache. The asset path is "fonts/" followed by the enum
 * constant's file name.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.uikit.utils.TypefaceUtils;

/**
 * A text view drawn with one of the bundled {@link Fonts} (attribute fontName) while its font is
 * enabled (attribute fontEnabled, or {@link #setFontEnabled}).
 */
public class FontTextView extends AppCompatTextView {

    private Fonts mFont = Fonts.FONT_ROBOTO_REGULAR;
    private boolean mFontEnabled;

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FontTextView, defStyleAttr, 0);
        // The attribute is an index into Fonts.values(), so its values must follow the enum's
        // declaration order; for example, 1 picks FONT_ROBOTO_MEDIUM. Without the attribute, the
        // ordinal of the field's default keeps Roboto Regular.
        mFont = Fonts.values()[array.getInt(R.styleable.FontTextView_fontName, mFont.ordinal())];
        boolean enabled = array.getBoolean(R.styleable.FontTextView_fontEnabled, false);
        array.recycle();
        // Runs after recycle because the flag was already copied out of the array.
        setFontEnabled(enabled);
    }

    public static String getFontFileName(Fonts font) {
        return font.getFileName();
    }

    public void setFontEnabled(boolean enabled) {
        mFontEnabled = enabled;
        // Disabling only clears the flag and leaves any typeface set before; in the layout editor
        // no asset is loaded.
        if (enabled && !isInEditMode()) {
            setTypeface(TypefaceUtils.getTypeface(getContext(), "fonts/" + getFontFileName(mFont)));
        }
    }

    public boolean isFontEnabled() {
        return mFontEnabled;
    }
}
