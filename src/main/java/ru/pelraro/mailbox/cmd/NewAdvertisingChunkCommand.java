/*
 * Produces one chunk of advertising content for a location. It reuses stored content while its
 * parameters are fresh and otherwise requests new content from the ad server and saves it.
 * Commands are chained through onExecuteCommand. The AppsFlyer parameters step queues the stored
 * ads-parameters lookup, which queues either a select of stored content or an ad server request. A
 * server response queues clearing of message-area banners, one update per received content and an
 * update of the ads parameters. That last step sets an OK AdsServerResponse when a saved content
 * matched the requested type and location, and an ERROR otherwise.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AdsLocationParams;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.ClearAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.ClearBannersContentCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.cmd.database.UpdateAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.cmd.server.AdsServerResponse;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RbAdsRequest;
import ru.pelraro.mailbox.cmd.server.RbParams;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetNewAdvertisingChunkCmd")
public class NewAdvertisingChunkCommand extends CompositeCommand {

    private static final Log LOG = Log.getLog(NewAdvertisingChunkCommand.class);
    private static final long SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    private final Context context;
    private final AdvertisingContentInfo contentInfo;
    /**
     * The last saved content whose type and location match contentInfo. It is set by
     * onMergeCompleted and read when the parameters are saved, and stays null if nothing matched.
     */
    private AdvertisingContent advertisingContent;

    public NewAdvertisingChunkCommand(Context context) {
        this(context, new BannersAdvertisingContentInfo(Advertising.Location.FOLDER));
    }

    public NewAdvertisingChunkCommand(Context context, AdvertisingContentInfo advertisingContentInfo) {
        this.context = context;
        this.contentInfo = advertisingContentInfo;
        addCommand(new GetAppsFlyerParamsCommand(context));
    }

    private boolean isExpired(long ttl, long lastRefresh) {
        // ttl is in seconds and lastRefresh is compared as epoch milliseconds. With ttl 3600 and
        // lastRefresh T, expiry falls at T + 3,600,000 ms, and the parameters count as expired
        // only once that moment has passed.
        long expirationTime = ttl * SECOND_MILLIS + lastRefresh;
        return expirationTime < System.currentTimeMillis();
    }

    private boolean isParametersExpired(AdvertisingParameters parameters) {
        return isExpired(parameters.getTtl(), parameters.getLastRefresh());
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext executor) {
        T result = super.onExecuteCommand(cmd, executor);

        LOG.i("Params location: " + contentInfo.getLocation());
        LOG.i("Params type: " + contentInfo.getType());

        // A cancelled sub-command sets CANCELLED, but the dispatch below still runs on its result.
        if (cmd.isCancelled()) {
            LOG.i("Command is cancelled!");
            setResult(new CommandStatus.CANCELLED<T>());
        }

        // A null AppsFlyer result queues nothing further, so the chain stops there.
        if (cmd instanceof GetAppsFlyerParamsCommand && result != null) {
            LOG.i("cmd is GetAppsFlyerParamsCommand");
            addCommand(new GetAdsParametersCommand(context));
        } else if (cmd instanceof GetAdsParametersCommand) {
            LOG.i("cmd is GetAdsParametersCommand");
            onParamsSelected(result);
        } else if (cmd instanceof SelectAdsContentCommand) {
            LOG.i("cmd is SelectAdsContentCommand");
            onContentSelected(result);
        } else if (cmd instanceof RbAdsRequest && result != null) {
            LOG.i("cmd is RbAdsRequest and result != null");
            onRbAdsResponse(result);
        } else if (cmd instanceof UpdatePubNativeResultCommand && DatabaseCommand.statusOK(result)) {
            LOG.i("cmd is UpdatePubNativeResultCommand and DatabaseCommandBase.statusOK");
            onMergeCompleted((AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer>) result);
        } else if (cmd instanceof UpdateAdsParametersCommand) {
            LOG.i("cmd is UpdateAdsParametersCommand");
            // Reads the result held by the command itself, not the value returned above.
            onUpdateAdsParametersCompleted((UpdateAdsParametersCommand)cmd);
        } else if (cmd instanceof ClearAdsContentCommand) {
            onClearAdsContentCompleted((ClearAdsContentCommand) cmd);
        }

        return result;
    }

    private void onClearAdsContentCompleted(ClearAdsContentCommand command) {
        LOG.d("ClearAdsContentCommand database cmd completed Cmd = " + command);
    }

    private void onMergeCompleted(AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer> response) {
        if (DatabaseCommand.statusOK(response)) {
            LOG.d("onMergeComplete database status ok");
            AdvertisingContent resultBannersContent = response.getItem();
            // Content of another type or location is ignored; if several match, the last one saved
            // is kept.
            if (resultBannersContent != null && matchesContentInfo(resultBannersContent)) {
                LOG.d("onMergeComplete set result ok");
                advertisingContent = resultBannersContent;
            }
        }
    }

    private void onUpdateAdsParametersCompleted(UpdateAdsParametersCommand command) {
        // The parameters save must succeed and matching content must have been saved. Otherwise
        // the whole chunk is reported as an ERROR wrapping the save response.
        if (DatabaseCommand.statusOK(command.getResult()) && advertisingContent != null) {
            LOG.i("onUpdateAdsParametersCompleted success");
            setResult(new CommandStatus.OK<>(
                    new AdsServerResponse(Collections.singletonList(advertisingContent), command.getResult().getItem())
            ));
        } else {
            LOG.i("onUpdateAdsParametersCompleted failed");
            setResult(new CommandStatus.ERROR<>(
                    command.getResult()
            ));
        }
    }

    private boolean matchesContentInfo(AdvertisingContent<?> advertisingContent) {
        return advertisingContent.getType() == contentInfo.getType() && advertisingContent.getLocation() == contentInfo.getLocation();
    }

    private <T> void onRbAdsResponse(T s) {
        // OK and BANNERS_NOT_FOUND both carry an AdsServerResponse and take the same save path. A
        // response with no contents therefore still clears message banners and updates the
        // parameters.
        if (CommandStatusUtils.statusOK(s)) {
            LOG.i("RbAdsRequest success executed. Add SelectAdsContentCommand");
            CommandStatus.OK<AdsServerResponse> data = (CommandStatus.OK<AdsServerResponse>) s;
            addBannerCommands(data.getData());
        } else if (s instanceof MailCommandStatus.BANNERS_NOT_FOUND) {
            MailCommandStatus.BANNERS_NOT_FOUND result = (MailCommandStatus.BANNERS_NOT_FOUND) s;
            addBannerCommands((AdsServerResponse) result.getData());
        } else if (s instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR) {
            // A post-execute error also queues clearing of stored ad content, and the error
            // becomes this command's result.
            addCommand(new ClearAdsContentCommand(context));
            setResult(s);
        } else {
            LOG.i("Server command is not ok");
            setResult(s);
        }
    }

    private <T> void onParamsSelected(T result) {
        if (DatabaseCommand.statusOK(result)) {
            AsyncDbHandler.CommonResponse<AdvertisingParameters, ?> response = (AsyncDbHandler.CommonResponse<AdvertisingParameters, ?>) result;
            AdvertisingParameters parameters = response.getItem();

            // Missing or expired parameters go to the server. Fresh ones lead to a select of
            // stored content chosen by the visitor. A non-OK lookup queues nothing.
            if (parameters == null || isParametersExpired(parameters)) {
                requestBuyerParams();
            } else {
                addCommand(contentInfo.acceptVisitor(new AdvertisingSelectVisitor(context)));
            }
        }
    }

    private <T> void onContentSelected(T s) {
        if (DatabaseCommand.statusOK(s)) {
            LOG.i("onSelectComplete database ok");
            AdvertisingContent content = ((AsyncDbHandler.CommonResponse<AdvertisingContent, ?>) s).getItem();
            // Finding stored content means no server request is needed, so the chunk ends as
            // NOT_EXECUTED. An OK status with no item sets nothing.
            if (content != null) {
                LOG.i("onSelectComplete setResult not executed");
                setResult(new CommandStatus.NOT_EXECUTED<T>());
            }
        } else {
            // A failed read clears stored ad content and asks the server again.
            LOG.i("onSelectComplete database is not ok");
            addCommand(new ClearAdsContentCommand(context));
            requestBuyerParams();
        }
    }

    private void requestBuyerParams() {
        // Builds default request parameters from a buyer uid and queues the server request. This
        // path serves both stale parameters and failed reads.
        RbParams.Default buyerParams = RbParams.Default.fromBuyerUid(context, com.facebook.ads.f.a(context));
        addCommand(new RbAdsRequest(context, buyerParams));
    }

    private void addBannerCommands(AdsServerResponse result) {
        final Collection<AdvertisingContent> contents = result.getContents();
        // Banners for the message body, below-message and message locations are cleared first. The
        // parameters update is queued after all content updates, so the final result is set once
        // they have been dispatched.
        addCommand(new ClearBannersContentCommand(context, new ClearBannersContentCommand.Params(
                Advertising.Location.MSG_BODY,
                Advertising.Location.MESSAGEBELOW,
                Advertising.Location.MESSAGE
        )));

        for (AdvertisingContent content : contents) {
            addCommand(createUpdateCommand(content));
        }

        addCommand(new UpdateAdsParametersCommand(context, result.getParameters()));
    }

    /**
     * Only Interstitial and BannersContent are supported; any other content type throws
     * IllegalArgumentException while commands are being queued.
     */
    private UpdatePubNativeResultCommand<?> createUpdateCommand(AdvertisingContent<?> content) {
        if (content instanceof Interstitial) {
            return new UpdateInterstitials(context, (Interstitial)content);
        } else if (content instanceof BannersContent) {
            return new UpdateBanners(context, (BannersContent)content);
        }
        throw new IllegalArgumentException("unknown type of advertising content " + content);
    }

    @Override
    protected void setResult(Object result) {
        // Null results are dropped, so a sub-step that yields nothing never erases an earlier
        // result.
        if (result != null) {
            super.setResult(result);
        }
    }


    /**
     * Maps the kind of content info to a database select command. Both the interstitial and
     * banners selects are keyed by location through AdsLocationParams.
     */
    public static class AdvertisingSelectVisitor implements AdvertisingContentInfo.Visitor {

        private final Context context;

        public AdvertisingSelectVisitor(Context context) {
            this.context = context;
        }

        @Override
        public Object visitInterstitial(Advertising.Location location) {
            return createInterstitialSelect(location);
        }

        @Override
        public Object visitBanners(Advertising.Location location,
                                   Collection excludeIds,
                                   Collection excludeCategories,
                                   String replicaId) {
            return createBannersSelect(location, excludeIds, excludeCategories, replicaId);
        }

        public Command<?, ?> createInterstitialSelect(Advertising.Location location) {
            return new SelectInterstitial(context, new AdsLocationParams(location));
        }

        public Command<?, ?> createBannersSelect(Advertising.Location location,
                                                 Collection<String> excludeIds,
                                                 Collection<MailItemTransactionCategory> excludeCategories,
                                                 String replicaId) {

            return new SelectBannersContent(context, new AdsLocationParams(location));
        }
    }
}
