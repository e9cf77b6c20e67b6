/*
 * Follows an advertising link through tracking redirects until it reaches a store URL, which
 * becomes the OK result. followUrl either accepts a store URL at once or puts a tracking request
 * at the front of the queue. onExecuteCommand reads each request's status, follows a redirect to a
 * new location, and gives ERROR for anything else or when too many redirects have occurred.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.TrackAdvertisingUrlCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "OpenAdsLinkCmd")
public class OpenLinkCommand extends CompositeCommand {

    private final static Log log = Log.getLog(OpenLinkCommand.class);
    private final Context context;
    /**
     * Counts the URLs visited, including the first one, and limits how many redirects are
     * followed.
     */
    private int redirectCount;

    public OpenLinkCommand(Context context, String url) {
        this.context = context;
        followUrl(url);
    }

    private void followUrl(String url) {
        redirectCount++;
        // A store URL given directly becomes the result without any tracking request.
        if (isStoreUrl(url)) {
            setResult(new CommandStatus.OK<>(url));
        } else {
            // Placed at the front so this request runs before anything else already queued.
            addCommandAtFront(new TrackAdvertisingUrlCommand<>(context, new TrackAdvertisingUrlCommand.Params(null, url)));
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        CommandStatus status = (CommandStatus) result;
        // The first URL sets redirectCount to 1, so redirects are followed while it is 1 to 5; a
        // redirect that arrives when it is 6 gives ERROR.
        if (CommandStatusUtils.statusRedirect(result) && redirectCount <= 5) {
            if (!isStoreUrl((String) status.getData())) {
                followUrl((String) status.getData());
            } else {
                // A redirect to a store URL ends the chain with that URL as the OK data.
                setResult(new CommandStatus.OK<>(status.getData()));
            }
        } else {
            // Any status that is not a redirect ends with ERROR, because only a store URL counts
            // as success.
            setResult(new CommandStatus.ERROR<>());
        }
        return result;
    }

    private boolean isStoreUrl(String url) {
        return url != null &&
                (url.startsWith("market://") ||
                        url.startsWith("http://play.google.com/store/apps/details?") ||
                        url.startsWith("https://play.google.com/store/apps/details?"));
    }
}
