package ru.pelraro.config.source;

import android.content.Context;

import ru.pelraro.config.LoadEtalonConfiguration;
import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.mailbox.cmd.Command;

/**
 * The configuration shipped with the app (the "etalon"), read from the assets; used until a
 * configuration has been downloaded.
 */
public class DefaultConfigSource implements ConfigSource {

    static final String ETALON_ASSET = "configuration.json";

    private final Context mContext;

    public DefaultConfigSource(Context context) {
        mContext = context.getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Command<?, ConfigHolder> createConfigCommand() {
        return new LoadEtalonConfiguration(mContext, ETALON_ASSET);
    }
}
