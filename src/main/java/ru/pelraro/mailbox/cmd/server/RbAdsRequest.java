package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.parser.AdvertisingResponse;

/**
 * Asks the ad server (the rb host, settings key "ads") for the advertising of the ad buyer in the
 * params. The answer becomes OK with an {@link AdsServerResponse}, BANNERS_NOT_FOUND (with the
 * parameters only) or ADS_POST_EXECUTE_ERROR, as {@link AdvertisingResponse.Handler} reads it.
 */
@UrlPath(segments = {"mobile", "ads"})
public class RbAdsRequest extends MailBaseCommand<RbParams, AdsServerResponse> {

    public RbAdsRequest(Context context, RbParams params) {
        super(context, params, new RbHostProvider(context.getApplicationContext(), "ads"));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("NETWORK");
    }

    @NonNull
    @Override
    protected AdsServerResponse onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
        CommandStatus<?> status = createHandler().handle(response.getText());
        if (!(status instanceof CommandStatus.OK)) {
            throw new NetworkCommand.PostExecuteException("no advertising in the answer: " + status);
        }
        return (AdsServerResponse) status.getData();
    }

    @Override
    protected void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException {
        // the ad server needs no session
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(NetworkCommand.Response response, ProtocolAnnotation.ApiFactory settings, NetworkCommand.ResponseDelegate delegate) {
        return new AdsResponseProcessor(response, delegate, createHandler());
    }

    private AdvertisingResponse.Handler createHandler() {
        return new AdvertisingResponse.Handler(new AnalyticsReporter(getContext()));
    }

    /**
     * A 200 answer is read by the advertising handler, so an answer without banners keeps its
     * parameters; any other code is an error.
     */
    private static class AdsResponseProcessor extends NetworkResponseProcessor {

        private final AdvertisingResponse.Handler handler;

        AdsResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate, AdvertisingResponse.Handler handler) {
            super(response, delegate);
            this.handler = handler;
        }

        @Override
        public CommandStatus<?> process() {
            getResponse().decodeText();
            if (getResponse().getStatusCode() == 200) {
                return handler.handle(getResponse().getText());
            }
            return getDelegate().onError(getResponse());
        }
    }
}
