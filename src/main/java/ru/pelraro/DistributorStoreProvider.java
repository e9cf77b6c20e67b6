/*
 * Creates the DistributorStore and reruns its property fetch each time configuration is updated,
 * using the ConfigurationProvider2 found in the locator.
 */
package ru.pelraro;

import ru.pelraro.config.ConfigurationCallback;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DistributorStore;
import ru.pelraro.utils.Locator;

public class DistributorStoreProvider  extends ServiceSetup<DistributorStore> {

	protected DistributorStoreProvider() {
		super(DistributorStore.class);
	}

	@Override
	public void setUp(MailApplication application) {
		super.setUp(application);
	}

	@Override
	public DistributorStore create(MailApplication application) {
		return createDistributorStore(application);
	}

	public DistributorStore createDistributorStore(MailApplication application) {
		// Requires the configuration step to have registered ConfigurationProvider2 first;
		// InitializerRegistry adds that step immediately before this one.
		ConfigurationProvider2 configurationProvider = Locator.from(application).locate(ConfigurationProvider2.class);
		final DistributorStore distributorStore = new DistributorStore(application);
		DistributorStoreListener listener = new DistributorStoreListener(distributorStore);
		configurationProvider.getConfigLoader().observe(MainThreadProvider.getInstance(), listener);
		return distributorStore;
	}

	private static class DistributorStoreListener extends ConfigurationCallback {

		private final DistributorStore distributorStore;

		public DistributorStoreListener(DistributorStore distributorStore) {
			this.distributorStore = distributorStore;
		}

		@Override
		public void onConfigurationUpdated(Configuration configuration) {
			// Called on every update and not unregistered in this code, so the fetch repeats for
			// each configuration delivered.
			distributorStore.performGetProp();
		}
	}

}
