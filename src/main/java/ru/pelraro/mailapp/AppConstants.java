package ru.pelraro.mailapp;

/**
 * Fixed limits of the app's own plates.
 */
public final class AppConstants {

    /**
     * How many times a permission plate is shown before it stays hidden.
     */
    public static final int PERMISSION_PLATE_MAX_IMPRESSIONS = 3;

    private AppConstants() {
    }
}
