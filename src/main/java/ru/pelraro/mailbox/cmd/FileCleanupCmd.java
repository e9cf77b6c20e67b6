/*
 * Base for commands that delete files on the "FILE_IO" executor and then remove parent directories
 * left empty. The params pair a required FileAcceptor, which decides whether a directory may be
 * removed, with an optional FilenameFilter, which decides which entries count when testing for
 * emptiness. Subclasses pick the files and call deleteFileAndEmptyParents.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import ru.pelraro.utils.FileUtils;
import ru.pelraro.util.log.Log;

public abstract class FileCleanupCmd<T extends FileCleanupCmd.FileCleanupParams> extends Command<T, Integer> {

    private static final Log LOG = Log.getLog(FileCleanupCmd.class);

    public static class FileCleanupParams {

        private final FilenameFilter filter;
        private final FileAcceptor acceptor;

        public FileCleanupParams(@NonNull FileAcceptor acceptor,
                                 @Nullable FilenameFilter filter) {
            this.filter = filter;
            this.acceptor = acceptor;
        }

        public FilenameFilter getFilter() {
            return filter;
        }

        public FileAcceptor getAcceptor() {
            return acceptor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FileCleanupParams that = (FileCleanupParams) o;

            // The filter may be null, so it is compared and hashed null-safely; the acceptor is
            // taken as non-null.
            if (filter != null ? !filter.equals(that.filter) : that.filter != null) return false;
            return acceptor.equals(that.acceptor);
        }

        @Override
        public int hashCode() {
            int result = filter != null ? filter.hashCode() : 0;
            result = 31 * result + acceptor.hashCode();
            return result;
        }
    }

    public interface FileAcceptor {
        boolean accept(@NonNull File file);
    }

    public FileCleanupCmd(T params) {
        super(params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    /**
     * Returns true only when the file existed, was deleted, and pruning its parents raised no
     * IOException. A failure while pruning reports false even though the file itself is already
     * gone.
     */
    protected boolean deleteFileAndEmptyParents(final File file) {
        boolean isDeleted = false;
        if (file.exists() && file.delete()) {
            isDeleted = true;
            LOG.i("File " + file.getAbsolutePath() + " is deleted");
            try {
                deleteEmptyParentDirs(file.getParentFile());
            } catch (IOException e) {
                isDeleted = false;
                LOG.e("Cant delete file " + file.getAbsolutePath(), e);
            }
        }
        return isDeleted;
    }

    private void deleteEmptyParentDirs(final File parent) throws IOException {
        // Climbs one level per call and stops at the first parent that is not a directory, is
        // refused by the acceptor, or still holds filtered entries. With a null filter, listFiles
        // counts every entry. Example: after /a/b/f is deleted, an empty accepted b is removed,
        // then a is checked the same way.
        if (parent.isDirectory() && getParams().getAcceptor().accept(parent)) {
            final File[] files = parent.listFiles(getParams().getFilter());
            if (files != null && files.length == 0) {
                FileUtils.deleteFile(parent);
                deleteEmptyParentDirs(parent.getParentFile());
            }
        }
    }
}
