// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (com.firebase:firebase-jobdispatcher,
// not on Maven Central). Its only driver needs Play services, which are absent, so no job is ever
// scheduled and scheduling answers SCHEDULE_RESULT_NO_DRIVER_AVAILABLE.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_NO_DRIVER_AVAILABLE = 2;

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job (the SDK's obfuscated {@code schedule(Job)}).
     */
    public int a(Job job) {
        return driver.isAvailable() ? SCHEDULE_RESULT_SUCCESS : SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
    }

    /**
     * Nothing was scheduled, so there is nothing to cancel.
     */
    public int cancel(String tag) {
        return driver.isAvailable() ? SCHEDULE_RESULT_SUCCESS : SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
    }
}
