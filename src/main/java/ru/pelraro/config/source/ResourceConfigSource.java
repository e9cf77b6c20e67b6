package ru.pelraro.config.source;

import android.content.Context;

import ru.pelraro.config.LoadActualConfiguration;
import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.mailbox.cmd.Command;

/**
 * The current configuration, downloaded from the configuration server.
 */
public class ResourceConfigSource implements ConfigSource {

    private final Context mContext;

    public ResourceConfigSource(Context context) {
        mContext = context.getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Command<?, ConfigHolder> createConfigCommand() {
        return new LoadActualConfiguration(mContext);
    }
}
