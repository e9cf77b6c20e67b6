package ru.pelraro;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import ru.pelraro.cleanup.AttachesCleanupConfig;
import ru.pelraro.utils.Locator;

/**
 * Where the app keeps its files: the account, attachment, cache, log and radar directories, and
 * which paths belong to the app's private data. The one instance lives in the {@link Locator}
 * (see {@link AndroidDirectoryRepository}); the named accessors below are what the commands
 * ask for, each resolved to the directory it stands for.
 */
public abstract class AppComponent {

    private volatile String mDebugInfoPath;

    public static AppComponent from(Context context) {
        return Locator.from(context).locate(AppComponent.class);
    }

    public static AppComponent get(Context context) {
        return from(context);
    }

    public static AppComponent getComponent(Context context) {
        return from(context);
    }

    public abstract boolean isInsideAppDirectory(String path);

    public abstract void addExcludedPath(String filePath);

    public abstract Result collectAccountFolders(Iterable<String> activeAccounts);

    @NonNull
    public abstract File getLogsDir();

    @NonNull
    public abstract File getTempDir();

    @NonNull
    public abstract File getImagesCacheDir();

    @NonNull
    public abstract File getStickersCacheDir();

    @NonNull
    public abstract File getStickersDir();

    @NonNull
    public abstract File getAccountImagesDir(@NonNull String accountName);

    @NonNull
    public abstract File getExternalResDir();

    public abstract boolean isExternalStorageAvailable();

    @Nullable
    public abstract File getAttachmentsDir(String accountName);

    @NonNull
    public abstract File getAttachmentFile(String accountName, String folder, String fileName);

    @Nullable
    public abstract File getCacheDirFor(File accountsDir);

    @Nullable
    public abstract File getAttachmentDirectory(String accName, String folder, String fileId);

    @Nullable
    public abstract File getRemoteDir(@NonNull String accountName);

    @Nullable
    public abstract File getExtAttachmentsDir();

    public abstract File getDownloadDir();

    public abstract File getRadarDir();

    /**
     * The directory whose files go into the debug information archive: the app's log file is
     * written here.
     */
    @NonNull
    public File getLogDirectory() {
        return getLogsDir();
    }

    /**
     * The shared image cache, dropped when the last account signs out.
     */
    @NonNull
    public File getImageCacheDirectory() {
        return getImagesCacheDir();
    }

    @NonNull
    public File getTempDirectory() {
        return getTempDir();
    }

    @NonNull
    public File getPreviewCacheDir() {
        return getImagesCacheDir();
    }

    @NonNull
    public File getResourcesCacheDir() {
        return getExternalResDir();
    }

    /**
     * Where "save all" puts a letter's attachments.
     */
    public File getDownloadDirectory() {
        return getDownloadDir();
    }

    public File getRadarLogDir() {
        return getRadarDir();
    }

    @Nullable
    public File getAttachesDir(String login, String folder, String messageId) {
        return getAttachmentDirectory(login, folder, messageId);
    }

    @Nullable
    public File getAttachDir(String login) {
        return getAttachmentsDir(login);
    }

    public boolean isStorageAvailable() {
        return isExternalStorageAvailable();
    }

    /**
     * A path in the app's private data is never taken in from another app's intent.
     */
    public boolean isIgnoredPath(String path) {
        return isInsideAppDirectory(path);
    }

    /**
     * A file of the app's own data is in use by the app and is not copied as an attachment.
     */
    public boolean isFileBusy(String path) {
        return isInsideAppDirectory(path);
    }

    /**
     * Attachments are kept in the external cache, so their directory is there only while the
     * external storage is.
     */
    public boolean isAttachDirAvailable() {
        return isExternalStorageAvailable();
    }

    public void setDebugInfoPath(String path) {
        mDebugInfoPath = path;
    }

    @Nullable
    public String getDebugInfoPath() {
        return mDebugInfoPath;
    }

    /**
     * The attachment folders of the given (active) accounts, which the attachment clean-up scans.
     */
    public AccountsSelection selectAccounts(Iterable<String> logins) {
        return new AccountsSelection(collectAccountFolders(logins));
    }

    /**
     * The account folders that belong to no active account, which the shrink deletes.
     */
    public FilesShrinkParams createFilesShrinkParams(Iterable<String> logins) {
        return new FilesShrinkParams(collectAccountFolders(logins));
    }

    /**
     * The account folders to keep (attachment folders of active accounts) and to delete (folders
     * of accounts that are gone).
     */
    public static class Result {

        private final Set<File> mFoldersToKeep;
        private final Set<File> mFoldersToDelete;

        public Result(Set<File> foldersToKeep, Set<File> foldersToDelete) {
            mFoldersToKeep = Collections.unmodifiableSet(foldersToKeep);
            mFoldersToDelete = Collections.unmodifiableSet(foldersToDelete);
        }

        public Set<File> getFoldersToKeep() {
            return mFoldersToKeep;
        }

        public Set<File> getFoldersToDelete() {
            return mFoldersToDelete;
        }
    }

    public static class AccountsSelection implements AttachesCleanupConfig {

        private final Result mResult;

        AccountsSelection(Result result) {
            mResult = result;
        }

        public Set<File> getFolders() {
            return mResult.getFoldersToKeep();
        }

        /**
         * The folders whose cached files are cleared before the clean-up scans them.
         */
        public Set<File> getClearCacheParams() {
            return mResult.getFoldersToKeep();
        }
    }

    public static class FilesShrinkParams {

        private final Result mResult;

        FilesShrinkParams(Result result) {
            mResult = result;
        }

        public Set<File> getFoldersToDelete() {
            return mResult.getFoldersToDelete();
        }
    }
}
