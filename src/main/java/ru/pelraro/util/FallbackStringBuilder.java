package ru.pelraro.util;

import android.text.TextUtils;

import javax.annotation.Nullable;

/**
 * A text that falls back to another when it is empty, optionally trimmed.
 */
public class FallbackStringBuilder {

    @Nullable
    private final String mText;
    @Nullable
    private String mFallback;
    private boolean mTrim;

    public FallbackStringBuilder(@Nullable String text) {
        mText = text;
    }

    public FallbackStringBuilder withFallback(String fallback) {
        mFallback = fallback;
        return this;
    }

    public FallbackStringBuilder trim() {
        mTrim = true;
        return this;
    }

    /**
     * The text, or the fallback when the text is empty (after trimming, if asked).
     */
    public String build() {
        String text = mText == null ? "" : mTrim ? mText.trim() : mText;
        return TextUtils.isEmpty(text) ? mFallback : text;
    }
}
