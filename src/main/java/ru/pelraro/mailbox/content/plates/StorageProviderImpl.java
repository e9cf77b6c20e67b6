/*
 * Supplies configuration storages bound to one context: a preference-backed period storage, an
 * in-memory one and a helper storage, each created fresh on every call. The static from() builds
 * nothing itself and returns whatever ConfigurationStorageProvider the Locator for that context
 * holds.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.config.HelperStorage;
import ru.pelraro.config.HelperStorageImpl;
import ru.pelraro.config.ConfigurationStorageProvider;
import ru.pelraro.utils.Locator;

public class StorageProviderImpl implements ConfigurationStorageProvider {

    /**
     * Passed to the preference and helper storages; the in-memory storage is built without it.
     */
    private final Context mAppContext;

    public StorageProviderImpl(Context appContext) {
        mAppContext = appContext;
    }

    @NonNull
    @Override
    public PeriodStorage getPersistentStorage(String sectionName, String registryId) {
        return new PeriodStorage.PreferenceStorage(sectionName, registryId, mAppContext);
    }

    @NonNull
    @Override
    public PeriodStorage getInMemoryStorage(String sectionName, String registryId) {
        return new PeriodStorage.InMemoryStorage(sectionName, registryId);
    }

    @NonNull
    @Override
    public HelperStorage getHelpersStorage() {
        return new HelperStorageImpl(mAppContext);
    }

    public static ConfigurationStorageProvider from(Context context) {
        return Locator.from(context).locate(ConfigurationStorageProvider.class);
    }
}
