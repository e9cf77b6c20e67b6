/*
 * Marks mail threads as spam by posting them to the threads spam service, adding a verified flag
 * to the params that ThreadPostCommand sends.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ApiPath({"api", "v1", "m", "threads", "services", "spam"})
@ApiMode(value = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "SpamThread", logLevel = Level.D)
public class SpamThreadCommand extends ThreadPostCommand<SpamThreadCommand.Params> {

    private static final Log log = Log.getLog(SpamThreadCommand.class);

    public SpamThreadCommand(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends ThreadPostBaseParams {

        @Param(name = "verified", method = HttpMethod.POST)
        private final boolean mIsVerified;

        /**
         * Defaults verified to false.
         */
        public Params(MailboxContext mailboxContext, Collection<MailThreadRepresentation> items) {
            this(mailboxContext, false, items);
        }

        public Params(MailboxContext mailboxContext, boolean isVerified, Collection<MailThreadRepresentation> items) {
            super(mailboxContext, items);
            mIsVerified = isVerified;
        }

        @Override
        public boolean equals(Object o) {
            // Uses instanceof rather than a class check, then the base comparison, and compares
            // the verified flag last.
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return mIsVerified == params.mIsVerified;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false, combined
            // with the base hash by the usual multiply-by-31 step.
            result = 31 * result + (mIsVerified ? 1231 : 1237);
            return result;
        }
    }
}
