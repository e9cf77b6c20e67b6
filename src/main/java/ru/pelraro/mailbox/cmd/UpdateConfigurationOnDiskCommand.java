/*
 * Saves a configuration holder to a named file through SaveOnDiskCommand. The constructor takes
 * data before the file name and passes them to the parent in the reverse order.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;

import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdateConfigurationOnDiskCommand")
public class UpdateConfigurationOnDiskCommand extends SaveOnDiskCommand<ConfigHolder> {

    public UpdateConfigurationOnDiskCommand(ConfigHolder data, String fileName) {
        super(fileName, data);
    }

    @Nullable
    @Override
    protected String serialize(ConfigHolder config) {
        return config.getKey();
    }
}
