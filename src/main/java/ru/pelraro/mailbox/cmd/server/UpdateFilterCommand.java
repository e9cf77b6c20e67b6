package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Changes an existing mail filter (by its id) to the given parameters; its result, like the one
 * of {@link AddFilterCommand}, is the filter's id.
 */
@UrlPath(segments = {"api", "v1", "filters", "edit"})
@LogConfig(logTag = "UpdateFilterCommand", logLevel = Level.D)
public class UpdateFilterCommand extends AddFilterCommand {

    public UpdateFilterCommand(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends AddFilterCommand.Params {

        @Param(method = HttpMethod.POST, name = "id")
        private final String mFilterId;

        public Params(MailboxContext mailboxContext, FilterParameters filterParameters, String filterId) {
            super(mailboxContext, filterParameters);
            mFilterId = filterId;
        }
    }
}
