/*
 * Sets up network-quality sampling and the signal indicator in two phases. setUp registers a
 * CompositeConnectionClassManager as the ConnectionClassSource and a SignalIndicatorManager with a
 * composite notifier. postSetUp fills the composite with four sources that share one
 * NetworkInfoProvider, starts or stops sampling from the current configuration and on each update,
 * and enables the indicator from a preference. postSetUp locates the composite that setUp
 * registered, so setUp must run first.
 */
package ru.pelraro;

import android.preference.PreferenceManager;

import ru.pelraro.config.ConfigurationCallback;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.utils.Locator;

public class SignalIndicatorInitializer extends LifecycleSetup {
	@Override
	public void setUp(MailApplication application) {
		registerLocatorServices(application);
		setUpSignalIndicator(application);
		super.setUp(application);
	}

	@Override
	public void postSetUp(MailApplication application) {
		bindConfigurationListeners(application);
		updateSignalIndicatorState(application);
	}

	private void registerLocatorServices(MailApplication application) {
		application.getLocator().register(ConnectionClassSource.class, new CompositeConnectionClassManager(application));
	}

	private void bindConfigurationListeners(MailApplication application) {
		final NetworkInfoProvider networkInfoProvider = new NetworkInfoProvider(application);
		ConnectionClassManager facebookManager = new ConnectionClassManager(application, networkInfoProvider);
		BroadcastConnectionClassManager hardwareManager = new BroadcastConnectionClassManager(application, networkInfoProvider);
		SpeedTestConnectionClassManager httpManager = new SpeedTestConnectionClassManager(application, networkInfoProvider);
		PreferenceConnectionClassManager testManager = new PreferenceConnectionClassManager(application, networkInfoProvider);
		// The cast holds because registerLocatorServices registered a
		// CompositeConnectionClassManager under this key.
		CompositeConnectionClassManager compositeConnectionClassManager = ((CompositeConnectionClassManager) application.getLocator().locate(
				ConnectionClassSource.class));
		compositeConnectionClassManager.setFacebookSource(facebookManager);
		compositeConnectionClassManager.setHardwareSource(hardwareManager);
		compositeConnectionClassManager.setHttpSource(httpManager);
		compositeConnectionClassManager.setTestSource(testManager);
		ConfigurationProvider2 configurationProvider = application.getLocator().locate(ConfigurationProvider2.class);
		configurationProvider.getConfigLoader().observe(MainThreadProvider.getInstance(), new ConfigurationCallback() {
			@Override
			public void onConfigurationUpdated(Configuration configuration) {
					applyConnectionMode(configuration, compositeConnectionClassManager);
			}
		});
		// Applied once directly as well as on each update, so sampling reflects the configuration
		// already held at this point.
		applyConnectionMode(configurationProvider.getConfiguration(), compositeConnectionClassManager);

	}

	private void applyConnectionMode(Configuration configuration, CompositeConnectionClassManager compositeConnectionClassManager) {
		// Example: light mode off with a sampling period of 30 gives true and starts sampling.
		// Light mode off with period 0 gives false and stops it.
		final boolean needLightMode = configuration.isLightModeEnabled() || configuration.getConnectionSamplingPeriodSeconds() > 0;
		if (needLightMode) {
			compositeConnectionClassManager.start();
		} else {
			compositeConnectionClassManager.stop();
		}
	}

	private void setUpSignalIndicator(MailApplication application) {
		SignalIndicatorManager indicatorManager = new SignalIndicatorManager(application);
		// COMPOSITE is used both to create the notifier and as the key it is registered under.
		final SignalIndicatorManager.SignalIndicatorNotifier notifierType = SignalIndicatorManager.SignalIndicatorNotifier.COMPOSITE;
		SignalNotifier signalNotifier = SignalNotifier.create(application, notifierType);
		indicatorManager.registerIndicator(notifierType, signalNotifier);
		Locator.from(application).register(SignalIndicatorManager.class, indicatorManager);
	}

	private void updateSignalIndicatorState(MailApplication context) {
		boolean isSignalIndicationEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_signal_indicator", false);
		SignalIndicatorManager signalIndicatorManager = Locator.from(context).locate(SignalIndicatorManager.class);
		// Indicators are enabled only when both the build check and the stored preference (default
		// false) are true; otherwise they are switched off.
		signalIndicatorManager.setIndicatorsEnabled(SignalIndicatorManager.isAlphaBuild() && isSignalIndicationEnabled);
	}

}
