/*
 * Downloads a remote configuration document and turns it into parsed settings kept together with
 * the raw body text. ConfigResponseProcessor routes each response by HTTP status: 200 goes to the
 * delegate's success callback, and any other status goes to its error callback.
 * onPostExecuteRequest hands the response to parseConfig, which reduces every parse failure to a
 * single PostExecuteException. The command runs on the "NETWORK" executor and adds nothing to the
 * connection's session setup.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.ConfigParsingErrorReporter;
import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.config.mapper.ConfigItem;
import ru.pelraro.mailapp.AppSettingsImpl;
import ru.pelraro.mailapp.DTOConfigurationJsonParser;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.log.Log;

@UrlPath(segments = {"mobile", "{slot}"})
public class ConfigContentCmd extends MailBaseCommand {

    private static final Log LOG = Log.getLog(ConfigContentCmd.class);

    public ConfigContentCmd(Context context, RbParams params) {
        // The host provider gets the application context, not the given one, so it holds nothing
        // that lives shorter than the app.
        super(context, params, new RbHostProvider(context.getApplicationContext(), "config_content"));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        // Runs on whichever single executor the command context has registered under "NETWORK".
        return commandContext.getSingleCommandExecutor("NETWORK");
    }

    @NonNull
    @Override
    protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        // Whatever this returns is the ConfigHolder from parseConfig, and every parse failure
        // reaches the caller as PostExecuteException.
        return parseConfig(response);
    }

    // The body must be a JSON object. Malformed JSON and a missing required field are both wrapped
    // in PostExecuteException, so callers handle one exception type. The result keeps the parsed
    // settings and the original text side by side.
    @NonNull
    protected ConfigHolder parseConfig(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        try {
            String text = response.getText();
            JSONObject jsonObject = new JSONObject(text);
            // A new error reporter is built for each parse, using the command's context, and
            // passed into the parser.
            ConfigParsingErrorReporter errorReporter = new ConfigParsingErrorReporter(getContext());
            DTOConfigurationJsonParser parser = new DTOConfigurationJsonParser(errorReporter);
            AppSettingsImpl config = parser.parseConfiguration(jsonObject);
            return new ConfigItem(config, text);
        } catch (JSONException | DTOConfigurationJsonParser.RequiredFieldException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    // Left empty, so the connection is used exactly as opened, with nothing added here.
    @Override
    protected void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException {
        // nothing to do
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(NetworkCommand.Response response, ProtocolAnnotation.ApiFactory settings, NetworkCommand.ResponseDelegate delegate) {
        return new ConfigResponseProcessor(response, delegate);
    }

    private static class ConfigResponseProcessor extends NetworkResponseProcessor {

        ConfigResponseProcessor(NetworkCommand.Response delegate, NetworkCommand<RbParams, ConfigHolder>.ResponseDelegate responseDelegate) {
            super(delegate, responseDelegate);
        }

        @Override
        public CommandStatus<?> process() {
            // The text is decoded before branching, so both delegate callbacks receive an already
            // decoded body.
            getResponse().decodeText();
            CommandStatus<?> status;
            // Only 200 counts as success; for example, 204 or 302 still goes to onError.
            switch (getResponse().getStatusCode()) {
                case 200:
                    status = getDelegate().onResponseOk(getResponse());
                    break;
                default:
                    status = getDelegate().onError(getResponse());
                    break;
            }
            return status;
        }
    }
}
