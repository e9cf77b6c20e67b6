/*
 * Initializes a BitmapCache with the Android context on the "CACHE_IO" executor and returns null.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;

public class InitCache extends Command {
	private final Context context;

	public InitCache(Context context, @NonNull BitmapCache storage) {
		super(storage);
		this.context = context;
	}

	@Nullable
	@Override
	protected Object onExecute(CommandContext context) {
		return initialize(context);
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	protected Void initialize(CommandContext context) {
		((BitmapCache) getParams()).init(this.context);
		// init gets the Android Context field rather than the CommandContext parameter, which
		// shares its name, and the Void result is always null.
		return null;
	}
}
