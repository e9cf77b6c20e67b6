package ru.pelraro;

import android.content.Intent;

import ru.pelraro.util.analytics.NetworkAnalyticsService;

/**
 * Starts the {@link NetworkAnalyticsService} with its "init" command, which makes it sample the
 * connection quality of each source for the network statistics.
 */
class NetworkStatsSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        application.startService(new Intent(application, NetworkAnalyticsService.class).setAction("init"));
    }
}
