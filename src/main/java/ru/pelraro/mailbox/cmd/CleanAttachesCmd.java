/*
 * Deletes cached attachment files that no attachment still refers to. The params carry the
 * attachment infos and the set of cached files. deleteUnusedAttaches maps each info to its
 * prefetched file, then removes each cached file outside that set through the inherited
 * deleteFileAndEmptyParents, which also prunes parent directories left empty. The result is the
 * count of deleted files.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CleanAttachesCmd", logCategory = "IO")
public class CleanAttachesCmd extends FileCleanupCmd<CleanAttachesCmd.CleanAttachesParams> {
    private final Context context;

    public static class CleanAttachesParams extends FileCleanupParams {
        private final List<AttachmentHelper.AttachFileInfo> attachFiles;
        private final Set<File> cachedFiles;

        /**
         * Both collections must be non-null, because equals, hashCode and toString read them
         * without null checks. The filter handed to the base params is always a NoMediaFilter.
         */
        public CleanAttachesParams(@NonNull FileAcceptor acceptor,
                                   @NonNull List<AttachmentHelper.AttachFileInfo> attachFiles,
                                   @NonNull Set<File> cachedFiles) {
            super(acceptor, new NoMediaFilter());
            this.attachFiles = attachFiles;
            this.cachedFiles = cachedFiles;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Base equality covers the acceptor and the filter, so params that differ only there
            // are unequal.
            if (!super.equals(o)) return false;

            CleanAttachesParams that = (CleanAttachesParams) o;

            if (!attachFiles.equals(that.attachFiles)) return false;
            return cachedFiles.equals(that.cachedFiles);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + attachFiles.hashCode();
            result = 31 * result + cachedFiles.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "{super: " + super.toString() +
                    ", mInfoList: " + attachFiles +
                    ", mFilesInCache: " + cachedFiles +
                    "}";
        }
    }

    public CleanAttachesCmd(Context context, CleanAttachesParams params) {
        super(params);
        this.context = context;
    }

    @Nullable
    @Override
    protected Object onExecute(CommandContext commandContext) {
        return deleteUnusedAttaches(commandContext);
    }

    @Nullable
    protected Integer deleteUnusedAttaches(final CommandContext commandContext) {
        int deletedCount = 0;
        // Matching relies on File.equals, which compares path names, so a cached file listed under
        // a different path spelling than its prefetched file counts as unused. Infos with no
        // prefetched file add nothing.
        final Set<File> usedFiles = new HashSet<>();
        for (final AttachmentHelper.AttachFileInfo info : getParams().attachFiles) {
            final File usedFile = AttachmentHelper.getAttachPrefetchedFile(context, info);
            if (usedFile != null) {
                usedFiles.add(usedFile);
            }
        }
        for (final File cachedFile : getParams().cachedFiles) {
            if (!usedFiles.contains(cachedFile)) {
                // Only successful deletions are counted; for example, 3 cached files with 1 still
                // in use give at most 2.
                if (deleteFileAndEmptyParents(cachedFile)) {
                    deletedCount++;
                }
            }
        }
        return deletedCount;
    }

}
