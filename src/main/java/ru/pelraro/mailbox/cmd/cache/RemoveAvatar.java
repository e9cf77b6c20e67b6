/*
 * Replaces the cached avatar for one email and account. It first finds the image rows matching the
 * email and the account, invalidates each one in the bitmap cache, and deletes them; then it
 * stores the new bitmap through putBitmap. When the account is empty, rows with a NULL account are
 * matched instead. buildWhere and buildArgs must stay in step: the account placeholder and its
 * argument appear together or not at all. It runs on "CACHE_IO" and returns OK.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.filemanager.drawable.LoadedBitmap;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class RemoveAvatar extends Command {
	public static class RemoveAvatarParams {

		/**
		 * The bitmap that storeAvatar writes into the cache.
		 */
		private final LoadedBitmap storage;
		private final ImageRequest info;
		/**
		 * This may be null. It is passed through to putBitmap, and equals and hashCode handle the
		 * null.
		 */
		private final File file;
		private final BitmapCache cache;

		public RemoveAvatarParams(@NonNull LoadedBitmap storage, @NonNull ImageRequest info, @Nullable File file, @NonNull BitmapCache cache) {
			this.storage = storage;
			this.info = info;
			this.file = file;
			this.cache = cache;
		}

		public File getFile() {
			return file;
		}

		public ImageRequest getInfo() {
			return info;
		}

		public LoadedBitmap getStorage() {
			return storage;
		}

		@Nullable
		public String getAccount() {
			return info.getAccount();
		}

		public String getEmail() {
			return info.getEmail();
		}

		public BitmapCache getCache() {
			return cache;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			RemoveAvatarParams that = (RemoveAvatarParams) o;

			if (!storage.equals(that.storage)) return false;
			if (!info.equals(that.info)) return false;
			// file is compared null-safely, while the @NonNull fields are compared directly.
			if (file != null ? !file.equals(that.file) : that.file != null) return false;
			return cache.equals(that.cache);

		}

		@Override
		public int hashCode() {
			int result = storage.hashCode();
			result = 31 * result + info.hashCode();
			result = 31 * result + (file != null ? file.hashCode() : 0);
			result = 31 * result + cache.hashCode();
			return result;
		}
	}

	private final Context context;

	public RemoveAvatar(Context context, RemoveAvatarParams params) {
		super(params);
		this.context = context;
	}

	private Context getContext() {
		return context;
	}

	@Nullable
	@Override
	protected Object onExecute(CommandContext context) {
		return removeAvatar(context);
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	protected CommandStatus removeAvatar(CommandContext context) {
		// Deletion runs before storeAvatar; if putBitmap writes a row with the same email and
		// account, reversing the order would delete the new row.
		deleteRows();
		storeAvatar();
		return new CommandStatus.OK<>();
	}

	private void deleteRows() {
		String selection = buildWhere();
		String[] args = buildArgs();
		// The query uses the same where clause and arguments as the later delete, so the rows
		// invalidated are the ones removed.
		Cursor cursor = getContext().getContentResolver().query(
				ImageRequest.CONTENT_URI,
				null,
				selection,
				args,
				null
		);
		if (cursor != null) {
			// The fresh cursor starts before the first row, so moveToNext visits every row,
			// including the first.
			while (cursor.moveToNext()) {
				((RemoveAvatarParams) getParams()).getCache().invalidateEntry(ImageRequest.fromCursor(cursor, getContext()));
			}
			cursor.close();
		}

		// The where clause and arguments are rebuilt from the same final params, so they match the
		// ones used by the query.
		getContext().getContentResolver().delete(
				ImageRequest.CONTENT_URI,
				buildWhere(),
				buildArgs()
		);
	}

	protected String buildWhere() {
		// Example: email "a@x" with account "acc" gives "avatar_email=? AND account=?". With a
		// null or empty account it gives "avatar_email=? AND account IS NULL".
		return new StringBuilder()
				.append("avatar_email=? AND account")
				.append(TextUtils.isEmpty(((RemoveAvatarParams) getParams()).getAccount()) ? " IS NULL" : "=?")
				.toString();
	}

	/**
	 * The email is always the first argument, and the account is added only when the where clause
	 * has its "=?" placeholder, keeping the argument count equal to the placeholder count.
	 */
	protected String[] buildArgs() {
		List<String> result = new ArrayList<>();
		result.add(((RemoveAvatarParams) getParams()).getEmail());
		if (!TextUtils.isEmpty(((RemoveAvatarParams) getParams()).getAccount())) {
			result.add(((RemoveAvatarParams) getParams()).getAccount());
		}
		return result.toArray(new String[result.size()]);
	}

	private void storeAvatar() {
		((RemoveAvatarParams) getParams()).getCache().putBitmap(((RemoveAvatarParams) getParams()).getInfo(), ((RemoveAvatarParams) getParams()).getStorage(), getContext(), ((RemoveAvatarParams) getParams()).getFile());
	}
}
