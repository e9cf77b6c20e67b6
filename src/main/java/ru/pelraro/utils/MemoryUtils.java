package ru.pelraro.utils;

/**
 * Memory figures of the running process.
 */
public final class MemoryUtils {

    private MemoryUtils() {
    }

    /**
     * The bytes the heap can still grow by: the maximum heap less what is in use.
     */
    public static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
