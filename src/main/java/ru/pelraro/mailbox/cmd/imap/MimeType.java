/*
 * Each constant wraps a wildcard pattern, and toString returns it unchanged for matching.
 */
package ru.pelraro.mailbox.cmd.imap;

/**
 * MIME types matched with Part.isMimeType.
 */
enum MimeType {

    MULTIPART("multipart/*");

    private final String pattern;

    MimeType(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        return pattern;
    }
}
