package ru.pelraro.utils.stream;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * Reads lines of text as bytes in the given charset, each line ended by '\n'.
 */
public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(Iterable<String> lines, Charset charset) {
        super(join(lines).getBytes(charset));
    }

    private static String join(Iterable<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        return text.toString();
    }
}
