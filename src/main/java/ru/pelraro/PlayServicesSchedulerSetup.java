package ru.pelraro;

import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.util.scheduling.NativeJobScheduler;

/**
 * Registers the {@link JobScheduler2} the app's background jobs are scheduled with: the
 * platform's JobScheduler.
 */
class PlayServicesSchedulerSetup extends ServiceSetup<JobScheduler2> {

    PlayServicesSchedulerSetup() {
        super(JobScheduler2.class);
    }

    @Override
    public JobScheduler2 create(MailApplication application) {
        return new NativeJobScheduler(application);
    }
}
