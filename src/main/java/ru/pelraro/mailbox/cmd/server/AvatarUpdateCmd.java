package ru.pelraro.mailbox.cmd.server;

import android.support.annotation.NonNull;

import java.io.File;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs after the avatar was uploaded: the resized copy of the image made for the upload is not
 * needed any more and is removed.
 */
@LogConfig(logLevel = Level.D, logTag = "AvatarUpdateCmd")
public class AvatarUpdateCmd extends Command<String, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(AvatarUpdateCmd.class);

    public AvatarUpdateCmd(String filePath) {
        super(filePath);
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext commandContext) {
        if (!new File(getParams()).delete()) {
            LOG.d("uploaded avatar copy not removed: " + getParams());
        }
        return new CommandStatus.OK<>();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }
}
