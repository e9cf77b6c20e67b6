/*
 * In-memory map from login to a SparseArray of HelperStatus keyed by helper type, with every
 * public method synchronized on the holder. updateState derives the next status from the previous
 * one and a HelperCondition. putState and putStates overwrite entries with server data, and getAll
 * exposes the map for serialization.
 */
package ru.pelraro.helpers;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.Map;

/** Класс для хранения/сериализации информации по хелперам
 */

public class HelpersHolder {

    private final Map<String, SparseArray<HelperStatus>> states;

    public HelpersHolder(Map<String, SparseArray<HelperStatus>> states) {
        this.states = states;
    }

    /**
     * Returns the live map rather than a copy, so code reading it outside this lock also sees
     * later updates.
     */
    public synchronized Map<String, SparseArray<HelperStatus>> getAll() {
        return states;
    }

    @Nullable
    public synchronized HelperStatus getState(String login, int type) {
        SparseArray<HelperStatus> helperStates = states.get(login);
        return helperStates != null ? helperStates.get(type) : null;
    }

    /**
     * Replaces the login's whole array, which drops any types that are not in the new one.
     */
    public synchronized void putStates(String login, SparseArray<HelperStatus> states) {
        this.states.put(login, states);
    }

    public synchronized void putState(String login, int type, HelperStatus helperStatus) {
        SparseArray<HelperStatus> helpersState = getOrCreateStates(login);
        helpersState.put(type, helperStatus);
    }

    public synchronized HelperStatus updateState(String login, HelperCondition condition) {
        SparseArray<HelperStatus> helpersState = getOrCreateStates(login);
        HelperStatus previousState = helpersState.get(condition.getId());
        HelperStatus newState = computeState(previousState, condition);
        helpersState.put(condition.getId(), newState);
        return newState;
    }

    /**
     * A missing previous status counts as (false, 0, 0, 0). The enabled state changes only when
     * the condition sets it, each counter grows by one when its flag is present, and the time is
     * always the current time. For example, a previous status of (true, t, 2, 0) with setShown
     * gives (true, now, 3, 0).
     */
    private HelperStatus computeState(HelperStatus previousState, HelperCondition condition) {
        if (previousState == null) {
            previousState = new HelperStatus(false, 0, 0, 0);
        }
        boolean state = condition.hasEnabled() ? condition.isEnabled() : previousState.getState();
        long time = System.currentTimeMillis();
        int showCount = previousState.getShowCount();
        if (condition.hasShow()) {
            showCount++;
        }
        int closeCount = previousState.getCloseCount();
        if (condition.hasClose()) {
            closeCount++;
        }
        return new HelperStatus(state, time, showCount, closeCount);
    }


    private SparseArray<HelperStatus> getOrCreateStates(String login) {
        SparseArray<HelperStatus> helpersState = states.get(login);
        if (helpersState == null) {
            helpersState = new SparseArray<>();
            states.put(login, helpersState);
        }
        return helpersState;
    }
}
