package ru.pelraro.analytics;

/**
 * Implemented by mail list screens that do not report folder views or the mail list use case.
 */
public interface IgnoreFolders {
}
