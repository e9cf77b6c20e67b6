package ru.pelraro.config;

/**
 * A configuration load that delivered no configuration.
 */
public class LoadConfigurationException extends Exception {

    public LoadConfigurationException() {
        super("No configuration loaded");
    }
}
