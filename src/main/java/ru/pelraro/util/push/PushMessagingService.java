package ru.pelraro.util.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Where the pushes of the push service arrive: a new-mail push is shown in its account's
 * new-mail notification, unless the user turned notifications off.
 */
@LogConfig(logLevel = Level.D, logTag = "PushMessagingService")
public class PushMessagingService extends FirebaseMessagingService {

    private static final Log LOG = Log.getLog(PushMessagingService.class);

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NewMailPush push = PushMessagesTransport.readNewMail(message.getData());
        if (push == null) {
            LOG.d("push of no known kind: " + message.getData().keySet());
        } else if (!BaseSettingsActivity.isMuteAll(this)) {
            NotificationHandler.from(this).showNewMail(Collections.singletonList(push));
        }
    }
}
