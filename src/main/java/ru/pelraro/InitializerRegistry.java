/*
 * Lists the application's set-up steps and the order they run in. Each factory method returns a
 * fresh step object. getInitializers inserts the steps into a LinkedHashSet, which iterates in
 * insertion order, so the sequence of add calls is the start-up order. Several steps depend on
 * that order, because creating their services looks up services registered by earlier steps.
 */
package ru.pelraro;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.MailApplication.SetUpStep;

public class InitializerRegistry {

	/**
	 * The factory methods are package-private and overridable, so a subclass in this package can
	 * swap a step without changing the order in getInitializers.
	 */
	SetUpStep arbiterSetup() {
		return new ArbiterSetup();
	}

	/**
	 * AnalyticsProvider locates the MapEnricher while creating the dispatcher, so
	 * behaviorNameTrackerProvider must come before it.
	 */
	SetUpStep analyticsProvider() {
		return new AnalyticsProvider();
	}

	SetUpStep adSetup() {
		return new AdSetup();
	}

	SetUpStep timeoutSetup() {
		return new TimeoutSetup();
	}

	SetUpStep accountSetup() {
		return new AccountSetup();
	}

	SetUpStep proxySetup() {
		return new ProxySetup();
	}

	SetUpStep htmlFormatterSetup() {
		return new HtmlFormatterSetup();
	}

	SetUpStep shrinkAlarmSetup() {
		return new ShrinkAlarmSetup();
	}

	SetUpStep widgetSetup() {
		return new WidgetSetup();
	}

	SetUpStep playServicesSchedulerSetup() {
		return new PlayServicesSchedulerSetup();
	}

	SetUpStep setUpDataManager() {
		return new SetUpDataManager();
	}

	SetUpStep dataSourceSetup() {
		return new DataSourceSetup();
	}

	SetUpStep crashReportSetup() {
		return new CrashReportSetup();
	}

	SetUpStep layoutMetricsSetup() {
		return new LayoutMetricsSetup();
	}

	SetUpStep lifecycleCallbacksSetup() {
		return new LifecycleCallbacksSetup();
	}

	SetUpStep upgradeSetup() {
		return new UpgradeSetup();
	}

	SetUpStep permissionHistorySetup() {
		return new PermissionHistorySetup();
	}

	SetUpStep themeSetup() {
		return new ThemeSetup();
	}

	SetUpStep settingsSetup() {
		return new SettingsSetup();
	}

	SetUpStep prefetcherSetup() {
		return new PrefetcherSetup();
	}

	SetUpStep setUpFacebookSdk() {
		return new SetUpFacebookSdk();
	}

	SetUpStep localeSetup() {
		return new LocaleSetup();
	}

	SetUpStep pushUpdaterSetup() {
		return new PushUpdaterSetup();
	}

	SetUpStep signalIndicatorInitializer() {
		return new SignalIndicatorInitializer();
	}

	SetUpStep statisticsProvider() {
		return new StatisticsProvider();
	}

	SetUpStep appEventSetup() {
		return new AppEventSetup();
	}

	SetUpStep webViewClientSetup() {
		return new WebViewClientSetup();
	}

	SetUpStep vectorDrawableSetup() {
		return new VectorDrawableSetup();
	}

	SetUpStep contextHelperSetup() {
		return new ContextHelperSetup();
	}

	SetUpStep pushTransportSetup() {
		return new PushTransportSetup();
	}

	SetUpStep showNotificationSetup() {
		return new ShowNotificationSetup();
	}

	SetUpStep localPushPollingSetup() {
		return new LocalPushPollingSetup();
	}

	SetUpStep sendMailSetup() {
		return new SendMailSetup();
	}

	SetUpStep thumbnailSetup() {
		return new ThumbnailSetup();
	}

	SetUpStep filePickerSetup() {
		return new FilePickerSetup();
	}

	/**
	 * FirebaseProvider locates ConfigurationProvider2 while creating its monitor, so it has to be
	 * added after configurationProvider.
	 */
	SetUpStep firebaseProvider() {
		return new FirebaseProvider();
	}

	/**
	 * DistributorStoreProvider also locates ConfigurationProvider2 during creation and is added
	 * directly after configurationProvider.
	 */
	SetUpStep distributorStoreProvider() {
		return new DistributorStoreProvider();
	}

	SetUpStep contextWrapperProvider() {
		return new ContextWrapperProvider();
	}

	SetUpStep pushTransportRefreshSetup() {
		return new PushTransportRefreshSetup();
	}

	SetUpStep securitySetup() {
		return new SecuritySetup();
	}

	SetUpStep behaviorNameTrackerProvider() {
		return new BehaviorNameTrackerProvider();
	}

	/**
	 * Creating the repository locates the analytics listener and the MapEnricher. In turn,
	 * distributorStoreProvider, firebaseProvider and signalIndicatorInitializer locate
	 * ConfigurationProvider2. This step's position between those two groups therefore matters.
	 */
	SetUpStep configurationProvider() {
		return new ConfigurationProvider();
	}

	SetUpStep networkStatsSetup() {
		return new NetworkStatsSetup();
	}

	SetUpStep auSetup() {
		return new AuSetup();
	}

	SetUpStep soundServiceSetup() {
		return new SoundServiceSetup();
	}

	SetUpStep mailAppSetup() {
		return new MailAppSetup();
	}

