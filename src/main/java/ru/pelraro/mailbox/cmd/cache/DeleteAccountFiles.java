/*
 * Deletes one account's cached files. It loads that account's image rows and asks the bitmap cache
 * to delete each row's file by path. When the cache reports a file as not deleted, it removes that
 * row directly at CONTENT_URI plus the path. The Integer it returns counts only those directly
 * removed rows.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class DeleteAccountFiles extends Command {
	public static class DeleteAccountParams {
		private final BitmapCache cache;
		private final String account;

		public DeleteAccountParams(@NonNull BitmapCache cache, @Nullable String account) {
			this.cache = cache;
			this.account = account;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DeleteAccountParams that = (DeleteAccountParams) o;

			// cache is compared directly because the constructor marks it @NonNull, while account
			// gets a null-safe comparison.
			if (!cache.equals(that.cache)) return false;
			return account != null ? account.equals(that.account) : that.account == null;

		}

		@Override
		public int hashCode() {
			int result = cache.hashCode();
			// A null account contributes 0 to the hash, which matches the null handling in equals.
			result = 31 * result + (account != null ? account.hashCode() : 0);
			return result;
		}
	}

	private final Context context;

	public DeleteAccountFiles(Context context, DeleteAccountParams params) {
		super(params);
		this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	@Override
	protected Object onExecute(CommandContext context) {
		return deleteAccountFiles(context);
	}

	@Nullable
	protected Integer deleteAccountFiles(CommandContext context) {
		// No matching rows gives an empty list, so the loop is skipped and the result is 0.
		List<ImageRequest> requests = loadByAccount(((DeleteAccountParams) getParams()).account);
		ContentResolver contentResolver = this.context.getContentResolver();
		// Example: with three rows where deleteFile returns true, true and false, and the last
		// delete removes one row, the result is 1.
		int rowsDeleted = 0;
		for (ImageRequest request : requests) {
			boolean isDeleted = ((DeleteAccountParams) getParams()).cache.deleteFile(request.getPath());
			// rows are removed here only for entries the cache did not delete
			if (!isDeleted) {
				// The path is appended as a URI segment rather than passed as a selection, and
				// delete may return 0 if the provider finds no row there.
				rowsDeleted += contentResolver.delete(ImageRequest.CONTENT_URI.buildUpon().appendPath(request.getPath()).build(), null, null);
			}
		}
		return rowsDeleted;
	}



	private List<ImageRequest> loadByAccount(String account) {
		List<ImageRequest> result = new ArrayList<>();
		Cursor cursor = null;
		try {
			// The projection is null, so every column is read, giving fromCursor whatever it
			// needs.
			cursor = this.context.getContentResolver().query(ImageRequest.CONTENT_URI, null, "account = ?", new String[]{ account }, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					result.add(ImageRequest.fromCursor(cursor, this.context));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
