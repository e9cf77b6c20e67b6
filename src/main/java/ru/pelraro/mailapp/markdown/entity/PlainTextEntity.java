/*
 * Escapes ordinary text with TextUtils.htmlEncode, so characters like < and & show as text, not
 * markup.
 */
package ru.pelraro.mailapp.markdown.entity;

import android.text.TextUtils;

/**
 * Ordinary text, HTML-escaped.
 */
public class PlainTextEntity implements Entity {

    private final String text;

    public PlainTextEntity(String text) {
        this.text = text;
    }

    @Override
    public String resolve() {
        return TextUtils.htmlEncode(text);
    }
}
