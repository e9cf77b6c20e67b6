/*
 * Contract pairing an AuthInfo configuration with a string key.
 */
package ru.pelraro.config.mapper;

public interface ConfigHolder {
    ru.pelraro.mailapp.AuthInfo getConfig();

    String getKey();
}
