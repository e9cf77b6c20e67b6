/*
 * Deletes the image rows whose _data column equals the given path string and returns the number of
 * rows deleted. It runs on the "CACHE_IO" executor.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class DeleteByPath extends Command {
	private final Context context;

	@Nullable
	@Override
	protected Object onExecute(CommandContext context) {
		return deleteByPath(context);
	}

	public DeleteByPath(Context context, String params) {
		super(params);
		this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	protected Integer deleteByPath(CommandContext context) {
		// The path is matched by selection at the base URI, unlike DeleteAccountFiles and
		// ReadCacheInfo, which append the path to the URI.
		return this.context.getContentResolver().delete(
				ImageRequest.CONTENT_URI,
				"_data = ?",
				new String[] {(String) getParams()}
		);
	}
}
