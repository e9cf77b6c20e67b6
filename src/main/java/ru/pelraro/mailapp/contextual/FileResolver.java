/*
 * Resolves file and content links to a view action on the parsed link; the text is trimmed first,
 * and every other scheme, or a missing one, gives null.
 */
package ru.pelraro.mailapp.contextual;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.resolver.ResolveResult;

/**
 * A link to a file (file or content), opened for viewing.
 */
public class FileResolver extends ContextHolder {

    public FileResolver(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public ResolveResult resolve(@NonNull String rawContext) {
        Uri uri = Uri.parse(rawContext.trim());
        String scheme = uri.getScheme();
        // Both schemes share one action; the comparison ignores case, and a null scheme fails both
        // checks.
        return "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme) ? new ResolveResult(Intent.ACTION_VIEW, uri) : null;
    }
}
