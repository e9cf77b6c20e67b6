/*
 * Deletes every file in the parameter list on the "FILE_IO" single-command executor and reports
 * the outcome as an OK or ERROR status.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;

public class ClearCacheCmd extends Command {

    @Override
    @Nullable
    protected Object onExecute(CommandContext commandContext) {
        return deleteFiles(commandContext);
    }

    public ClearCacheCmd(List<File> filenames) {
        super(filenames);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext executorProvider) {
        return executorProvider.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    protected CommandStatus<Void> deleteFiles(CommandContext context) {
        // The loop stops at the first IOException. Files already deleted stay deleted and the
        // remaining files are not tried. An empty list returns OK.
        for (File file : (List<File>) getParams()) {
            try {
                FileUtils.deleteFile(file);
            } catch (IOException e) {
                return new CommandStatus.ERROR<>();
            }
        }
        return new CommandStatus.OK<Void>();
    }
}
