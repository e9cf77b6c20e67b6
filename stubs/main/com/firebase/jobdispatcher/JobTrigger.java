// Stand-in for firebase-jobdispatcher's JobTrigger (com.firebase:firebase-jobdispatcher): when a
// job may run, as a window of seconds from now.
package com.firebase.jobdispatcher;

public final class JobTrigger {

    private final int windowStart;
    private final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    @Override
    public String toString() {
        return "JobTrigger{" + windowStart + ".." + windowEnd + "s}";
    }
}
