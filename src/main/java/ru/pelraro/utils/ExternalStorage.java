package ru.pelraro.utils;

import android.os.Environment;

/**
 * The primary external storage.
 */
public final class ExternalStorage {

    private ExternalStorage() {
    }

    /**
     * One of the Environment.MEDIA_* states.
     */
    public static String getState() {
        return Environment.getExternalStorageState();
    }
}
