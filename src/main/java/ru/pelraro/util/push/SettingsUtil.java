/*
 * Static entry points that start push-settings commands against the server. Registering an account
 * and sending settings for all accounts both run the same RequestSyncPushFiltersCmd. That command
 * takes no profile, so either call requests a sync for every account. Unregistering wraps the
 * given profile in a mailbox context and runs RemovePushSettingsCmd with this device's info. Every
 * command goes through the RequestArbiter obtained from the supplied context.
 */
package ru.pelraro.util.push;

import android.content.Context;

import ru.pelraro.deviceinfo.DeviceInfoProvider;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.RemovePushSettingsCmd;
import ru.pelraro.mailbox.cmd.server.RequestSyncPushFiltersCmd;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SettingsUtil")
public class SettingsUtil {
    private static final Log LOG = Log.getLog(SettingsUtil.class);
    static final String EXTRA_MAIL_PROFILE = "mailProfile";

    public static void registerAccount(Context applicationContext) {
        LOG.v("SendSettingsRegisterAccount()");
        requestSyncForAllAccounts(applicationContext);
    }

    public static void unregisterAccount(Context context, MailboxProfile profile) {
        LOG.v("SendSettingsUnRegisterAccount()");

        MailboxContext mailboxContext = new BaseMailboxContext(profile);
        RemovePushSettingsCmd.Params builder = new RemovePushSettingsCmd.Params(mailboxContext, new DeviceInfoProvider().getDeviceInfo(context));
        // The command receives the application context, while the arbiter is looked up from the
        // context the caller passed in.
        new RemovePushSettingsCmd(context.getApplicationContext(), builder).execute(RequestArbiter.from(context));
    }

    /**
     * Выполняет команду RequestSyncPushFiltersCmd
     *
     * @param applicationContext контекст
     */
    public static void sendSettingsAllAccounts(Context applicationContext) {
        LOG.v("SendSettingsAllAccounts()");
        requestSyncForAllAccounts(applicationContext);
    }

    /**
     * Shared by registerAccount and sendSettingsAllAccounts, so the two differ only in the verbose
     * log line they write.
     */
    private static void requestSyncForAllAccounts(Context applicationContext) {
        new RequestSyncPushFiltersCmd(applicationContext).execute(RequestArbiter.from(applicationContext));
    }

}
