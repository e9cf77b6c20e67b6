/*
 * Empties a log directory on the "FILE_IO" executor. Log.commit runs first, then each entry of the
 * directory is deleted, and the outcome comes back as a CommandStatus.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CleanLogCommand",
        logLevel = Level.D)
public class ClearFilesCmd extends Command<Class<ClearFilesCmd>, CommandStatus<?>> {

    private final File logDir;

    public ClearFilesCmd(final File logDir) {
        // The class object itself serves as the params, so every instance carries the same params
        // value.
        super(ClearFilesCmd.class);
        this.logDir = logDir;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    @Override
    protected Object onExecute(CommandContext commandContext) {
        return clearLogDirectory(commandContext);
    }

    protected CommandStatus<?> clearLogDirectory(CommandContext commandContext) {
        Log.commit();
        try {
            for (File file : FileUtils.ensureDirExists(logDir).listFiles()) {
                FileUtils.deleteFile(file);
            }
        } catch (IOException e) {
            return new CommandStatus.ERROR<>(e);
        }
        return new CommandStatus.OK<>();
    }
}
