/*
 * Holds the app's current configuration and keeps it fresh from three sources. Construction
 * synchronously loads the stored copy from the updatable source, falls back to the etalon source
 * and then to a built-in default, and publishes the result at once. If that copy is outdated, a
 * request to the actual source is started and observed on the main thread. Its result replaces the
 * configuration and is saved back to the updatable source; only a successful save records its
 * issue time as the last request time. getConfigLoader exposes that pending request, or a
 * DatabaseCommand wrapping the current configuration when nothing was outdated.
 */
package ru.pelraro.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.utils.Locator;
import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.config.mapper.ConfigItem;
import ru.pelraro.config.source.ConfigSource;
import ru.pelraro.config.source.UpdatableConfigSource;
import ru.pelraro.mailbox.arbiter.ObservableCallbackAdapter;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.DatabaseCommand;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.MapFunction;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.plates.StorageProviderImpl;
import ru.pelraro.util.AppUpdateCondition;
import ru.pelraro.util.AppVersionCheck;
import ru.pelraro.util.ErrorInfo;
import ru.pelraro.util.ErrorReporter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ConfigurationRepository")
public class ConfigurationRepository extends ConfigurationProvider2 {

    private static final Log LOG = Log.getLog(ConfigurationRepository.class);

    private static final int PAGE_SIZE = 60;

    /**
     * Stores the issue time of the last saved configuration in milliseconds. On the next start it
     * becomes the issue time of the locally stored copy.
     */
    private static final String LAST_CONFIG_REQUEST = "prefs_key_last_configuration_request";

    private final ConfigSource etalonSource;
    private final UpdatableConfigSource remoteSource;
    private final ConfigSource actualSource;
    private final Context context;
    private final RequestArbiter arbiter;
    private final AppUpdateCondition connectivityChecker;

    /**
     * Volatile so that a write from the main-thread observer is visible to readers on any thread.
     */
    private volatile Configuration configuration;
    private volatile CommandFuture<Configuration> configurationRequest;

    public static ConfigurationRepository from(Context context) {
        return Locator.from(context).locate(ConfigurationRepository.class);
    }

    public ConfigurationRepository(Context context, ConfigSource etalon, UpdatableConfigSource remote, ConfigSource actual) {
        this(context, etalon, remote, actual, new AppVersionCheck());
    }

    /**
     * How many letters a list loads at a time (the page the entity managers load, 60).
     */
    public int getPageSize() {
        return PAGE_SIZE;
    }

    ConfigurationRepository(Context context, ConfigSource etalon, UpdatableConfigSource remote, ConfigSource actual, AppUpdateCondition connectivityChecker) {
        this.context = context.getApplicationContext();
        etalonSource = etalon;
        remoteSource = remote;
        actualSource = actual;
        arbiter = RequestArbiter.from(this.context);
        this.connectivityChecker = connectivityChecker;

        Configuration configuration = loadConfiguration();
        setConfiguration(configuration);
        if (isOutdated(configuration)) {
            // The stored time is reset to zero first. If the request never completes and saves,
            // the next start sees the local copy as issued at time zero and treats it as outdated
            // again.
            saveLastRequestTime(this.context, 0L);
            setConfigurationRequest(requestActualConfiguration());
            observeConfigurationUpdates();
        } else {
            // Keeps getConfigLoader non-null on this path too, wrapping the configuration already
            // loaded.
            configurationRequest = new DatabaseCommand<>(this.configuration);
        }
    }

