/*
 * Maps the app's storage needs to concrete directories, choosing among internal files, internal
 * cache, external files and external cache through the DirectoryType strategies. Per-account paths
 * pass account and folder names through sanitizeName before they become path segments.
 * collectAccountFolders compares the account folders found on disk with the active account names
 * and splits them into folders to keep and folders to delete. isInsideAppDirectory tests whether a
 * path resolves into the app's private data area, and it honours paths excluded through
 * addExcludedPath.
 */
package ru.pelraro;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileNameUtils;
import ru.pelraro.utils.FileUtils;

@LogConfig(logLevel = Level.D, logTag = "AndroidDirectoryRepository")
public class AndroidDirectoryRepository extends AppComponent {

	private static final Log LOG = Log.getLog(AndroidDirectoryRepository.class);

	private final Context context;
	/**
	 * Wrapped with Collections.synchronizedSet so that add and contains calls from separate
	 * threads do not corrupt the set.
	 */
	private final Set<String> excludedPaths;
	/**
	 * Parent of getFilesDir(); packageDataPath below is a second pattern built from the package
	 * name, and a match on either counts as inside.
	 */
	private final String dataDirPath;
	private final String packageDataPath;

	public AndroidDirectoryRepository(Context context) {
		this.context = context;
		this.excludedPaths = Collections.synchronizedSet(new HashSet<String>());
		this.dataDirPath = this.context.getFilesDir().getParent();
		this.packageDataPath = String.format("/data/data/%s", this.context.getPackageName());
	}

	@Override
	public boolean isInsideAppDirectory(String path) {
		// Exclusion is an exact string match on the path as given, before canonicalisation, so an
		// excluded path reached through a different spelling is not excluded.
		if (excludedPaths.contains(path)) {
			return false;
		}
		try {
			File pathFile = new File(path);
			// getCanonicalPath resolves '..' segments and symbolic links, so a path like x/../y is
			// judged by where it really points.
			String canonicalPath = pathFile.getCanonicalPath();
			// This is a substring test, not a prefix test. With dataDirPath /data/user/0/pkg, the
			// path /data/user/0/pkg/files/a counts as inside, and so does any path that merely
			// contains that text.
			return canonicalPath.contains(dataDirPath) || canonicalPath.contains(packageDataPath);
		} catch (IOException e) {
			// If the path cannot be resolved, the method answers true and treats the path as
			// inside the app directory.
			return true;
		}
	}

	@Override
	public void addExcludedPath(String filePath) {
		excludedPaths.add(filePath);
	}

	@Nullable
	private File getAccountsDir(DirectoryType directoryType) {
		return directoryType.getDir(context, "accounts");
	}

	@Nullable
	private File getAccountDir(@NonNull String accountName, DirectoryType directoryType) {
		File accountsDir = getAccountsDir(directoryType);
		// Returns null when the chosen directory type is unavailable, for example EXT_CACHE
		// without external storage. sanitizeName throws IllegalArgumentException when the name
		// sanitises to empty.
		return accountsDir == null ? null : new File(accountsDir, sanitizeName(accountName));
	}

	@Override
	public Result collectAccountFolders(Iterable<String> activeAccounts) {
		Set<File> accountFoldersToKeep = new HashSet<File>();
		// all existing account folders; those of active accounts are filtered out below
		Set<File> accountFoldersToDelete = getAllAccountFiles();

		List<String> sanitizedList = new ArrayList<String>();
		for (String activeAccount : activeAccounts) {
			// Null without external storage; nothing is then kept for this account, but its name
			// still protects its folders from deletion.
			File accountDir = getAttachmentsDir(activeAccount);
			if (accountDir != null) {
				accountFoldersToKeep.add(accountDir);
			}
			sanitizedList.add(sanitizeName(activeAccount));
		}

		Set<File> result = new HashSet<File>();
		for (File toDelete : accountFoldersToDelete) {
			if (!containsFileNamed(toDelete, sanitizedList)) {
				result.add(toDelete);
			}
		}
		return new Result(accountFoldersToKeep, result);
	}

	@NonNull
	private Set<File> getAllAccountFiles() {
		Set<File> accountFoldersToDelete = new HashSet<File>();
		// EXT_OR_INT_CACHE resolves to the same directory as EXT_CACHE or INT_CACHE, and the
		// HashSet merges such repeats because File equality compares paths.
		for (DirectoryType type : DirectoryType.values()) {
			File stored = getAccountsDir(type);
			if (stored != null && stored.exists()) {
				File[] files = stored.listFiles();
				// listFiles returns null on an I/O error or when the path is not a directory,
				// hence this check.
				if (files != null) {
					accountFoldersToDelete.addAll(Arrays.asList(files));
				}
			}
		}
		return accountFoldersToDelete;
	}

