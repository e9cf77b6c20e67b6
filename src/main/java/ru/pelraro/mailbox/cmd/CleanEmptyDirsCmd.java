/*
 * For each given file, deletes it when its parent directory lists no entry passing the params'
 * filter, then prunes emptied parents through deleteFileAndEmptyParents. The result is the number
 * of files deleted.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Set;

public class CleanEmptyDirsCmd extends FileCleanupCmd<CleanEmptyDirsCmd.CleanEmptyDirsParams> {

    public static class CleanEmptyDirsParams extends FileCleanupParams {
        private final Set<File> files;

        public CleanEmptyDirsParams(@NonNull FileAcceptor acceptor,
                                    @NonNull Set<File> files) {
            super(acceptor, new NoMediaFilter());
            this.files = files;
        }

        public Set<File> getFiles() {
            return files;
        }

        /**
         * Equality and hash cover only the file set, not the acceptor or filter held by the base
         * params.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CleanEmptyDirsParams that = (CleanEmptyDirsParams) o;

            return files.equals(that.files);
        }

        @Override
        public int hashCode() {
            return files.hashCode();
        }
    }

    public CleanEmptyDirsCmd(CleanEmptyDirsParams params) {
        super(params);
    }

    @Nullable
    @Override
    protected Object onExecute(CommandContext commandContext) {
        return deleteEmptyDirs(commandContext);
    }

    @Nullable
    protected Integer deleteEmptyDirs(CommandContext commandContext) {
        int deletedCount = 0;
        for (File file : getParams().getFiles()) {
            // getParentFile is dereferenced directly, so every file must have a parent path. list
            // returns null when the parent is not a readable directory, and such files are
            // skipped.
            final String[] list = file.getParentFile().list(getParams().getFilter());
            if (list != null && list.length == 0) {
                if (deleteFileAndEmptyParents(file)) {
                    deletedCount++;
                }
            }
        }
        return deletedCount;
    }
}
