package ru.pelraro.utils.safeutils;

/**
 * A call to a platform API that may throw (a missing package, a receiver that is not registered,
 * a provider that fails): running it gives its result, or on a runtime exception the
 * {@link #onError} callback's answer, else the default. The several names of each step are the
 * ones callers use.
 */
public interface SafeCall<T> {

    SafeCall<T> withDefault(T defaultValue);

    SafeCall<T> orDefault(T defaultValue);

    SafeCall<T> orElse(T defaultValue);

    SafeCall<T> onError(SafeErrorCallback<? super Throwable, ? extends T> callback);

    T execute();

    T get();

    T resolve();

    T getResult();
}
