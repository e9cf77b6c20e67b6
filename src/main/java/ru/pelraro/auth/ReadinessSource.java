package ru.pelraro.auth;

/**
 * Tells whether the screen is settled; it is not while it rebuilds its fragments.
 */
public interface ReadinessSource {

    boolean isReady();
}
