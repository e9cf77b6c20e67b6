/*
 * Lists helper kinds, each with a fixed integer index read through getIndex.
 */
package ru.pelraro.helpers;

/** Типы хелперов
 */

public enum HelperType {
    THREAD_HELPER(63);

    private final int mIndex;
    HelperType(int index) {
        this.mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
