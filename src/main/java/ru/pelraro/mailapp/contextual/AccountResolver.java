/*
 * Resolves a mailto link to a send-to action carrying the parsed link; the raw text is trimmed
 * before parsing, and any other scheme, or none, yields null, as the interface expects.
 */
package ru.pelraro.mailapp.contextual;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.resolver.ResolveResult;

/**
 * An address link (mailto), opened to write to it.
 */
public class AccountResolver extends ContextHolder {

    public AccountResolver(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public ResolveResult resolve(@NonNull String rawContext) {
        // Trimming lets text with spaces or a trailing newline around the link still yield its
        // scheme.
        Uri uri = Uri.parse(rawContext.trim());
        String scheme = uri.getScheme();
        return "mailto".equalsIgnoreCase(scheme) ? new ResolveResult(Intent.ACTION_SENDTO, uri) : null;
    }
}
