/*
 * Calls release on one ImageRequest with the Android context, on the "CACHE_IO" executor, and
 * returns null.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class ReleaseEntry extends Command {
	private final Context context;

	@Nullable
	@Override
	protected Object onExecute(CommandContext context) {
		return release(context);
	}

	/**
	 * The ImageRequest comes first and the Context second, which is the reverse of every other
	 * constructor in this package.
	 */
	public ReleaseEntry(ImageRequest params, Context context) {
		super(params);
		this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	protected Void release(CommandContext context) {
		((ImageRequest) getParams()).release(this.context);
		// Any exception thrown by release propagates, and a normal run always yields null.
		return null;
	}
}
