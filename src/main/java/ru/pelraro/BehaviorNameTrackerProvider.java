/*
 * Supplies the shared MapEnricher and, once configuration exists, keeps its behaviorname parameter
 * in step with each configuration update.
 */
package ru.pelraro;

import ru.pelraro.config.ConfigurationCallback;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.util.MapEnricher;

public class BehaviorNameTrackerProvider extends ServiceSetup<MapEnricher> {

	protected BehaviorNameTrackerProvider() {
		super(MapEnricher.class);
	}

	@Override
	public void setUp(MailApplication application) {
		super.setUp(application);
	}

	@Override
	public MapEnricher create(MailApplication application) {
		return createMapEnricher(application);
	}

	public MapEnricher createMapEnricher(MailApplication app) {
		return new MapEnricher();
	}

	public static void bindBehaviorNameTracking(MailApplication application, ConfigurationProvider2 configurationProvider) {
		// The enricher is located rather than created, so the callback writes into the same
		// MapEnricher the analytics dispatcher locates when it is built.
		final MapEnricher enricher = application.getLocator().locate(MapEnricher.class);
		configurationProvider.getConfigLoader().observe(MainThreadProvider.getInstance(), new ConfigurationCallback() {
			@Override
			public void onConfigurationUpdated(Configuration configuration) {
				// Runs on every update, not just the first, and overwrites the previous value
				// under the same key.
				enricher.putParam("behaviorname", configuration.getBehaviorName());
			}
		});
	}

}
