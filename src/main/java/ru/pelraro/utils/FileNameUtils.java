package ru.pelraro.utils;

/**
 * File name helpers.
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * The name with the characters no file system accepts replaced and the leading and trailing
     * blanks and dots removed, so it cannot leave its directory ("." and ".." become "").
     */
    public static String makeSafeFileName(String name) {
        return FileUtils.sanitizeFileName(name).replaceAll("^[\\s.]+|[\\s.]+$", "");
    }
}
