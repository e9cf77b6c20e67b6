/*
 * Parses a configuration JSON string, given at construction, into a ConfigHolder that keeps both
 * the parsed AppSettingsImpl and the original text. Malformed JSON or a missing required field is
 * logged and yields null instead of an exception. The Context is used only to build the
 * ConfigParsingErrorReporter passed to the parser.
 */
package ru.pelraro.config;

import android.content.Context;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.config.mapper.ConfigItem;
import ru.pelraro.mailapp.AppSettingsImpl;
import ru.pelraro.mailapp.DTOConfigurationJsonParser;
import ru.pelraro.mailbox.cmd.ParseStringCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ReadConfigurationFromDiskCommand", logLevel = Level.D)
public class ReadConfigurationFromDiskCommand extends ParseStringCommand {

	private final static Log LOG = Log.getLog(ReadConfigurationFromDiskCommand.class);
	private Context context;

	@Nullable
	@Override
	protected Object parse(String response) {
		// Delegates to parseConfiguration, so the result is either a ConfigHolder or null.
		return parseConfiguration(response);
	}

	public ReadConfigurationFromDiskCommand(Context context, String config) {
		super(config);
		this.context = context;
	}

	@Nullable
	protected ConfigHolder parseConfiguration(String data) {
		ConfigItem configurationHolder = null;
        try {
			JSONObject jsonObject = new JSONObject(data);
			AppSettingsImpl appSettings = new DTOConfigurationJsonParser(new ConfigParsingErrorReporter(context)).parseConfiguration(jsonObject);
			// The ConfigItem keeps the raw string next to the settings parsed from it.
			configurationHolder = new ConfigItem(appSettings, data);
		} catch (JSONException | DTOConfigurationJsonParser.RequiredFieldException e) {
			LOG.e("Unable to parse json configuration from disk", e);
		}
		return configurationHolder;
    }
}
