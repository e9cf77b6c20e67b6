package ru.pelraro;

import java.io.File;
import java.io.IOException;

import ru.pelraro.sync.SendRadarLogsJob;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.utils.Locator;

/**
 * Keeps the app's log lines in a file of the cache directory, where the debug information
 * archive collects them ({@link Log#commit()} writes them out), and schedules the upload of the
 * stored radar events ({@link SendRadarLogsJob}) as the step before it schedules its job: once
 * there is a network, persisted, retried with exponential backoff.
 */
@LogConfig(logLevel = Level.D, logTag = "RadarLogsSetup")
class RadarLogsSetup implements MailApplication.SetUpStep {

    private static final Log LOG = Log.getLog(RadarLogsSetup.class);

    static final String LOG_FILE_NAME = "mail_app.log";

    @Override
    public void setUp(MailApplication application) {
        File directory = AppComponent.from(application).getLogDirectory();
        try {
            FileUtils.ensureDirExists(directory);
            Log.setLogFile(new File(directory, LOG_FILE_NAME));
        } catch (IOException e) {
            LOG.e("Cannot create the log directory", e);
        }
        Locator.from(application).locate(JobScheduler2.class).schedule(new JobParams.Builder(new SendRadarLogsJob())
                .requireNetwork().setRetryStrategy(JobParams.RetryStrategy.EXPONENTIAL).setPersisted().build());
    }
}
