/*
 * Abstract access to the app Configuration and to a CommandFuture that loads it; from(context)
 * returns whatever implementation the Locator holds for this type.
 */
package ru.pelraro;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.utils.Locator;

public abstract class ConfigurationProvider2 {
    public static ConfigurationProvider2 from(Context context) {
        return Locator.from(context).locate(ConfigurationProvider2.class);
    }

    public abstract Configuration getConfiguration();

    public abstract CommandFuture<Configuration> getConfigLoader();
}
