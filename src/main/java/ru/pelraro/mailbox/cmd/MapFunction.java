/*
 * Mapper that passes null through as null and calls transformNonNull only for values that are not
 * null.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

public abstract class MapFunction<R, T> implements CommandFuture.Mapper<R, T> {

    @Override
    public T transform(R value) {
        return value != null ? transformNonNull(value) : null;
    }

    public abstract T transformNonNull(@NonNull R value);
}
