package ru.pelraro.helpers;

/**
 * One helper's state as the server reports it: the helper's id, whether it is on, when it
 * changed, and how many times it was shown and closed.
 */
public class HelperRecord {

    private final int id;
    private final boolean state;
    private final long time;
    private final int showCount;
    private final int closeCount;

    public HelperRecord(int id, boolean state, long time, int showCount, int closeCount) {
        this.id = id;
        this.state = state;
        this.time = time;
        this.showCount = showCount;
        this.closeCount = closeCount;
    }

    public int getId() {
        return id;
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
