package ru.pelraro.utils;

import javax.annotation.Nullable;

/**
 * Text as the mail service and the database keep it: {@link #encode} writes the HTML special
 * characters as entities, {@link #decode} reads named and numeric entities back (text without
 * entities passes unchanged), and {@link #escape} makes text safe inside a quoted display name.
 */
public final class StringCodec {

    private StringCodec() {
    }

    @Nullable
    public static String encode(@Nullable String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Replaces &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;nbsp; and numeric entities
     * (&amp;#39; &amp;#x27;); anything else, including an unknown entity, is kept as it is.
     */
    @Nullable
    public static String decode(@Nullable String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String decoded = end > i + 1 ? decodeEntity(text.substring(i + 1, end)) : null;
            if (decoded != null) {
                out.append(decoded);
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    @Nullable
    private static String decodeEntity(String name) {
        if (name.charAt(0) == '#') {
            try {
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                int codePoint = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                return new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00a0";
            default:
                return null;
        }
    }

    /**
     * Puts a backslash before every quote and backslash, as inside a quoted display name.
     */
    @Nullable
    public static String escape(@Nullable String text) {
        return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
