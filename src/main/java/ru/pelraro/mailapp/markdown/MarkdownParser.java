package ru.pelraro.mailapp.markdown;

import ru.pelraro.mailapp.markdown.entity.Entity;
import ru.pelraro.mailapp.markdown.entity.PrepareEntityException;
import ru.pelraro.mailapp.markdown.resolvers.VariableResolver;

/**
 * Turns the markdown of a plate's text into the HTML the plate shows. The syntax: "{{uri}}" is
 * replaced by the value of the app variable at that uri (e.g. "{{/folders/0/unread}}"),
 * "[title](url)" is a link, a new line is a line break, a backslash takes the next character
 * literally; everything else is text.
 */
public class MarkdownParser {

    private final EntityFactory entityFactory;

    public MarkdownParser(VariableResolver variableResolver) {
        entityFactory = new EntityFactory(variableResolver);
    }

    public String parse(String text) throws ParseException, PrepareEntityException {
        StringBuilder html = new StringBuilder();
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end;
            ValueNode node;
            if (c == '\\') {
                if (i + 1 >= text.length()) {
                    throw new ParseException("Backslash at the end", i);
                }
                end = i + 2;
                node = new ValueNode(ValueNode.LITERAL, null);
            } else if (text.startsWith("{{", i)) {
                end = text.indexOf("}}", i + 2);
                if (end < 0) {
                    throw new ParseException("Unclosed variable", i);
                }
                node = new ValueNode(ValueNode.VARIABLE, text.substring(i + 2, end).trim());
                end += 2;
            } else if (c == '[') {
                end = linkEnd(text, i);
                node = new ValueNode(ValueNode.LINK, null);
            } else if (c == '\n') {
                end = i + 1;
                node = new ValueNode(ValueNode.LINE_BREAK, null);
            } else {
                plain.append(c);
                i++;
                continue;
            }
            appendText(html, plain);
            html.append(resolve(node, text.substring(i, end)));
            i = end;
        }
        appendText(html, plain);
        return html.toString();
    }

    private void appendText(StringBuilder html, StringBuilder plain) throws PrepareEntityException {
        if (plain.length() > 0) {
            html.append(resolve(new ValueNode(ValueNode.TEXT, plain.toString()), plain.toString()));
            plain.setLength(0);
        }
    }

    private String resolve(ValueNode node, String data) throws PrepareEntityException {
        Entity entity = entityFactory.createEntity(node, data);
        return entity.resolve();
    }

    /**
     * The end of "[title](url)" that starts at the given position.
     */
    private static int linkEnd(String text, int start) throws ParseException {
        int titleEnd = text.indexOf(']', start);
        if (titleEnd < 0 || titleEnd + 1 >= text.length() || text.charAt(titleEnd + 1) != '(') {
            throw new ParseException("Malformed link", start);
        }
        int urlEnd = text.indexOf(')', titleEnd);
        if (urlEnd < 0) {
            throw new ParseException("Unclosed link", start);
        }
        return urlEnd + 1;
    }
}
