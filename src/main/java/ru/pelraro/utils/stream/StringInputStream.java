package ru.pelraro.utils.stream;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * Reads a string's bytes in the given charset.
 */
public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String text, Charset charset) {
        super(text.getBytes(charset));
    }
}
