/*
 * Start-up step that schedules one background job for cancelled sync transactions.
 */
package ru.pelraro;

import ru.pelraro.sync.SyncCancelledTransactionsJob;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.utils.Locator;

public class SyncCancelledJobScheduler implements MailApplication.SetUpStep {

	@Override
	public void setUp(MailApplication application) {
		// Through the builder, the job is set to require network, retry with exponential back-off
		// and be persisted.
		Locator.from(com.facebook.e.f()).locate(JobScheduler2.class).schedule(new JobParams.Builder(new SyncCancelledTransactionsJob()).requireNetwork().setRetryStrategy(JobParams.RetryStrategy.EXPONENTIAL).setPersisted().build());
	}

}
