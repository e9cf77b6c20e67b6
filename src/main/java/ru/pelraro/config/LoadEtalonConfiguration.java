/*
 * Command that reads a JSON configuration from an app asset named by its parameter and parses it
 * into a ConfigItem. It runs on the FILE_IO executor, reads the asset text, and parses it only
 * when that text is non-empty. Read or parse failures are logged and give a null result instead of
 * an exception.
 */
package ru.pelraro.config;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.config.mapper.ConfigItem;
import ru.pelraro.mailapp.AppSettingsImpl;
import ru.pelraro.mailapp.DTOConfigurationJsonParser;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.AssetReader;

@LogConfig(logLevel = Level.D, logTag = "LoadEtalonConfiguration")
public class LoadEtalonConfiguration extends Command {

    private static final Log LOG = Log.getLog(LoadEtalonConfiguration.class);

    private final Context context;

    @Override
    @Nullable
    protected Object onExecute(CommandContext commandContext) {
        return executeRequest(commandContext);
    }

    public LoadEtalonConfiguration(Context context, String parameter) {
        // The parameter is the asset path, read back with a String cast in readAssetContent, so it
        // must be a String.
        super(parameter);
        this.context = context;
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    protected ConfigHolder executeRequest(CommandContext commandContext) {
        String configStr = readAssetContent();
        // A failed read (null) and an empty asset both yield null without attempting to parse.
        return TextUtils.isEmpty(configStr) ? null : parseConfiguration(configStr);
    }

    @Nullable
    private String readAssetContent() {
        String configuration = null;
        try {
            configuration = AssetReader.read(context, (String) getParams());
        } catch (IOException error) {
            LOG.e("Unable to read configuration from assets", error);
        }
        return configuration;
    }

    @Nullable
    private ConfigHolder parseConfiguration(String jsonStr) {
        ConfigHolder result = null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Field problems the parser reports through its listener become analytics events.
            // Malformed JSON or a RequiredFieldException is caught and yields null.
            AppSettingsImpl parsedConfig = new DTOConfigurationJsonParser(new ConfigParsingErrorReporter(context))
                    .parseConfiguration(json);
            // The ConfigItem keeps both the parsed settings and the original JSON text.
            result = new ConfigItem(parsedConfig, jsonStr);
        } catch (JSONException |DTOConfigurationJsonParser.RequiredFieldException error) {
            LOG.e("Unable to parse json configuration from assets", error);
        }
        return result;
    }
}
