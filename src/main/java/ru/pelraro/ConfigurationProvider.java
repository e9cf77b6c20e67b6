/*
 * Creates the configuration repository from default, cached and resource sources and registers it
 * under both ConfigurationProvider2 and ConfigurationRepository. Creating it also attaches the
 * configuration listeners. One listener refreshes account-related state on every update. The
 * radar-stats and behavior-name bindings look up the analytics dispatcher and the MapEnricher, so
 * those services must already be registered.
 */
package ru.pelraro;

import android.text.TextUtils;

import ru.pelraro.config.ConfigurationCallback;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.config.source.CachedConfigSource;
import ru.pelraro.config.source.DefaultConfigSource;
import ru.pelraro.config.source.ResourceConfigSource;
import ru.pelraro.mailbox.cmd.DatabaseStateCheckCommand;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.UpdatePushPollingCmd;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.imap.ImapProviderSelectCommand;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ctrl.AppWidgetHelper;

public class ConfigurationProvider extends ServiceSetup<ConfigurationProvider2>{

	protected ConfigurationProvider() {
		super(ConfigurationProvider2.class);
	}

	@Override
	public void setUp(MailApplication application) {
		super.setUp(application);
		// Registers the provider under ConfigurationRepository as well; the cast relies on
		// createConfigProvider building a ConfigurationRepository.
		application.getLocator().register(ConfigurationRepository.class, (ConfigurationRepository) ConfigurationProvider2.from(application));
	}

	@Override
	public ConfigurationProvider2 create(MailApplication application) {
		return createConfigProvider(application);
	}

	public ConfigurationProvider2 createConfigProvider(MailApplication app) {
		ConfigurationProvider2 configProvider = new ConfigurationRepository(app, new DefaultConfigSource(app), new CachedConfigSource(app),
				new ResourceConfigSource(app));
		configProvider.getConfigLoader().observe(MainThreadProvider.getInstance(), new AccountsUpdateListener(app));
		// Both bindings locate services from the locator, so the steps that register the analytics
		// listener and the MapEnricher must have run first.
		AnalyticsProvider.bindRadarStats(app, configProvider);
		BehaviorNameTrackerProvider.bindBehaviorNameTracking(app, configProvider);
		return configProvider;
	}

	private static class AccountsUpdateListener extends ConfigurationCallback {

		private final MailApplication application;

		public AccountsUpdateListener(MailApplication application) {
			this.application = application;
		}

		@Override
		public void onConfigurationUpdated(Configuration configuration) {
			// On every update this refreshes the widget unread counter and queues push-polling and
			// database checks through the arbiter. It queues IMAP provider selection only when the
			// configuration carries providers info.
			CommonDataManager dataManager = application.getDataManager();
			int count = dataManager.getAccountsUnreadCount();
			AppWidgetHelper.setWidgetCounter(application, count);
			RequestArbiter arbiter = RequestArbiter.from(application);
			new UpdatePushPollingCmd(application, configuration).execute(arbiter);
			new DatabaseStateCheckCommand(application).execute(arbiter);
			// TextUtils.isEmpty treats null and empty alike, so a missing providers entry skips
			// the IMAP command.
			if (!TextUtils.isEmpty(configuration.getProvidersInfo())) {
				new ImapProviderSelectCommand(application, dataManager.getAccounts()).execute(arbiter);
			}
		}
	}

}
