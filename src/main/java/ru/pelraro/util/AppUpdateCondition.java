package ru.pelraro.util;

import android.content.Context;

/**
 * Whether the app was updated from a version whose stored data must be migrated, which makes the
 * stored configuration count as outdated.
 */
public interface AppUpdateCondition {

    boolean needsMigration(Context context);

    default boolean isMet(Context context) {
        return needsMigration(context);
    }
}