	private boolean containsFileNamed(File file, List<String> names) {
		for (String name : names) {
			if (file.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	@NonNull
	public File getLogsDir() {
		return DirectoryType.INTERNAL.getDir(context, "logs");
	}

	@Override
	@NonNull
	public File getTempDir() {
		return DirectoryType.INTERNAL.getDir(context, "temp");
	}

	@Override
	@NonNull
	public File getImagesCacheDir() {
		// EXT_OR_INT_CACHE never returns null, so this getter and the other shared-cache getters
		// below produce a File even without external storage.
		return new File(DirectoryType.EXT_OR_INT_CACHE.getDir(context, "shared"), "images");
	}

	@Override
	@NonNull
	public File getStickersCacheDir() {
		return new File(DirectoryType.EXT_OR_INT_CACHE.getDir(context, "shared"), "stickers_cache");
	}

	@Override
	@NonNull
	public File getStickersDir() {
		return new File(DirectoryType.EXT_OR_INT_CACHE.getDir(context, "shared"), "stickers");
	}

	@Override
	@NonNull
	public File getAccountImagesDir(@NonNull String accountName) {
		// getAccountDir cannot be null here, because EXT_OR_INT_CACHE falls back to the internal
		// cache.
		return new File(getAccountDir(accountName, DirectoryType.EXT_OR_INT_CACHE), "images");
	}

	@Override
	@NonNull
	public File getExternalResDir() {
		return DirectoryType.EXT_OR_INT_CACHE.getDir(context, "external_res");
	}

	@Override
	public boolean isExternalStorageAvailable() {
		return isExternalAvailable(context);
	}

	@Override
	@Nullable
	public File getAttachmentsDir(String accountName) {
		// Attachments are looked up only in the external cache; without external storage this
		// returns null rather than falling back to the internal cache.
		File dir = getAccountDir(accountName, DirectoryType.EXT_CACHE);
		return dir == null ? null : new File(dir, "attachments");
	}

	@Override
	@NonNull
	public File getAttachmentFile(String accountName, String folder, String fileName) {
		// fileName is appended as given, while account and folder are sanitised. Example, if
		// sanitising leaves them unchanged: account a, folder Inbox and file x.pdf give
		// <cache>/accounts/a/attachments/Inbox/x.pdf, where <cache> is the external cache or,
		// failing that, the internal one.
		String fileNameFormat = "accounts" + File.separator + "%s" + File.separator + "attachments" + File.separator + "%s"
				+ File.separator + "%s";
		return new File(DirectoryType.EXT_OR_INT_CACHE.getDir(context, ""), String.format(fileNameFormat, sanitizeName(accountName), sanitizeName(folder), fileName));
	}

	@Override
	@Nullable
	public File getCacheDirFor(File accountsDir) {
		// The given file's path string is used as a relative suffix under the external cache;
		// returns null without external storage.
		return DirectoryType.EXT_CACHE.getDir(context, accountsDir.getPath());
	}

	@Override
	@Nullable
	public File getAttachmentDirectory(String accName, String folder, String fileId) {
		File accountDir = getAttachmentsDir(accName);
		// Uses the same layout as getAttachmentFile minus the file name, but is rooted only in the
		// external cache, so it is null when that cache is unavailable.
		return accountDir == null ? null : new File(accountDir, sanitizeName(folder) + File.separator + fileId + File.separator);
	}

	private static String sanitizeName(@NonNull String name) {
		// Names that sanitise to empty are rejected with IllegalArgumentException. The exception
		// propagates to every caller building a per-account path, including collectAccountFolders.
		String sanitized = FileNameUtils.makeSafeFileName(name);
		if (TextUtils.isEmpty(sanitized)) {
			throw new IllegalArgumentException();
		}
		return sanitized;
	}

	@Nullable
	@Override
	public File getRemoteDir(@NonNull String accountName) {
		File dir = getAccountDir(accountName, DirectoryType.EXT_FILE);
		return dir == null ? null : new File(dir, "remote");
	}

	@Nullable
	@Override
	public File getExtAttachmentsDir() {
		// File drops the trailing separator and joins the leading one, giving <external
		// files>/ext_attachments; null without external storage.
		File dir = DirectoryType.EXT_FILE.getDir(context, "/ext_attachments/");
		return dir == null ? null : dir;
	}

	@Override
	public File getDownloadDir() {
		// Points to the public Download folder on primary external storage, not to an app-specific
		// directory, and no availability check is made here.
		return new File(Environment.getExternalStorageDirectory(), "Download");
	}

	@Override
	public File getRadarDir() {
		return DirectoryType.INTERNAL.getDir(context, "radar");
	}

	private static boolean isExternalAvailable(Context context) {
		return FileUtils.isExternalStorageAvailable(context);
	}

	private enum DirectoryType {
		/**
		 * Points to the external app files directory; it is null when external storage is
		 * unavailable or getExternalFilesDir returns null.
		 */
		EXT_FILE {
			@Override
			public File getDir(Context context, String suffix) {
				if (!isExternalAvailable(context)) {
					return null;
				}
				File path = context.getExternalFilesDir(null);
				return path == null ? null : new File(path, suffix);
			}
		},
		EXT_CACHE {
			@Override
			public File getDir(Context context, String suffix) {
				if (!isExternalAvailable(context)) {
					return null;
				}
				File path = context.getExternalCacheDir();
				return path == null ? null : new File(path, suffix);
			}
		},
		INT_CACHE {
			@Override
			@NonNull
			public File getDir(Context context, String suffix) {
				return new File(context.getCacheDir(), suffix);
			}
		},
		EXT_OR_INT_CACHE {
			@NonNull
			@Override
			public File getDir(Context context, String suffix) {
				// Tries the external cache first and falls back to the internal cache, so the
				// result is never null.
				File dir = EXT_CACHE.getDir(context, suffix);
				if (dir == null) {
					dir = INT_CACHE.getDir(context, suffix);
				}
				return dir;
			}
		},
		INTERNAL {
			@NonNull
			@Override
			public File getDir(Context context, String suffix) {
				return new File(context.getFilesDir(), suffix);
			}
		};

		@Nullable
		public abstract File getDir(Context context, String suffix);
	}

}
