// Stand-in for firebase-jobdispatcher's Trigger (com.firebase:firebase-jobdispatcher).
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        // Unlike the library, which throws for a negative start or an end before the start, this
        // takes any window.
        return new JobTrigger(windowStart, windowEnd);
    }
}
