/*
 * Turns a configuration command result into an update, cancellation or error callback; unregister
 * stops later updates.
 */
package ru.pelraro.config;

import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.content.Configuration;

public abstract class ConfigurationCallback implements CommandFuture.CommandCallback<Configuration> {

    private boolean mIsRegistered;

    public ConfigurationCallback() {
        this.mIsRegistered = true;
    }

    public abstract void onConfigurationUpdated(Configuration configuration);

    public final void onDone(Configuration configuration) {

        // Null is checked first, so a missing configuration reports LoadConfigurationException
        // even after unregister. A non-null one after unregister goes to onCancelled.
        if (configuration == null) {
            onError(new LoadConfigurationException());
        } else if (!this.mIsRegistered) {
            onCancelled();
        } else {
            onConfigurationUpdated(configuration);
        }
    }

    public void onCancelled() {
    }

    public void onError(Exception exception) {
    }

    public void unregister() {
        this.mIsRegistered = false;
    }

}
