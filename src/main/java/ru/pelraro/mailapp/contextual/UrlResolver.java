/*
 * Resolves http and https links to a view action on the parsed link; the text is trimmed before
 * parsing, and anything else, including a bare host with no scheme, gives null.
 */
package ru.pelraro.mailapp.contextual;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.resolver.ResolveResult;

/**
 * A web page link (http or https), opened for viewing.
 */
public class UrlResolver extends ContextHolder {

    public UrlResolver(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public ResolveResult resolve(@NonNull String rawContext) {
        Uri uri = Uri.parse(rawContext.trim());
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) ? new ResolveResult(Intent.ACTION_VIEW, uri) : null;
    }
}
