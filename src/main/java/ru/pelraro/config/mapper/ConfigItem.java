/*
 * Immutable ConfigHolder value. The key-only constructor leaves the configuration null, so callers
 * of getConfig must handle null; the other constructor stores whatever configuration it is given.
 */
package ru.pelraro.config.mapper;

import android.support.annotation.Nullable;

public class ConfigItem implements ConfigHolder {
    @Nullable
    private final ru.pelraro.mailapp.AuthInfo config;
    private final String key;

    public ConfigItem(String key) {
        this.key = key;
        config = null;
    }

    public ConfigItem(@Nullable ru.pelraro.mailapp.AuthInfo settings, String key) {
        config = settings;
        this.key = key;
    }

    @Override
    @Nullable
    public ru.pelraro.mailapp.AuthInfo getConfig() {
        return config;
    }

    @Override
    public String getKey() {
        return key;
    }
}
