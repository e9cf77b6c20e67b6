/*
 * Sends a request to the folderlogin path under LEGACY_MPOP authorization with two fixed GET flags
 * and ignores what comes back. onPostExecuteRequest hands the response to parseResponse, which
 * returns an empty CommandResult whatever the body holds.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@UrlPath(pathSegments = {"cgi-bin", "folderlogin"})
@Authorization(type = "LEGACY_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "FolderLogoutCommand", logLevel = Level.D)
public class FoldersLogoutCommand extends MailBaseCommand<FoldersLogoutCommand.Params, CommandResult> {

    private static final Log LOG = Log.getLog(FoldersLogoutCommand.class);

    @Override
    protected CommandResult onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseResponse(response);
    }

    public FoldersLogoutCommand(Context context, Params params) {
        super(context, params);
    }

    // Protected so a subclass can read the body; here the response is never inspected, so any
    // reply that reaches this point counts as a result.
    protected CommandResult parseResponse(Response response) throws PostExecuteException {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        /**
         * Both flags are static constants equal to "1", so every Params instance carries identical
         * values.
         */
        @Param(method = HttpMethod.GET, name = "ajax")
        private static final String AJAX = String.valueOf(1);

        @Param(method = HttpMethod.GET, name = "logout_all_folders")
        private static final String LOGOUT_ALL = String.valueOf(1);

        public Params(MailboxContext context) {
            super(context);
        }

    }
}
