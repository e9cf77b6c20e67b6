package ru.pelraro.share;

import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * Reads an intent shared into the app into what the compose screen starts from; null when the
 * intent holds nothing the app can read.
 */
public interface Sharer {

    @Nullable
    NewMailParameters parseIntent(Intent intent);
}
