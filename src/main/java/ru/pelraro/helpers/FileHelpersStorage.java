/*
 * Keeps helper states in a file named "helpers" under the app's files directory by handing out
 * read and write commands bound to that path. Both methods only build commands; nothing touches
 * the disk until the caller executes them.
 */
package ru.pelraro.helpers;

import android.content.Context;
import android.util.SparseArray;

import java.io.File;
import java.util.Map;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ReadHelpersCommand;
import ru.pelraro.mailbox.cmd.UpdateHelpersOnDiskCommand;

public class FileHelpersStorage implements HelpersStorage {
    private final String path;
    public FileHelpersStorage(Context context) {
        path = context.getFilesDir().getAbsolutePath() + File.separator + "helpers";
    }

    @Override
    public Command<String, Map<String, SparseArray<HelperStatus>>> loadHelpers() {
        return new ReadHelpersCommand(path);
    }

    @Override
    public Command<?, Boolean> saveHelpers(Map<String, SparseArray<HelperStatus>> localInfo) {
        return new UpdateHelpersOnDiskCommand(localInfo, path);
    }
}
