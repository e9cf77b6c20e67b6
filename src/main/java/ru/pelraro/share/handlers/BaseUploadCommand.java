package ru.pelraro.share.handlers;

import android.content.Context;

import ru.pelraro.share.Sharer;

/**
 * Makes the {@link Sharer} of the share screens: the intent handlers for streams, files and
 * content uris.
 */
public final class BaseUploadCommand {

    private BaseUploadCommand() {
    }

    public static Sharer create(Context context) {
        return IntentParametersHandler.from(context);
    }
}
