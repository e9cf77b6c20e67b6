/*
 * Cleans attachment files through a chain in which each finished step queues the next one. The
 * steps are: clear the cache, list files in the configured folders, load attachment records from
 * the database, clean files against those records, and finally clean empty directories using the
 * collected ".nomedia" files. The result starts as NOT_EXECUTED. It ends as OK after the last step
 * that runs, or as ERROR when the listing returns null or the database load fails; in both error
 * cases no further step is added, so the chain stops.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.cleanup.AttachesCleanupConfig;
import ru.pelraro.mailbox.cmd.database.LoadAllAttachesFromDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class AttachesCleanupCmd extends CompositeCommand{

    private final Context context;
    /**
     * Listed files other than ".nomedia", later matched against the database records by
     * CleanAttachesCmd.
     */
    private final Set<File> pendingFiles;
    /**
     * Files named exactly ".nomedia", handed to CleanEmptyDirsCmd as the last step.
     */
    private final Set<File> nomediaFiles;
    private final Set<File> folders;

    public AttachesCleanupCmd(Context context, AttachesCleanupConfig p) {
        setResult(new CommandStatus.NOT_EXECUTED());
        this.context = context;
        this.pendingFiles = new HashSet<File>();
        this.nomediaFiles = new HashSet<File>();
        this.folders = p.getFolders();
        addCommand(new ClearCacheCommand(p.getClearCacheParams()));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandContext executionContext) {
        R result = super.onExecuteCommand(command, executionContext);
        if (command instanceof ClearCacheCommand) {
            // Listing is queued only after the cache clear has finished, so the listing sees the
            // files that remain after it.
            addCommand((Command)new ListFilesCmd(folders));
        } else if (command instanceof ListFilesCmd) {
            onFilesLoaded((Collection)result);
        } else if (command instanceof LoadAllAttachesFromDbCmd) {
            onAttachesLoaded((AsyncDbHandler.CommonResponse)result);
        } else if (command instanceof CleanAttachesCmd) {
            checkNextStep();
        } else if (command instanceof CleanEmptyDirsCmd) {
            finishOk();
        }
        return result;
    }

    private void onFilesLoaded(Collection<File> files) {
        if (files == null) {
            finishWithError();
        } else {
            for (File file : files) {
                if (file.getName().equals(".nomedia")) {
                    nomediaFiles.add(file);
                } else {
                    pendingFiles.add(file);
                }
            }
            // With no ordinary files the database load and the cleaning are skipped. For example,
            // a listing of just [".nomedia"] goes straight to empty-directory cleanup.
            if (pendingFiles.size() == 0) {
                checkNextStep();
            } else {
                addCommand(new LoadAllAttachesFromDbCmd(context));
            }
        }
    }

    private void onAttachesLoaded(AsyncDbHandler.CommonResponse response) {
        if (!response.isFailed()) {
            // Example: a listing of [a.jpg, .nomedia] gives pending {a.jpg}. The records are
            // loaded, a.jpg is checked against them, and then the directory step runs for
            // .nomedia.
            CleanAttachesCmd.CleanAttachesParams params = new CleanAttachesCmd.CleanAttachesParams(
                    new CommandConfig(folders), (List) response.getObj(), pendingFiles);
            addCommand(new CleanAttachesCmd(context, params));
        } else {
            finishWithError();
        }

    }

    private void startNomediaRemoval() {
        CleanEmptyDirsCmd.CleanEmptyDirsParams params =
                new CleanEmptyDirsCmd.CleanEmptyDirsParams(new CommandConfig(folders), nomediaFiles);
        addCommand(new CleanEmptyDirsCmd(params));
    }

    private void checkNextStep() {
        // The directory step runs only if at least one ".nomedia" file was found; otherwise the
        // command finishes OK at once.
        if (nomediaFiles.size() != 0) {
            startNomediaRemoval();
        } else {
            finishOk();
        }
    }

    private void finishOk() {
        setResult(new CommandStatus.OK());
    }

    private void finishWithError() {
        setResult(new CommandStatus.ERROR());
    }

}
