/*
 * Immutable snapshot of one helper's status: its enabled state, the time of its last update, and
 * how many times it was shown and closed. HelpersHolder builds new instances rather than changing
 * existing ones.
 */
package ru.pelraro.helpers;

/** Статус для хелпера
 */
public class HelperStatus {
    private final boolean state;
    private final long time;
    private final int showCount;
    private final int closeCount;

    public HelperStatus(boolean state, long time, int showCount, int closeCount) {
        this.state = state;
        this.time = time;
        this.showCount = showCount;
        this.closeCount = closeCount;
    }

    public boolean getState() {
        return state;
    }

    public long getTime() {
        return time;
    }

    public int getShowCount() {
        return showCount;
    }

    public int getCloseCount() {
        return closeCount;
    }
}
