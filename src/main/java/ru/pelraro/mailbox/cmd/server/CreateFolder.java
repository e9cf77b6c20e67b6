/*
 * Creates a top-level folder by POSTing its name; the reply body is not read, so success is just
 * an empty CommandResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Creates a folder with the given name at the top level.
 */
@UrlPath(segments = {"api", "v1", "folders", "add"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "CreateFolder", logLevel = Level.D)
public class CreateFolder extends PostServerRequest<CreateFolder.Params, CommandResult> {

    public CreateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "name")
        private final String mName;

        public Params(MailboxContext mailboxContext, String name) {
            super(mailboxContext);
            mName = name;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the base params are equal and the names match; because of the &&, the
            // cast runs only after super.equals has returned true.
            return super.equals(o) && mName.equals(((Params) o).mName);
        }

        @Override
        public int hashCode() {
            // Combines the base hash and the name's hash in the usual 31-times way, in step with
            // equals: a base hash of 7 and a name hash of 3 give 31*7+3 = 220.
            return 31 * super.hashCode() + mName.hashCode();
        }
    }
}
