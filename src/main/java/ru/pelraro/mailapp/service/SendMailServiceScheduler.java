package ru.pelraro.mailapp.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import ru.pelraro.mailapp.service.sendmessage.SendMailService;

/**
 * The job that sending schedules when a message could not go out for lack of network: once any
 * network is there, it starts {@link SendMailService}, which sends what waits in the outbox.
 */
@TargetApi(Build.VERSION_CODES.N)
public class SendMailServiceScheduler extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        SendMailService.start(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