    public static long getLastRequestTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no request time was ever saved.
        return pref.getLong(LAST_CONFIG_REQUEST, -1L);
    }

    public static void saveLastRequestTime(Context context, long time) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong(LAST_CONFIG_REQUEST, time).apply();
    }

    /**
     * Each fallback runs only when the previous source produced null, through failure or timeout.
     */
    private Configuration loadConfiguration() {
        Configuration loadedConfig;
        loadedConfig = loadLocalConfiguration();
        if (loadedConfig == null) {
            loadedConfig = loadEtalonConfiguration();
            if (loadedConfig == null) {
                loadedConfig = MailAppConfiguration.create(StorageProviderImpl.from(context));
            }
        }
        return loadedConfig;
    }

    /**
     * Reads the copy kept in the updatable source, waiting at most one second. On timeout,
     * interruption or execution failure it logs and returns null, so the etalon is tried next.
     */
    private Configuration loadLocalConfiguration() {
        Configuration localConfiguration = null;
        try {
            CommandFuture<Configuration> task = remoteSource.createConfigCommand()
                    .execute(arbiter)
                    .map(new MapFunction<ConfigHolder, Configuration>() {
                        @Override
                        public Configuration transformNonNull(@NonNull ConfigHolder t) {
                            // Issue time comes from the last saved request time, so a never-saved
                            // copy gets -1 and a reset one gets 0.
                            Configuration configuration = new MailAppConfiguration(t.getConfig(), StorageProviderImpl.from(context));
                            ((MailAppConfiguration) configuration).setJson(t.getKey());
                            ((MailAppConfiguration) configuration).setIssueTime(getLastRequestTime(context));
                            return configuration;
                        }
                    });
            localConfiguration = task.get(1, TimeUnit.SECONDS);
        } catch (InterruptedException |ExecutionException |TimeoutException error) {
            LOG.e("Unable to load local configuration", error);
        }
        return localConfiguration;
    }

    private Configuration loadEtalonConfiguration() {
        Configuration etalonConfiguration = null;
        try {
            CommandFuture<Configuration> task = etalonSource.createConfigCommand()
                    .execute(arbiter)
                    .map(new MapFunction<ConfigHolder, Configuration>() {
                        @Override
                        public Configuration transformNonNull(@NonNull ConfigHolder t) {
                            // Issue time 0 places the etalon at the epoch, so isOutdated treats it
                            // as outdated for any outdate period shorter than the current time.
                            Configuration configuration = new MailAppConfiguration(t.getConfig(), StorageProviderImpl.from(context));
                            ((MailAppConfiguration) configuration).setJson(t.getKey());
                            ((MailAppConfiguration) configuration).setIssueTime(0L);
                            return configuration;
                        }
                    });
            // Waits without a timeout. Failures are both logged and sent through ErrorReporter
            // before the default is used.
            etalonConfiguration = task.get();
        } catch (InterruptedException |ExecutionException error) {
            LOG.e("Unable to load etalon configuration", error);
            new ErrorReporter(context).report("Unable to load etalon configuration", error, ErrorInfo.from(context));
        }
        return etalonConfiguration;
    }

    private boolean isOutdated(Configuration current) {
        long currentTime = System.currentTimeMillis();
        // Outdated when the AppUpdateCondition is met or when issue time plus outdate period lies
        // in the past. For example, issued at 1000 with a period of 500 expires at 1500 and counts
        // as outdated at 2000.
        return connectivityChecker.isMet(context) || (current.getIssueTime() + current.getOutDatePeriod()) < currentTime;
    }

    private CommandFuture<Configuration> requestActualConfiguration() {
        return actualSource.createConfigCommand().execute(arbiter)
                .map(new MapFunction<ConfigHolder, Configuration>() {
                    @Override
                    public Configuration transformNonNull(@NonNull ConfigHolder t) {
                        // The issue time is taken when the response is mapped; it becomes the
                        // saved last request time once the configuration is stored.
                        Configuration configuration = new MailAppConfiguration(t.getConfig(), StorageProviderImpl.from(context));
                        ((MailAppConfiguration) configuration).setJson(t.getKey());
                        ((MailAppConfiguration) configuration).setIssueTime(System.currentTimeMillis());
                        return configuration;
                    }
                });
    }

    private void observeConfigurationUpdates() {
        // ConfigurationCallback routes a null result to its no-op onError, so a failed request
        // leaves the loaded configuration in place.
        configurationRequest.observe(MainThreadProvider.getMainThread(), new ConfigurationCallback() {
            @Override
            public void onConfigurationUpdated(Configuration configuration) {
                // The new configuration is published before it is saved, so readers see it even if
                // the save fails.
                ConfigurationRepository.this.configuration = configuration;
                remoteSource.createSaveCommand(new ConfigItem(configuration.toJson()))
                        .execute(arbiter)
                        .observe(MainThreadProvider.getMainThread(), new ObservableCallbackAdapter() {
                            @Override
                            public void onDone(Object result) {
                                handleResult((Boolean) result);
                            }

                            public void handleResult(Boolean isConfigurationSaved) {
                                // A null or false save result leaves the stored time at the zero
                                // written by the constructor, so the next start treats the stored
                                // copy as outdated.
                                if (isConfigurationSaved != null && isConfigurationSaved.booleanValue()) {
                                    saveLastRequestTime(context, configuration.getIssueTime());
                                }
                            }
                        });
            }
        });
    }

    @Override
    @NonNull
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    @NonNull
    public CommandFuture<Configuration> getConfigLoader() {
        return configurationRequest;
    }

    private void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    private void setConfigurationRequest(CommandFuture<Configuration> future) {
        configurationRequest = future;
    }
}
