package ru.pelraro.mailbox.content.cache;

/**
 * The fields of the cached mail items that a query can ask for. A text field matches a value it
 * contains, ignoring case; any other field matches an equal value.
 */
public enum CacheIndexField {
    ACCOUNT(false),
    FOLDER(false),
    THREAD(false),
    FROM(true),
    TO(true),
    SUBJECT(true),
    SNIPPET(true),
    BODY(true),
    IS_MARKED(false),
    IS_NEW(false),
    HAS_ATTACH(false),
    DATE(false),
    TRANSACTION_CATEGORY(false);

    private final boolean mText;

    CacheIndexField(boolean text) {
        mText = text;
    }

    public boolean isText() {
        return mText;
    }
}
