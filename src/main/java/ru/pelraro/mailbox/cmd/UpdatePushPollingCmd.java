/*
 * Turns periodic local push checks on or off according to the configuration's fetch period. A
 * positive period queues a sync command with that period. Zero or a negative period queues a
 * cancel command instead.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.server.CancelSyncCommand;
import ru.pelraro.mailbox.cmd.server.SyncCmd;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.util.log.Log;

public class UpdatePushPollingCmd extends CompositeCommand {
    private static final Log log = Log.getLog(UpdatePushPollingCmd.class);

    public UpdatePushPollingCmd(Context context, Configuration configuration) {
        // The application context keeps queued commands from holding a shorter-lived context such
        // as an activity.
        Context appContext = context.getApplicationContext();
        scheduleLocalPushes(appContext, configuration.getLocalPushesFetchPeriodSeconds());
    }

    private void scheduleLocalPushes(Context context, int fetchPeriodSeconds) {
        if (fetchPeriodSeconds > 0) {
            log.i("Scheduling local push check every " + fetchPeriodSeconds + " seconds");
            addCommand(new SyncCmd(context, new SyncCmd.SyncParams(null, "com.my.mail.local_pushes",
                            new Bundle(), fetchPeriodSeconds, true)));
        } else {
            log.i("Cancelling local push check");
            addCommand(new CancelSyncCommand(context));
        }
    }

}
