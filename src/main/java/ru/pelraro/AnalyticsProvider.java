/*
 * Builds the app-wide AnalyticsListener as an AnalyticsDispatcher. Flurry is initialised first,
 * then the build-flag trackers are added, and a DefaultTracker is added last. The dispatcher is
 * constructed around the MapEnricher taken from the locator, so that service must be locatable
 * when create runs. bindRadarStats later links configuration to this dispatcher, adding or
 * removing a RadarStatsTracker once, on the first configuration update it receives.
 */
package ru.pelraro;

import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.config.ConfigurationCallback;
import ru.pelraro.mailapp.BuildFlags;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.util.AnalyticsDispatcher;
import ru.pelraro.util.AppsFlyerTracker;
import ru.pelraro.util.DebugTracker;
import ru.pelraro.util.DefaultTracker;
import ru.pelraro.util.FacebookTracker;
import ru.pelraro.util.FirebaseTracker;
import ru.pelraro.util.FlurryTracker;
import ru.pelraro.util.MapEnricher;
import ru.pelraro.util.MyTrackerTracker;
import ru.pelraro.util.radar.RadarStatsTracker;

class AnalyticsProvider extends LazyServiceSetup<AnalyticsListener> {

	protected AnalyticsProvider() {
		super(AnalyticsListener.class);
	}

	@Override
	public AnalyticsListener create(MailApplication application) {
		return createAnalyticsListener(application);
	}

	public AnalyticsListener createAnalyticsListener(MailApplication application) {
		AnalyticsListener analyticsListener;
		AnalyticsDispatcher dispatcher = new AnalyticsDispatcher(application.getLocator().locate(MapEnricher.class));
		FlurryAgent.init(application, "YOUR_FLURRY_API_KEY");
		// Defaults to false when the key was never stored, so the fixed location below is set only
		// after something has written true under this key.
		final boolean flurryUseUsaLocationSecretKey = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("use_usa_location_secret_key",
				false);
		if (flurryUseUsaLocationSecretKey) {
			FlurryAgent.setLocation((float) 40.000000, (float) 74.000000);
		}

		// Subclasses may override this protected hook to change the tracker set; DefaultTracker is
		// added after it in either case, so it is the last tracker added here.
		registerAnalyticsTrackers(dispatcher, application);

		dispatcher.addTracker(new DefaultTracker());
		analyticsListener = dispatcher;

		return analyticsListener;
	}

	protected void registerAnalyticsTrackers(AnalyticsDispatcher dispatcher, MailApplication application) {
		// With the flag off, none of these six trackers are added and the dispatcher holds only
		// DefaultTracker, plus any tracker added later such as radar stats.
		if (BuildFlags.analyticsEnabled) {
			dispatcher.addTracker(new DebugTracker());
			dispatcher.addTracker(new FlurryTracker(application));
			dispatcher.addTracker(new AppsFlyerTracker(application));
			dispatcher.addTracker(new FacebookTracker(application));
			dispatcher.addTracker(new MyTrackerTracker(application));
			dispatcher.addTracker(new FirebaseTracker(FirebaseAnalytics.getInstance(application)));
		}
	}

	public static void bindRadarStats(MailApplication application, ConfigurationProvider2 configurationProvider) {
		// The cast holds only while create returns an AnalyticsDispatcher, as
		// createAnalyticsListener does; a subclass returning another listener type would make this
		// throw ClassCastException.
		AnalyticsDispatcher analytics = (AnalyticsDispatcher) application.getLocator().locate(AnalyticsListener.class);
		configurationProvider.getConfigLoader().observe(MainThreadProvider.getInstance(), new RadarStatsListener(analytics, application));
	}

	private static class RadarStatsListener extends ConfigurationCallback {

		private final AnalyticsDispatcher analytics;
		/**
		 * One tracker instance is created up front so that addTracker and removeTracker receive
		 * the same object.
		 */
		private RadarStatsTracker radarStats;

		private RadarStatsListener(AnalyticsDispatcher analytics, MailApplication application) {
			this.analytics = analytics;
			radarStats = new RadarStatsTracker(application);
		}

		@Override
		public void onConfigurationUpdated(Configuration configuration) {
			if (configuration.isRadarStatsEnabled()) {
				analytics.addTracker(radarStats);
			} else {
				analytics.removeTracker(radarStats);
			}
			// Unregistering after the first call means only the first configuration delivered
			// decides whether radar stats are tracked; later updates that toggle the flag are not
			// seen by this listener.
			unregister();
		}

	}
}
