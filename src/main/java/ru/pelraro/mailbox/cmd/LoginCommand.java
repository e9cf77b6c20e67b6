/*
 * Prepares temporary file paths on the "FILE_IO" executor. It makes sure the application's temp
 * directory exists, then maps each requested name to a File in that directory, deleting any
 * leftover file with that name. The files themselves are not created. The result is OK with the
 * name-to-File map, or ERROR wrapping the first IOException.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.utils.Locator;

public class LoginCommand extends Command {

    private final AppComponent storage;

    @Nullable
    @Override
    protected Object onExecute(CommandContext commandContext) {
        return createTempFiles(commandContext);
    }

    public LoginCommand(Context context, List<String> filenames) {
        super(filenames);
        // The AppComponent is located once, at construction, through the Context.
        this.storage = Locator.from(context).locate(AppComponent.class);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext executorProvider) {
        return executorProvider.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    protected CommandStatus<?> createTempFiles(CommandContext context) {
        // Duplicate names map to the same File, so the map holds one entry per distinct name.
        Map<String, File> names = new HashMap<>();
        try {
            File dir = storage.getTempDirectory();
            FileUtils.createDirectory(dir);
            // One failing name abandons the whole map and returns ERROR. Files deleted for earlier
            // names stay deleted.
            for (String filename : (List<String>) getParams()) {
                File file = createTempFile(dir, filename);
                names.put(filename, file);
            }
            return new CommandStatus.OK<Map<String, File>>(names);
        } catch (IOException e) {
            return new CommandStatus.ERROR<Map<String, File>>(e);
        }
    }

    private File createTempFile(File dir, String filename) throws IOException {
        File file = new File(dir, filename);
        // A leftover file that cannot be deleted, for example a non-empty directory, raises an
        // IOException instead of reusing that path.
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete previously created temp file " + filename);
        }
        return file;
    }
}
