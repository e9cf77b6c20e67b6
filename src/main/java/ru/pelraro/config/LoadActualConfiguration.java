/*
 * Command that fetches configuration by running a ConfigContentCmd inside its own execution and
 * returns the resulting ConfigHolder, or null.
 */
package ru.pelraro.config;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutionException;

import ru.pelraro.config.mapper.ConfigHolder;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.ConfigContentCmd;
import ru.pelraro.mailbox.cmd.server.RbParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "LoadActualConfiguration")
public class LoadActualConfiguration extends Command {

    private static final Log LOG = Log.getLog(LoadActualConfiguration.class);

    private final Context context;

    @Override
    @Nullable
    protected Object onExecute(CommandContext commandContext) {
        return executeRequest(commandContext);
    }

    public LoadActualConfiguration(Context context) {
        super(null);
        this.context = context;
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        // Runs on the command group executor, unlike the etalon load, which uses a named single
        // executor.
        return commandContext.getCommandGroupExecutor();
    }

    @Nullable
    protected ConfigHolder executeRequest(CommandContext commandContext) {
        ConfigHolder serverConfig = null;
        try {
            // The slot value is passed as given. The nested command runs with this command's
            // context, and get blocks this thread until it finishes.
            RbParams.Default params = RbParams.Default.fromSlot(context, "10457");
            ConfigContentCmd configContentCmd = new ConfigContentCmd(context, params);
            Object status = configContentCmd.execute(commandContext).get();
            // Only an OK status yields data. Any other status returns null without logging;
            // interruption or execution failure is logged and also returns null.
            if (CommandStatusUtils.statusOK(status)) {
                serverConfig = (ConfigHolder) ((CommandStatus.OK) status).getData();
            }
        } catch (InterruptedException |ExecutionException error) {
            LOG.e("Unable to load configuration from server", error);
        }
        return serverConfig;
    }
}
