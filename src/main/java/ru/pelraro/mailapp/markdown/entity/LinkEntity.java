/*
 * Turns the raw "[title](url)" text into an HTML anchor, checking that the whole text has that
 * form and HTML-escaping both the url and the title.
 */
package ru.pelraro.mailapp.markdown.entity;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A link written "[title](url)", resolved to an HTML anchor.
 */
public class LinkEntity implements Entity {

    /**
     * Group 1 is the title (any characters but ']', possibly empty) and group 2 is the url (at
     * least one character, with no ')' and no whitespace); "[Inbox](a/b)" gives Inbox and a/b,
     * while "[a](b c)" fails on the space.
     */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)\\]\\(([^)\\s]+)\\)");

    private final String data;

    public LinkEntity(String data) {
        this.data = data;
    }

    @Override
    public String resolve() throws PrepareEntityException {
        Matcher matcher = LINK.matcher(data);
        // matches() needs the whole text to fit, so text after the closing ')' is an error.
        if (!matcher.matches()) {
            throw new PrepareEntityException("Malformed link " + data);
        }
        // Encoding keeps a quote in the url from ending the href attribute.
        return "<a href=\"" + TextUtils.htmlEncode(matcher.group(2)) + "\">" + TextUtils.htmlEncode(matcher.group(1)) + "</a>";
    }
}
