package ru.pelraro;

import ru.pelraro.config.ConfigurationStorageProvider;
import ru.pelraro.mailbox.content.plates.StorageProviderImpl;

/**
 * Registers the storages the configuration keeps its plate and helper state in; the
 * configuration provider needs them, so this is one of the core steps.
 */
class StorageProviderSetup extends ServiceSetup<ConfigurationStorageProvider> {

    StorageProviderSetup() {
        super(ConfigurationStorageProvider.class);
    }

    @Override
    public ConfigurationStorageProvider create(MailApplication application) {
        return new StorageProviderImpl(application);
    }
}
