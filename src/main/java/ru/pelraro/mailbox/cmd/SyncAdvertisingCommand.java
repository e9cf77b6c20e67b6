/*
 * Queues one command that selects every stored advertising tracking URL, then sends each URL with
 * its own SendTrackingUrlCommand. createInitialCommand is the overridable hook for that first
 * step. onExecuteCommand reacts to its result by adding the send commands.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SelectAllTrackingUrlsCommand;
import ru.pelraro.mailbox.cmd.server.SendTrackingUrlCommand;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Selects all stored advertising tracking urls and adds a command for each of them.
 */
@LogConfig(logTag = "SyncAdvertisingCmd", logLevel = Level.D)
public class SyncAdvertisingCommand extends CompositeCommand {

    private static final Log log = Log.getLog(SyncAdvertisingCommand.class);

    private final Context context;

    public SyncAdvertisingCommand(Context context) {
        this.context = context;
        addCommand(createInitialCommand(context));
    }

    /**
     * The default initial command selects all tracking URLs and passes null as its second
     * argument.
     */
    protected Command createInitialCommand(Context context) {
        return new SelectAllTrackingUrlsCommand(context, null);
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        final T result = super.onExecuteCommand(command, commandContext);
        // A null result queues nothing.
        if (command instanceof SelectAllTrackingUrlsCommand && result!=null) {
            final AsyncDbHandler.CommonResponse<AdvertisingUrl, String> response
                    = (AsyncDbHandler.CommonResponse<AdvertisingUrl, String>) result;
            final List<AdvertisingUrl> data;
            // A null list is treated as empty, so the log and the loop below need no further null
            // checks.
            if(response.getList() == null){
                data = Collections.emptyList();
            }else{
                data = response.getList();
            }

            log.d("data :" + Arrays.toString(data.toArray()));
            for (AdvertisingUrl advertisingUrl : data) {
                // Each URL gets its own send command, so three stored URLs queue three sends.
                addCommand(new SendTrackingUrlCommand(context, advertisingUrl));
            }
        }
        return result;
    }
}
