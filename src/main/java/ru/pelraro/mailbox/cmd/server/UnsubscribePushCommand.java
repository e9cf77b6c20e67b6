/*
 * Builds one sub-request per account in the settings. Each has its own mailbox context made from
 * the profile and sends the same expired token as "push_token". With no profiles, the composite
 * holds no sub-requests.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.UnsubscribePushSettings;

/**
 * Unsubscribes the device's expired push token from the pushes of each account.
 */
public class UnsubscribePushCommand extends CompositeCommand {

    public UnsubscribePushCommand(Context context, UnsubscribePushSettings settings) {
        // Sub-requests are added in the order the settings return the profiles.
        for (MailboxProfile profile : settings.getProfiles()) {
            addCommand(new Request(context, new Request.Params(new BaseMailboxContext(profile), settings.getExpiredPushToken())));
        }
    }

    /**
     * Takes one account's pushes off a push token.
     */
    @UrlPath(segments = {"api", "v1", "push", "unsubscribe"})
    @ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
    @LogConfig(logTag = "UnsubscribePushCommand", logLevel = Level.D)
    static class Request extends PostServerRequest<Request.Params, Object> {

        Request(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected Object onPostExecuteRequest(Response response) {
            // The body is returned as raw, unparsed text.
            return response.getText();
        }

        static class Params extends BaseParams {

            @Param(method = HttpMethod.POST, name = "push_token")
            private final String mPushToken;

            Params(MailboxContext mailboxContext, String pushToken) {
                super(mailboxContext);
                mPushToken = pushToken;
            }
        }
    }
}
