package ru.pelraro.ui.attachmentsgallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import ru.pelraro.utils.FileUtils;

/**
 * Intents that hand a downloaded attachment file to other apps: to open it as its content type,
 * or to share it.
 */
class AttachIntentFactory {

    @Nullable
    private final String mContentType;

    AttachIntentFactory(Context context) {
        this(context, null);
    }

    /**
     * The context only names the caller; the intents carry plain file URIs.
     */
    AttachIntentFactory(Context context, @Nullable String contentType) {
        mContentType = contentType;
    }

    Intent createOpenIntent(@NonNull File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mContentType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    Intent createShareIntent(@NonNull File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String type = mContentType != null ? mContentType : FileUtils.getMimeType(file, false, null);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
