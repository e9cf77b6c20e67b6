package ru.pelraro.utils.address;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.internet.MimeUtility;

/**
 * Reads an address list as mail headers and the compose fields write it: addresses separated by
 * ',' or ';', each one {@code "Name" <email>}, {@code Name <email>}, {@code email (Name)} or a
 * bare email. Separators inside quotes, angle brackets or parentheses do not split; quoted names
 * lose their quotes and backslash escapes, and MIME encoded words in names are decoded.
 */
public final class AddressParser {

    private AddressParser() {
    }

    /**
     * The addresses in the text, in order, skipping empty entries; an empty array for null.
     */
    public static ParsedAddress[] parse(@Nullable CharSequence text) {
        List<ParsedAddress> result = new ArrayList<>();
        if (text != null) {
            for (String entry : split(text.toString())) {
                ParsedAddress address = parseEntry(entry.trim());
                if (address != null) {
                    result.add(address);
                }
            }
        }
        return result.toArray(new ParsedAddress[result.size()]);
    }

    private static List<String> split(String text) {
        List<String> entries = new ArrayList<>();
        boolean quoted = false;
        boolean inAngle = false;
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted) {
                if (c == '<') {
                    inAngle = true;
                } else if (c == '>') {
                    inAngle = false;
                } else if (c == '(') {
                    depth++;
                } else if (c == ')' && depth > 0) {
                    depth--;
                } else if ((c == ',' || c == ';') && !inAngle && depth == 0) {
                    entries.add(text.substring(start, i));
                    start = i + 1;
                }
            }
        }
        entries.add(text.substring(start));
        return entries;
    }

    @Nullable
    private static ParsedAddress parseEntry(String entry) {
        if (entry.isEmpty()) {
            return null;
        }
        int open = lastUnquoted(entry, '<');
        if (open >= 0) {
            int close = entry.indexOf('>', open);
            String email = entry.substring(open + 1, close < 0 ? entry.length() : close).trim();
            return new ParsedAddress(cleanName(entry.substring(0, open)), email, null);
        }
        int comment = lastUnquoted(entry, '(');
        if (comment > 0 && entry.endsWith(")")) {
            return new ParsedAddress(cleanName(entry.substring(comment + 1, entry.length() - 1)),
                    entry.substring(0, comment).trim(), null);
        }
        return new ParsedAddress(null, entry, null);
    }

    private static int lastUnquoted(String text, char wanted) {
        int found = -1;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == wanted && !quoted) {
                found = i;
            }
        }
        return found;
    }

    /**
     * The display name without surrounding quotes and escapes, decoded; null when empty.
     */
    @Nullable
    private static String cleanName(String raw) {
        String name = raw.trim();
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (name.contains("=?")) {
            try {
                name = MimeUtility.decodeText(name);
            } catch (UnsupportedEncodingException e) {
                // an unknown charset leaves the encoded word as it is
            }
        }
        name = name.trim();
        return name.isEmpty() ? null : name;
    }
}
