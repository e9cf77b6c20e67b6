package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.URLConnection;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Tells the server, once per install, that the app was started on this device (the platform
 * params name the device; no account session goes with it). Once the server has heard of it,
 * "send_app_start_stat" is set so that it is not sent again.
 */
@UrlPath(segments = {"api", "v1", "app", "start"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "SendAppStartServerCmd", logLevel = Level.D)
public class SendAppStartServerCmd extends BaseServerCommand<MailboxContext, Object> {

    public SendAppStartServerCmd(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    @Override
    protected void onSetupSessionInUrl(Uri.Builder builder) {
    }

    @Override
    protected void setUpSession(URLConnection connection) {
    }

    @Override
    protected Object parseStatus(org.json.JSONObject response) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("send_app_start_stat", true).apply();
        return response.toString();
    }
}
