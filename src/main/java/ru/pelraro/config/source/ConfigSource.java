package ru.pelraro.config.source;

import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.mailbox.cmd.Command;

/**
 * A place the app's configuration is read from: the command it returns yields the parsed
 * configuration with its JSON text, or null when the source has none.
 */
public interface ConfigSource {

    Command<?, ConfigHolder> createConfigCommand();
}
