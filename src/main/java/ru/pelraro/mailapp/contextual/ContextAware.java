package ru.pelraro.mailapp.contextual;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.resolver.ResolveResult;

/**
 * Recognizes one kind of link (web page, calendar, account, file, contact) and tells how to open
 * it; null when the link is of another kind.
 */
public interface ContextAware {

    @Nullable
    ResolveResult resolve(@NonNull String rawContext);
}
