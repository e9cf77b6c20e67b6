package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Deletes the file folders of accounts that are no longer in the database (attachments, previews,
 * avatars they left behind). OK carries how many folders went; a folder that cannot be deleted
 * makes the result ERROR, the others still being deleted.
 */
@LogConfig(logLevel = Level.D, logTag = "ShrinkAccountsFilesCommand")
public class ShrinkAccountsFilesCommand extends Command<AppComponent.FilesShrinkParams, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(ShrinkAccountsFilesCommand.class);

    public ShrinkAccountsFilesCommand(Context context, AppComponent.FilesShrinkParams params) {
        super(params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    @Override
    protected Object onExecute(CommandContext commandContext) {
        int deleted = 0;
        boolean failed = false;
        for (File folder : getParams().getFoldersToDelete()) {
            if (FileUtils.delete(folder)) {
                deleted++;
            } else {
                failed = true;
            }
        }
        LOG.i("Deleted " + deleted + " folders of removed accounts");
        return failed ? new CommandStatus.ERROR<>() : new CommandStatus.OK<>(deleted);
    }
}
