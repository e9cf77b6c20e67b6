package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.Set;

/**
 * Bounds a file clean-up to the given root folders: a directory left empty may be removed only
 * when it lies inside one of them, so the roots themselves and everything outside stay.
 */
public class CommandConfig implements FileCleanupCmd.FileAcceptor {

    private final Set<File> folders;

    public CommandConfig(Set<File> folders) {
        this.folders = folders;
    }

    @Override
    public boolean accept(@NonNull File file) {
        String path = file.getAbsolutePath();
        for (File folder : folders) {
            if (path.startsWith(folder.getAbsolutePath() + File.separator)) {
                return true;
            }
        }
        return false;
    }
}
