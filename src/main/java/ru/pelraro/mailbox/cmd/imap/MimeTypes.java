package ru.pelraro.mailbox.cmd.imap;

/**
 * Primary types and subtypes of MIME content types.
 */
final class MimeTypes {

    static final String TEXT = "text";
    static final String HTML = "html";
    static final String PLAIN = "plain";
    static final String MULTIPART = "multipart";

    private MimeTypes() {
    }
}
