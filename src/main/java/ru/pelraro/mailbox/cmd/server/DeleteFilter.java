/*
 * Deletes one or more mail filters by id in a single POST; the reply body is ignored.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Deletes mail filters.
 */
@UrlPath(segments = {"api", "v1", "filters", "remove"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "DeleteFilter", logLevel = Level.D)
public class DeleteFilter extends PostServerRequest<DeleteFilter.Params, CommandResult> {

    public DeleteFilter(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "id", type = Param.Type.COLLECTION)
        private final String[] mFilterIds;

        /**
         * The ids come in as varargs, so a call with none gives an empty array.
         */
        public Params(MailboxContext mailboxContext, String... filterIds) {
            super(mailboxContext);
            mFilterIds = filterIds;
        }

        @Override
        public boolean equals(Object o) {
            // Compares the id arrays element by element, so params with the same ids in the same
            // order are equal, while the same ids in a different order are not.
            return super.equals(o) && Arrays.equals(mFilterIds, ((Params) o).mFilterIds);
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode hashes by contents, which keeps hashCode in step with equals.
            return 31 * super.hashCode() + Arrays.hashCode(mFilterIds);
        }
    }
}
