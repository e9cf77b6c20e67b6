/*
 * Initialises Firebase, then creates the PerformanceMonitor service and uses it to time
 * configuration loading. The trace starts when the monitor is created and stops when a
 * configuration update arrives. ConfigurationProvider2 must be in the locator before this runs.
 */
package ru.pelraro;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import ru.pelraro.config.ConfigurationCallback;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "SetUpFirebaseApp")
public class FirebaseProvider extends ServiceSetup<PerformanceMonitor> {

	private static final Log LOG = Log.getLog(FirebaseProvider.class);

	protected FirebaseProvider() {
		super(PerformanceMonitor.class);
	}

	@Override
	public void setUp(MailApplication application) {
		super.setUp(application);
	}

	@Override
	public PerformanceMonitor create(MailApplication application) {
		return createPerformanceMonitor(application);
	}

	public PerformanceMonitor createPerformanceMonitor(MailApplication application) {
		// Must come before FirebaseInstanceId.getInstance, which relies on the default FirebaseApp
		// being initialised.
		FirebaseApp.initializeApp(application);
		// getToken can return null while no token has been generated yet, in which case the log
		// shows null.
		LOG.i("Firebase instance ID is: " + FirebaseInstanceId.getInstance().getToken());
		ConfigurationProvider2 configurationProvider = Locator.from(application).locate(ConfigurationProvider2.class);
		PerformanceMonitor performanceMonitor = new PerformanceMonitor(application);
		performanceMonitor.getConfigLoadingTrace().start();
		// The listener stays registered, so stop is also called on every later update.
		configurationProvider.getConfigLoader().observe(MainThreadProvider.getInstance(), new FirebaseStopListener(performanceMonitor));
		return performanceMonitor;
	}

	private static class FirebaseStopListener extends ConfigurationCallback {

		private final PerformanceMonitor performanceMonitor;

		public FirebaseStopListener(PerformanceMonitor performanceMonitor) {
			this.performanceMonitor = performanceMonitor;
		}

		@Override
		public void onConfigurationUpdated(Configuration configuration) {
			performanceMonitor.getConfigLoadingTrace().stop();
		}
	}
}
