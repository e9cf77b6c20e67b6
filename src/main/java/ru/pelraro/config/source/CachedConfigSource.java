package ru.pelraro.config.source;

import android.content.Context;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import ru.pelraro.config.ConfigParsingErrorReporter;
import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.config.mapper.ConfigItem;
import ru.pelraro.mailapp.DTOConfigurationJsonParser;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ReadFileCommand;
import ru.pelraro.mailbox.cmd.WriteFileCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The last downloaded configuration, kept as JSON text in the app's files directory (the file
 * the debug information archive collects).
 */
@LogConfig(logLevel = Level.D, logTag = "CachedConfigSource")
public class CachedConfigSource implements UpdatableConfigSource {

    private static final Log LOG = Log.getLog(CachedConfigSource.class);

    static final String FILE_NAME = "configuration_content";

    private final Context mContext;

    public CachedConfigSource(Context context) {
        mContext = context.getApplicationContext();
    }

    private String getPath() {
        return new File(mContext.getFilesDir(), FILE_NAME).getPath();
    }

    @Override
    public Command<?, ConfigHolder> createConfigCommand() {
        return new ReadConfigurationCommand(mContext, getPath());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Command<?, Boolean> createSaveCommand(ConfigHolder config) {
        return new SaveConfigurationCommand(getPath(), config);
    }

    /**
     * Reads the stored text; a missing file or text that does not parse yields null.
     */
    private static class ReadConfigurationCommand extends ReadFileCommand<ConfigHolder> {

        private final Context mContext;

        ReadConfigurationCommand(Context context, String path) {
            super(path);
            mContext = context;
        }

        @Nullable
        @Override
        protected ConfigHolder parseContent(String json) {
            try {
                return new ConfigItem(new DTOConfigurationJsonParser(new ConfigParsingErrorReporter(mContext))
                        .parseConfiguration(new JSONObject(json)), json);
            } catch (JSONException | DTOConfigurationJsonParser.RequiredFieldException e) {
                LOG.e("Unable to parse the stored configuration", e);
                return null;
            }
        }
    }

    private static class SaveConfigurationCommand extends WriteFileCommand<ConfigHolder> {

        SaveConfigurationCommand(String path, ConfigHolder config) {
            super(path, config);
        }

        @Nullable
        @Override
        protected String serialize(ConfigHolder value) {
            return value.getKey();
        }
    }
}
