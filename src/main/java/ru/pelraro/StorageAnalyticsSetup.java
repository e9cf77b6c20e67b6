package ru.pelraro;

import ru.pelraro.util.analytics.StorageAnalyticsJob;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.utils.Locator;

/**
 * Schedules the measurement of the app's storage use for a time when the device is idle and
 * charging.
 */
class StorageAnalyticsSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        Locator.from(application).locate(JobScheduler2.class).schedule(
                new JobParams.Builder(new StorageAnalyticsJob()).setPersisted().setRequiresCharging().setRequiresDeviceIdle().build());
    }
}
