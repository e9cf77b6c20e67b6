package ru.pelraro.utils;

import android.net.Uri;

/**
 * Uri helpers.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * The uri with the query parameters of {@code params} added after its own; a parameter the
     * uri already has keeps its value.
     */
    public static Uri mergeQueryParams(Uri uri, Uri params) {
        Uri.Builder builder = uri.buildUpon();
        for (String name : params.getQueryParameterNames()) {
            if (uri.getQueryParameter(name) == null) {
                for (String value : params.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build();
    }

    public static Uri merge(Uri uri, Uri params) {
        return mergeQueryParams(uri, params);
    }
}
