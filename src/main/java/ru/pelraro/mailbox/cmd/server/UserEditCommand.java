/*
 * Posts the profile fields under "name.first", "name.last" and "metathreads_enabled". On success
 * it returns an empty CommandResult without reading the reply. A name change and a thread-setting
 * change are built as separate params, so they go as separate requests.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Changes the account's profile on the server: only the fields its params carry are sent.
 */
@UrlPath(segments = {"api", "v1", "user", "edit"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "UserEditCommand", logLevel = Level.D)
public class UserEditCommand extends PostServerRequest<UserEditCommand.Params, CommandResult> {

    public UserEditCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "name.first")
        private final String mFirstName;
        @Param(method = HttpMethod.POST, name = "name.last")
        private final String mLastName;
        @Param(method = HttpMethod.POST, name = "metathreads_enabled")
        private final Boolean mMetaThreadsEnabled;

        public Params(MailboxContext mailboxContext, String firstName, String lastName, Boolean metaThreadsEnabled) {
            super(mailboxContext);
            mFirstName = firstName;
            mLastName = lastName;
            mMetaThreadsEnabled = metaThreadsEnabled;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            // String.valueOf makes null fields compare without NullPointerException, with two
            // nulls counted as equal.
            return String.valueOf(mFirstName).equals(String.valueOf(that.mFirstName))
                    && String.valueOf(mLastName).equals(String.valueOf(that.mLastName))
                    && String.valueOf(mMetaThreadsEnabled).equals(String.valueOf(that.mMetaThreadsEnabled));
        }

        @Override
        public int hashCode() {
            // Only the first name is hashed. Equal params always have equal first names, so
            // hashing stays consistent: changeName("Ann", null) and changeName("Ann", "Lee") hash
            // alike but are not equal.
            return 31 * super.hashCode() + String.valueOf(mFirstName).hashCode();
        }
    }
}
