/*
 * Resolves a tel link to a dial action, which hands the number to the dialer rather than placing
 * the call; the text is trimmed first, and other schemes give null.
 */
package ru.pelraro.mailapp.contextual;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.resolver.ResolveResult;

/**
 * A phone number link (tel), opened in the dialer.
 */
public class ContactResolver extends ContextHolder {

    public ContactResolver(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public ResolveResult resolve(@NonNull String rawContext) {
        Uri uri = Uri.parse(rawContext.trim());
        String scheme = uri.getScheme();
        // A scheme written as TEL still matches, since the comparison ignores case.
        return "tel".equalsIgnoreCase(scheme) ? new ResolveResult(Intent.ACTION_DIAL, uri) : null;
    }
}
