package ru.pelraro.util.push;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.SyncMessagesOnPushCommand;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.utils.Locator;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Where the pushes of the push service arrive: a ping push (with the URL to answer at) is
 * answered by a pong job; a push with a link (a promo) is shown, and opens the link when tapped;
 * a new-mail push is stored and shown in its
 * account's new-mail notification, unless the user turned notifications off; then the stored
 * pushes are matched with the folders ({@link UpdatePushesCommand}), and the folders not known yet
 * are synced in the background, after which the notification names the letter as the server has
 * it.
 */
@LogConfig(logLevel = Level.D, logTag = "PushMessagingService")
public class PushMessagingService extends FirebaseMessagingService {

    private static final Log LOG = Log.getLog(PushMessagingService.class);
    private static final String TYPE_PING = "ping";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NewMailPush push = PushMessagesTransport.readNewMail(message.getData());
        if (TYPE_PING.equals(message.getData().get("type")) && !TextUtils.isEmpty(message.getData().get("callback_url"))) {
            // the push service checks that the device gets its pushes: the pong goes out once
            // the network is there
            Locator.from(getApplicationContext()).locate(JobScheduler2.class)
                    .schedule(new JobParams.Builder(new SendPongJob(message.getData().get("callback_url")))
                            .requireNetwork()
                            .build());
        } else if (push == null && !TextUtils.isEmpty(message.getData().get("url"))) {
            NotificationHandler.from(this).showPushUrl(message.getData());
        } else if (push == null) {
            LOG.d("push of no known kind: " + message.getData().keySet());
        } else if (!BaseSettingsActivity.isMuteAll(this)) {
            List<NewMailPush> pushes = Collections.singletonList(push);
            NotificationHandler.from(this).showNewMail(pushes);
            storeAndUpdate(getApplicationContext(), push.getProfileId(), pushes);
        }
    }

    /**
     * The push service issued this device a new token: the mail server is sent every account's
     * push settings with it.
     */
    @Override
    public void onNewToken(String token) {
        if (((MailApplication) getApplication()).getPushTransport().onNewToken(token)) {
            SettingsUtil.sendSettingsAllAccounts(getApplicationContext());
        }
    }

    private static void storeAndUpdate(final Context context, final String profile, final List<NewMailPush> pushes) {
        new InsertPushCommand(context, pushes).execute(RequestArbiter.from(context))
                .observe(MainThreadProvider.getMainThread(), new CommandCompleteCallback<AsyncDbHandler.CommonResponse<NewMailPush, String>>() {
                    @Override
                    public void onComplete() {
                        final UpdatePushesCommand update = new UpdatePushesCommand(context, profile, pushes);
                        update.execute(RequestArbiter.from(context))
                                .observe(MainThreadProvider.getMainThread(), new CommandCompleteCallback<Object>() {
                                    @Override
                                    public void onComplete() {
                                        if (update.getPushes() != null && !update.getPushes().isEmpty()) {
                                            syncKnownFolders(context, profile);
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * The pushes of folders already stored: the account's mail is synced as on a push, and the
     * notification then names the letters as the server has them.
     */
    private static void syncKnownFolders(final Context context, String profile) {
        MailboxContext pushContext = new BaseMailboxContext(CommonDataManager.from(context).extractProfile(profile));
        SyncMessagesOnPushCommand sync = SyncCommandBuilder.fromContext(context)
                .withInitiator(RequestInitiator.BACKGROUND)
                .createContextCommand(pushContext);
        BaseMailboxCommand.createRequest(context, pushContext, sync).execute(RequestArbiter.from(context))
                .observe(MainThreadProvider.getMainThread(), new CommandCompleteCallback<Object>() {
                    @Override
                    public void onComplete() {
                        NotificationHandler.from(context).refreshNotification();
                    }
                });
    }
}
