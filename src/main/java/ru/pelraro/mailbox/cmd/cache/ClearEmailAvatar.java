/*
 * Removes every cached image tied to one avatar email. It queries the image rows for that email,
 * removes each matching entry from the bitmap cache, runs the cache's cleanup once, and then
 * deletes the same rows. It runs on the "CACHE_IO" executor and returns null.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class ClearEmailAvatar extends Command<ClearEmailAvatar.EmailParams, Object> {
	public static class EmailParams {
		private final String email;
		private final BitmapCache cache;

		public EmailParams(String email, BitmapCache cache) {
			this.email = email;
			this.cache = cache;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			EmailParams that = (EmailParams) o;
			// email and cache are both dereferenced directly here and in hashCode, so both are
			// expected to be non-null.
			return email.equals(that.email) && cache.equals(that.cache);

		}

		@Override
		public int hashCode() {
			return 31 * email.hashCode() + cache.hashCode();
		}
	}

	private final Context context;

	public ClearEmailAvatar(Context context, EmailParams params) {
		super(params);
		this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Override
	protected Object onExecute(CommandContext context) {
		// The rows must be loaded before deleteByEmail runs, because the cache entries are rebuilt
		// from them; once the rows are deleted, nothing is left to remove from the cache.
		List<ImageRequest> removed = loadByEmail(getParams().email);
		for (ImageRequest request : removed) {
			getParams().cache.removeEntry(request);
		}
		// cleanup runs once after all removals rather than once per entry, and it still runs when
		// no rows matched.
		getParams().cache.cleanup();
		deleteByEmail(getParams().email);
		return null;
	}

	private void deleteByEmail(String email) {
		context.getContentResolver().delete(ImageRequest.CONTENT_URI, "avatar_email = ?", new String[]{email});
	}

	private List<ImageRequest> loadByEmail(String email) {
		List<ImageRequest> result = new ArrayList<>();
		// The cursor starts as null so that the finally block closes it only if the query returned
		// one.
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ImageRequest.CONTENT_URI,
					null,
					"avatar_email = ?",
					new String[] { email },
					null
			);
			// A null cursor or an empty result gives an empty list, and the caller still cleans up
			// and deletes.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// fromCursor builds the request from the row the cursor is currently on.
					result.add(ImageRequest.fromCursor(cursor, context));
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
