/*
 * Reads cache metadata for one image from the row at CONTENT_URI plus the given path segment:
 * expiry date, ETag, local-avatar flag and max age. It returns this as an ImageRequest and runs on
 * the "CACHE_IO" executor.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class ReadCacheInfo extends Command {
	private final Context context;

	@Nullable
	@Override
	protected Object onExecute(CommandContext context) {
		return readInfo(context);
	}

	public ReadCacheInfo(Context context, String param) {
		super(param);
		this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	protected ImageRequest readInfo(CommandContext context) {
		// Uri.Builder.appendPath encodes its segment, so a "/" inside the parameter becomes "%2F"
		// and the whole string stays one segment.
		Uri images = ImageRequest.CONTENT_URI.buildUpon().appendPath((String) getParams()).build();
		Cursor cursor = null;
		// The ImageRequest is created before the query, so a missing row or a null cursor still
		// yields a non-null object with its default fields.
		ImageRequest info = new ImageRequest();
		try {
			cursor = this.context.getContentResolver().query(
					images,
					new String[]{
							"expired_date",
							"etag",
							"is_local_avatar",
							"max_age"
					},
					null,
					null,
					null
			);
			if (cursor != null) {
				// Only the first row is read, even if the URI matches several.
				if (cursor.moveToFirst()) {
					// Date(long) treats the stored value as milliseconds since the epoch.
					info.setExpiredDate(new Date(cursor.getLong(cursor.getColumnIndex("expired_date"))));
					info.setEtag(cursor.getString(cursor.getColumnIndex("etag")));
					// Only a stored value of 1 counts as a local avatar; 0 or any other value
					// gives false.
					info.setLocalAvatar(cursor.getInt(cursor.getColumnIndex("is_local_avatar")) == 1);
					info.setMaxAge(cursor.getLong(cursor.getColumnIndex("max_age")));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return info;
	}
}
