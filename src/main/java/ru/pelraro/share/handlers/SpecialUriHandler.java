package ru.pelraro.share.handlers;

import android.net.Uri;

/**
 * Tells the uris an intent may carry as its data that name no attachment: an address link
 * (mailto) opens the composer to write to the address, so no handler reads it as a file.
 */
final class SpecialUriHandler {

    private SpecialUriHandler() {
    }

    static boolean canHandle(Uri uri) {
        return "mailto".equalsIgnoreCase(uri.getScheme());
    }
}
