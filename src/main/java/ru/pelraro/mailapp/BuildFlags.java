package ru.pelraro.mailapp;

/**
 * Switches fixed when the app is built.
 */
public final class BuildFlags {

    /**
     * Whether the third-party analytics trackers are registered.
     */
    public static final boolean analyticsEnabled = true;

    private BuildFlags() {
    }
}
