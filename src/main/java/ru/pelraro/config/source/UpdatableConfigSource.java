package ru.pelraro.config.source;

import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.mailbox.cmd.Command;

/**
 * A configuration source that also keeps a newer configuration: the save command stores the
 * holder's JSON text and yields whether it was stored.
 */
public interface UpdatableConfigSource extends ConfigSource {

    Command<?, Boolean> createSaveCommand(ConfigHolder config);
}