	SetUpStep trackingSetup() {
		return new TrackingSetup();
	}

	SetUpStep serviceInterfaceSetup() {
		return new ServiceInterfaceSetup();
	}

	SetUpStep bridgeSetup() {
		return new BridgeSetup();
	}

	SetUpStep notificationSetup() {
		return new NotificationSetup();
	}

	SetUpStep syncCancelledJobScheduler() {
		return new SyncCancelledJobScheduler();
	}

	SetUpStep radarLogsSetup() {
		return new RadarLogsSetup();
	}

	SetUpStep sessionSetup() {
		return new SessionSetup();
	}

	SetUpStep subscriptionSetup() {
		return new SubscriptionSetup();
	}

	SetUpStep pinValidationSetup() {
		return new PinValidationSetup();
	}

	SetUpStep storageAnalyticsSetup() {
		return new StorageAnalyticsSetup();
	}

	SetUpStep analyticsSetup() {
		return new AnalyticsSetup();
	}

	SetUpStep soundServiceProvider() {
		return new SoundServiceProvider();
	}

	SetUpStep applicationHelperProvider() {
		return new ApplicationHelperProvider();
	}

	SetUpStep markdownSetup() {
		return new MarkdownSetup();
	}

	SetUpStep threadHelperSetup() {
		return new ThreadHelperSetup();
	}

	SetUpStep appSettingsSyncSetup() {
		return new AppSettingsSyncSetup();
	}

	SetUpStep storageProviderSetup() {
		return new StorageProviderSetup();
	}

	/**
	 * Runs as one block right after arbiterSetup. Inside it, behaviorNameTrackerProvider comes
	 * before analyticsProvider because the dispatcher is built around the MapEnricher.
	 */
	private void addCoreInitializers(Set<SetUpStep> initializers) {
		initializers.add(threadHelperSetup());
		initializers.add(behaviorNameTrackerProvider());
		initializers.add(analyticsProvider());
		initializers.add(analyticsSetup());
		initializers.add(storageProviderSetup());
	}

	public Set<SetUpStep> getInitializers() {
		// LinkedHashSet keeps insertion order; a plain HashSet would iterate in hash order and
		// lose the dependencies between steps.
		Set<SetUpStep> initializers = new LinkedHashSet<SetUpStep>();
		initializers.add(serviceInterfaceSetup());
		initializers.add(proxySetup());
		initializers.add(permissionHistorySetup());
		initializers.add(crashReportSetup());

		initializers.add(appEventSetup());
		initializers.add(pinValidationSetup());
		initializers.add(bridgeSetup());
		initializers.add(localeSetup());
		initializers.add(arbiterSetup());
		// Core services go in before configurationProvider, whose creation binds radar stats and
		// behavior-name tracking to them.
		addCoreInitializers(initializers);
		// Followed immediately by steps that look up ConfigurationProvider2 when they create their
		// services.
		initializers.add(configurationProvider());
		initializers.add(distributorStoreProvider());
		initializers.add(settingsSetup());
		initializers.add(firebaseProvider());
		initializers.add(setUpFacebookSdk());
		initializers.add(adSetup());
		initializers.add(securitySetup());
		initializers.add(timeoutSetup());
		initializers.add(accountSetup());
		initializers.add(pushTransportSetup());
		initializers.add(showNotificationSetup());
		initializers.add(localPushPollingSetup());
		initializers.add(shrinkAlarmSetup());
		initializers.add(widgetSetup());
		initializers.add(playServicesSchedulerSetup());
		initializers.add(setUpDataManager());
		initializers.add(layoutMetricsSetup());
		initializers.add(lifecycleCallbacksSetup());
		initializers.add(themeSetup());
		// SignalIndicatorInitializer's postSetUp looks up ConfigurationProvider2, which the
		// earlier configurationProvider step registered.
		initializers.add(signalIndicatorInitializer());
		initializers.add(prefetcherSetup());
		initializers.add(pushUpdaterSetup());
		initializers.add(pushTransportRefreshSetup());
		initializers.add(statisticsProvider());
		initializers.add(webViewClientSetup());
		initializers.add(upgradeSetup());
		initializers.add(vectorDrawableSetup());
		initializers.add(sendMailSetup());
		initializers.add(thumbnailSetup());
		initializers.add(filePickerSetup());
		initializers.add(contextHelperSetup());
		initializers.add(contextWrapperProvider());
		initializers.add(dataSourceSetup());
		initializers.add(networkStatsSetup());
		initializers.add(auSetup());
		initializers.add(soundServiceSetup());
		initializers.add(notificationSetup());
		initializers.add(htmlFormatterSetup());
		initializers.add(syncCancelledJobScheduler());
		initializers.add(radarLogsSetup());
		initializers.add(mailAppSetup());
		initializers.add(sessionSetup());
		initializers.add(subscriptionSetup());
		initializers.add(storageAnalyticsSetup());
		// Added after soundServiceSetup and sessionSetup; the ErrorNotifier it builds takes a
		// SoundService and a SessionTracker from the application.
		initializers.add(soundServiceProvider());
		initializers.add(applicationHelperProvider());
		initializers.add(markdownSetup());
		initializers.add(appSettingsSyncSetup());

		// Kept apart and added last, so it comes after every other step in iteration order.
		initializers.add(trackingSetup());

		return initializers;
	}

}
