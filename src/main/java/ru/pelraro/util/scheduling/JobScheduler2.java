package ru.pelraro.util.scheduling;

import android.support.annotation.NonNull;

/**
 * Runs {@link Job}s in the background as the platform allows: through the native job scheduler,
 * the job dispatcher or alarms.
 */
public interface JobScheduler2 {

    void schedule(@NonNull JobParams jobParams);

    void cancel(@NonNull String jobId);
}
