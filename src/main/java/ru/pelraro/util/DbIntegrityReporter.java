package ru.pelraro.util;

import android.content.Context;

/**
 * An {@link ErrorReporter} for one kind of integrity problem, named by the caller (e.g.
 * "db_integrity").
 */
public class DbIntegrityReporter extends ErrorReporter {

    private DbIntegrityReporter(Context context, String name) {
        super(context, name);
    }

    public static DbIntegrityReporter from(Context context, String name) {
        return new DbIntegrityReporter(context, name);
    }

    public static DbIntegrityReporter create(Context context, String name) {
        return from(context, name);
    }
}
