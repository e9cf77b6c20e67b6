package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Opens an ad's link without following its redirect, so that the caller can follow each hop
 * itself: a redirect gives REDIRECT with the address it points to, any other answer OK with the
 * link, a failure ERROR. No session goes with it.
 */
@ProtocolAnnotation(protocol = "LEGACY", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "TrackAdvertisingUrlCommand", logLevel = Level.D)
public class TrackAdvertisingUrlCommand<T> extends CommandStatusUtils<TrackAdvertisingUrlCommand.Params, String> {

    public TrackAdvertisingUrlCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) {
        return Uri.parse(getParams().mUrl);
    }

    @Override
    protected boolean needPlatformParams() {
        return false;
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws IOException, BadSessionException {
        super.onPrepareConnection(connection);
        connection.setInstanceFollowRedirects(false);
    }

    @Override
    protected void setUpSession(URLConnection connection) {
    }

    @Override
    protected CommandStatus<?> processResponse(Response response) {
        int code = response.getStatusCode();
        if (isRedirect(code) && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
            String location = getConnection().getHeaderField("Location");
            // a relative location is resolved against the link
            return new CommandStatus.REDIRECT<>(location == null ? null : URI.create(getParams().mUrl).resolve(location).toString());
        }
        return code == HttpURLConnection.HTTP_OK ? new CommandStatus.OK<>(getParams().mUrl) : getErrorResponse(code);
    }

    @Override
    protected String onPostExecuteRequest(Response response) {
        return getParams().mUrl;
    }

    public static class Params {

        private final MailboxContext mMailboxContext;
        private final String mUrl;

        public Params(MailboxContext mailboxContext, String url) {
            mMailboxContext = mailboxContext;
            mUrl = url;
        }

        public MailboxContext getMailboxContext() {
            return mMailboxContext;
        }
    }
}
