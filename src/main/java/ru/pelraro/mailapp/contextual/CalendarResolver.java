/*
 * Resolves a webcal link to a view action on the parsed link; the text is trimmed before parsing,
 * and the result is null for any other scheme.
 */
package ru.pelraro.mailapp.contextual;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.resolver.ResolveResult;

/**
 * A calendar subscription link (webcal), handed to the calendar app.
 */
public class CalendarResolver extends ContextHolder {

    public CalendarResolver(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public ResolveResult resolve(@NonNull String rawContext) {
        Uri uri = Uri.parse(rawContext.trim());
        String scheme = uri.getScheme();
        // The match ignores case, so WEBCAL matches too; text with no colon has a null scheme,
        // which equalsIgnoreCase rejects.
        return "webcal".equalsIgnoreCase(scheme) ? new ResolveResult(Intent.ACTION_VIEW, uri) : null;
    }
}
