/*
 * Collects debug information into one zip file through a chain of child commands, each queued when
 * the previous step succeeds. A LoginCommand asked for two file names returns a map of files. That
 * map sets the zip target and the dump file and queues a database dump. A successful dump adds the
 * dump, the log-directory files, the configuration file and the preferences file to the shared
 * archiveInputs list, then queues the zip command. Once the zip step runs, the dump file is queued
 * for deletion. Each matching step sets the composite result, so the last one wins.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.FilteringStrategy;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.FileUtils;

public class DebugInfoCommand extends CompositeCommand {
    private final Context context;
    /**
     * Entries accumulate here across steps, and this same list goes to the zip command, so every
     * addition must happen before that command runs.
     */
    private final List<FileArchiver.ArchiveEntry> archiveInputs;
    /**
     * Captured once at construction; each filtered entry gets its own copy of these constraints.
     */
    private final Collection<FilteringStrategy.Constraint> filteringConstraints;
    private File debugInfoZip;
    private File dbDumpFile;

    public DebugInfoCommand(Context context) {
        this(context, ru.pelraro.LogFilterProvider.getInstance());
    }

    DebugInfoCommand(Context context, ru.pelraro.LogFilterProvider facade) {
        this.context = context;
        archiveInputs = new ArrayList<>();
        // These two names are the keys that storeDumpFiles later reads from the returned map.
        addCommand(new LoginCommand(
                context, Arrays.asList("debug_information.zip", "db_dump.tsv")));
        filteringConstraints = facade.getConstraints();
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);

        // A login step that is not OK adds no further command, so the chain stops there without
        // setting a result.
        if (command instanceof LoginCommand && result instanceof CommandStatus.OK) {
            storeDumpFiles(result);
            setResult(result);
        } else if (command instanceof MakeDatabaseDumpCommand && DatabaseCommand.statusOK(result)) {
            addDbDumpFile(result);
            addCacheFiles();
            addConfigurationFile();
            addPreferencesFile();
            addZipArchiveCommand();
            setResult(result);
        } else if (command instanceof MakeZipArchiveCommand) {
            addDeleteDumpCommand();
            setResult(result);
        }

        return result;
    }

    private <T> void storeDumpFiles(T result) {
        //noinspection unchecked
        Map<String, File> stringFileMap = ((CommandStatus.OK<Map<String, File>>) result).getData();
        debugInfoZip = stringFileMap.get("debug_information.zip");
        dbDumpFile = stringFileMap.get("db_dump.tsv");
        addCommand(new MakeDatabaseDumpCommand(context, dbDumpFile));
    }

    private void addCacheFiles() {
        File[] files = listCacheFiles();
        for (File file : files) {
            // Log files are filtered through the constraints rather than copied raw.
            addFileWithConstraints(file);
        }
    }

    private void addZipArchiveCommand() {
        MakeZipArchiveCommand.ArchiveParams archiveParams =
                new MakeZipArchiveCommand.ArchiveParams(archiveInputs, debugInfoZip);
        addCommand(new MakeZipArchiveCommand(context, archiveParams));
    }

    private void addConfigurationFile() {
        File configurationFile = new File(getConfigurationPath());
        // The configuration file is archived raw, without filtering.
        addFileEntry(configurationFile);
    }

    private void addPreferencesFile() {
        File preferencesFile = new File(getPreferencesPath(context));
        addFileWithConstraints(preferencesFile);
    }

    private <T> void addDbDumpFile(T result) {
        //noinspection unchecked
        AsyncDbHandler.CommonResponse<File, ?> dbDumpFileResult = ((AsyncDbHandler.CommonResponse<File, ?>) result);
        File dbDumpFile = dbDumpFileResult.getObj();
        addFileEntry(dbDumpFile);
    }

    @NonNull
    private String getPreferencesPath(Context context) {
        // Goes up from the files directory to the sibling shared_prefs directory. For example,
        // files dir /data/data/pkg/files gives
        // /data/data/pkg/files/../shared_prefs/pkg_preferences.xml.
        return context.getFilesDir().getAbsolutePath()
                + "/../shared_prefs/"
                + context.getPackageName()
                + "_preferences.xml";
    }

    private String getConfigurationPath() {
        return context.getFilesDir().getAbsolutePath() + File.separator + "configuration_content";
    }

    private void addFileWithConstraints(File file) {
        // Null or missing files are skipped silently, so the archive only holds files that exist
        // at the moment the entry is added.
        if (file != null && file.exists()) {
            archiveInputs.add(new FileArchiver.FilteredTextEntry(file, new ArrayList<>(filteringConstraints)));
        }
    }

    private void addFileEntry(File file) {
        if (file != null && file.exists()) {
            archiveInputs.add(new FileArchiver.RawFileEntry(file));
        }
    }

    private File[] listCacheFiles() {
        Log.commit();
        File[] cacheFiles;
        try {
            File root = FileUtils.getDirectory(AppComponent.from(context).getLogDirectory());
            File[] files = root.listFiles();
            // listFiles returns null when the path is not a listable directory. That case and an
            // IOException both fall back to an empty array, so the caller's loop adds nothing.
            cacheFiles = files != null ? files : new File[0];
        } catch (IOException e) {
            cacheFiles = new File[0];
        }
        return cacheFiles;
    }

    private void addDeleteDumpCommand() {
        // Only the dump file is cleared; the zip stays.
        addCommand(new ClearCacheCmd(Collections.singletonList(dbDumpFile)));
    }
}
