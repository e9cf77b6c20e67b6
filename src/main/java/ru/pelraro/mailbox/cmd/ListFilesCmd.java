/*
 * Collects every non-directory file beneath the given folders on the "FILE_IO" executor. It
 * recurses into subdirectories and returns the union as a set.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListFilesCmd extends Command<Collection<File>, Set<File>> {

    public ListFilesCmd(@NonNull Collection<File> folders) {
        // Copying into a HashSet drops duplicate roots before the walk.
        super(new HashSet<>(folders));
    }

    @Nullable
    @Override
    protected Object onExecute(CommandContext commandContext) {
        return collectFiles(commandContext);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    protected Set<File> collectFiles(CommandContext commandContext) {
        // The result set also merges files reached from overlapping roots, such as /a and /a/b.
        final Set<File> files = new HashSet<>();
        for (File root : getParams()) {
            files.addAll(listFilesRecursive(root));
        }
        return files;
    }

    protected List<File> listFilesRecursive(final File root) {
        final File[] filesInFolder = root.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read, and such a root
        // yields nothing. Directories themselves never enter the result, so an empty subtree adds
        // no entries.
        if (filesInFolder == null) {
            return Collections.emptyList();
        } else {
            final List<File> result = new ArrayList<>();
            for (File file : filesInFolder) {
                if (file.isDirectory()) {
                    result.addAll(listFilesRecursive(file));
                } else {
                    result.add(file);
                }
            }
            return result;
        }
    }
}
