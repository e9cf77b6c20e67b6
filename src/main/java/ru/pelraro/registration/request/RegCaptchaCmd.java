/*
 * Sends a request with no parameters to the signup confirm path on the registration host and
 * reports success without reading the reply.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.auth.request.BaseCommand;
import ru.pelraro.library.resources.StringResources;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.cmd.server.ServerPaths;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ServerPaths(value = {"api", "v1", "user", "signup", "confirm"})
@LogConfig(logLevel = Level.V, logTag = "RegCapchaCmd")
public class RegCaptchaCmd extends BaseCommand<Void, CommandResult> {

    private static final Log LOG = Log.getLog(RegCaptchaCmd.class);

    public RegCaptchaCmd(Context context) {
        super(context, null, new PreferenceHostProvider(context, "registration", StringResources.reg_host_pref_key, StringResources.reg_default_host));
    }

    @NonNull
    @Override
    protected CommandResult onPostExecuteRequest(Response response) throws PostExecuteException {
        // Any response that reaches this method yields an empty CommandResult; the response text
        // is ignored.
        return new CommandResult();
    }

}
