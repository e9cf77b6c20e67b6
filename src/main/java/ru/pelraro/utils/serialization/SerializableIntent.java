package ru.pelraro.utils.serialization;

import android.content.Intent;

import java.io.Serializable;
import java.net.URISyntaxException;

/**
 * An intent kept as its URI form, so a job that holds it can be serialized; extras of simple
 * types (strings, numbers, booleans) are kept, others are lost. Two are equal when their URI
 * forms are.
 */
public class SerializableIntent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mUri;

    public SerializableIntent(Intent intent) {
        mUri = intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public Intent value() {
        try {
            return Intent.parseUri(mUri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot read intent " + mUri, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SerializableIntent && mUri.equals(((SerializableIntent) o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri.hashCode();
    }
}
