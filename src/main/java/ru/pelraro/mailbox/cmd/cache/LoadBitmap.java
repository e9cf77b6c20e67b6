/*
 * Looks up a cache entry by a string key. A CommandConfig supplies both the cache and the key, and
 * the lookup runs on the "CACHE_IO" executor. It returns whatever get returns.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;

public class LoadBitmap extends Command {
	private final Context context;

	public LoadBitmap(Context context, CommandConfig<String> params) {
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
		return load(context);
	}

	@Nullable
	protected BitmapCache.Entry load(CommandContext context) {
		try {
			// The key is cast to String, so a config holding a key of another type fails here with
			// ClassCastException.
			return ((CommandConfig) getParams()).getCache().get((String) ((CommandConfig) getParams()).getKey());
		} catch (DecodeBitmapFileMemoryError.HolderException e) {
			// A HolderException raised while decoding is converted into the throwable its builder
			// produces for this Android context, and callers receive that throwable in its place.
			throw e.getBuilder().build(this.context);
		}
	}
}
