/*
 * Holds the argument, an optional default and an optional error callback. The fluent setters
 * change this same instance and return it, so they must be called before execute. execute runs
 * query, which by default falls through perform to run. On a RuntimeException it logs a warning
 * and returns the callback's result, or else the default.
 */
package ru.pelraro.utils.safeutils;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A {@link SafeCall} that runs on one argument. A subclass overrides one of {@link #query},
 * {@link #perform} or {@link #run}; each of them calls the next by default.
 */
@LogConfig(logLevel = Level.D, logTag = "SafeQuery")
public abstract class SafeQuery<R, A> implements SafeCall<R> {

    private static final Log LOG = Log.getLog(SafeQuery.class);

    private final A mArgument;
    /**
     * Null until a default is set; a later call replaces an earlier one.
     */
    private R mDefaultValue;
    private SafeErrorCallback<? super Throwable, ? extends R> mErrorCallback;

    public SafeQuery(A argument) {
        mArgument = argument;
    }

    protected R query(A argument) {
        return perform(argument);
    }

    protected R perform(A argument) {
        return run(argument);
    }

    protected R run(A argument) {
        throw new UnsupportedOperationException(getClass().getName() + " overrides no query method");
    }

    @Override
    public SafeCall<R> withDefault(R defaultValue) {
        mDefaultValue = defaultValue;
        return this;
    }

    @Override
    public SafeCall<R> orDefault(R defaultValue) {
        return withDefault(defaultValue);
    }

    @Override
    public SafeCall<R> orElse(R defaultValue) {
        return withDefault(defaultValue);
    }

    @Override
    public SafeCall<R> onError(SafeErrorCallback<? super Throwable, ? extends R> callback) {
        mErrorCallback = callback;
        return this;
    }

    @Override
    public R execute() {
        try {
            return query(mArgument);
        } catch (RuntimeException e) {
            LOG.w("Safe call failed", e);
            // The error callback takes precedence over the default when both are set.
            return mErrorCallback != null ? mErrorCallback.call(e) : mDefaultValue;
        }
    }

    @Override
    public R get() {
        // Each alias runs the query again; no result is cached.
        return execute();
    }

    @Override
    public R resolve() {
        return execute();
    }

    @Override
    public R getResult() {
        return execute();
    }
}
