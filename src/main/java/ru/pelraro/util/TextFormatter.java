package ru.pelraro.util;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The subject of a reply: the original one, or a fallback when it is empty, with the "Re: "
 * prefix unless it already has one.
 */
public class TextFormatter {

    private static final String REPLY_PREFIX = "Re: ";

    @Nullable
    private final String mText;
    private String mEmptyFallback = "";
    private boolean mReply;

    public TextFormatter(@Nullable String text) {
        mText = text;
    }

    public TextFormatter withEmptyFallback(String fallback) {
        mEmptyFallback = fallback;
        return this;
    }

    public TextFormatter addReplyPrefix() {
        mReply = true;
        return this;
    }

    public String build() {
        String text = mText == null || mText.trim().isEmpty() ? mEmptyFallback : mText.trim();
        boolean prefixed = text.toLowerCase(Locale.ROOT).startsWith("re:");
        return mReply && !prefixed ? REPLY_PREFIX + text : text;
    }
}
