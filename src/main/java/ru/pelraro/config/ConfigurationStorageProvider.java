/*
 * Supplies configuration code with PeriodStorage, either persisted or kept in memory and chosen by
 * prefix and key, and with a HelperStorage.
 */
package ru.pelraro.config;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.plates.PeriodStorage;

public interface ConfigurationStorageProvider {

	@NonNull
	PeriodStorage getPersistentStorage(String prefix, String key);

	@NonNull
	PeriodStorage getInMemoryStorage(String prefix, String key);

	@NonNull
	HelperStorage getHelpersStorage();
}
