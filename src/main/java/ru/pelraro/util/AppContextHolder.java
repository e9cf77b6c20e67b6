package ru.pelraro.util;

/**
 * The application context as a located service, for code that must not hold the application
 * object itself.
 */
public interface AppContextHolder {
}
