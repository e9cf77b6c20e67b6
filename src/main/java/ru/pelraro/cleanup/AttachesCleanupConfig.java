package ru.pelraro.cleanup;

import java.io.File;
import java.util.Set;

/**
 * What the attachment clean-up works on: the folders it scans for attachment files that no
 * stored mail refers to, and the folders whose cached files it clears first.
 */
public interface AttachesCleanupConfig {

    Set<File> getFolders();

    Set<File> getClearCacheParams();
}
