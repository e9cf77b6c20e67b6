/*
 * Reports the given message ids as spam through a legacy request to cgi-bin/spamabuse. GET flags
 * set AJAX mode and no redirect, and the POST form fields are fixed. The reply body is not
 * inspected: onPostExecuteRequest returns an empty CommandResult from buildResult whenever the
 * base request reaches post-processing.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ApiPath({"cgi-bin", "spamabuse"})
@ApiMode(value = "LEGACY_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "SpamAbuse", logLevel = Level.I)
public class SpamAbuse extends BaseMoveMessageRequest<SpamAbuse.Params, CommandResult> {

    public SpamAbuse(Context context, Params params) {
        super(context, params);
    }

    // Ignores resp and always builds an empty result; a subclass can override it to read the
    // response.
    protected CommandResult buildResult(Response resp) throws PostExecuteException {
        return new CommandResult();
    }

    @Override
    protected Object onPostExecuteRequest(Response resp) throws PostExecuteException {
        return buildResult(resp);
    }

    public static class Params extends BaseMoveMessageRequest.Params {

        /**
         * These constants are the same for every instance, so they play no part in equals or
         * hashCode.
         */
        @Param(method = HttpMethod.POST, name ="spamabuse")
        private static final String SPAMABUSE = "1";

        @Param(method = HttpMethod.GET, name = "ajax_call")
        private static final String AJAX_CALL = String.valueOf(1);

        @Param(method = HttpMethod.GET, name = "ajaxmode")
        private static final String AJAX_MODE = String.valueOf(1);

        @Param(method = HttpMethod.GET, name = "noredir")
        private static final String NO_REDIR = String.valueOf(1);

        /**
         * This is an instance field, unlike its neighbours, but it holds the same fixed folder
         * value on every instance.
         */
        @Param(method = HttpMethod.POST)
        private final String folder = String.valueOf(500_002L);

        @Param(method = HttpMethod.POST, name = "confirm")
        private static final String CONFIRM = "on";

        @Param(method = HttpMethod.POST, name = "spam")
        private static final String SPAM = "1";

        @Param(method = HttpMethod.POST, name ="delorig")
        private static final String DELORIG = "N";

        @Param(method = HttpMethod.POST, name ="toblacklist")
        private static final String TOBLACKLIST = "";

        public Params(MailboxContext context, String... ids) {
            super(context, ids);
        }

        /**
         * Requires exactly the same class, so a subclass instance never equals a SpamAbuse.Params.
         * The rest of the check is the base comparison, which hashCode matches by delegating as
         * well.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
