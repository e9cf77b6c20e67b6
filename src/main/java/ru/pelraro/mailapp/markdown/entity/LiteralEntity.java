package ru.pelraro.mailapp.markdown.entity;

import android.text.TextUtils;

/**
 * A character escaped with a backslash ("\{", "\[", "\\"): the character itself, HTML-escaped,
 * with no markdown meaning.
 */
public class LiteralEntity implements Entity {

    private final String data;

    public LiteralEntity(String data) {
        this.data = data;
    }

    @Override
    public String resolve() throws PrepareEntityException {
        if (data.length() != 2 || data.charAt(0) != '\\') {
            throw new PrepareEntityException("Not an escaped character: " + data);
        }
        return TextUtils.htmlEncode(data.substring(1));
    }
}
