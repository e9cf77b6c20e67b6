/*
 * Asks a BitmapCache to flush itself with the command's Android context, on the "CACHE_IO"
 * executor. The result starts as NOT_EXECUTED and becomes OK once flush returns.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;

public class FlushCache extends Command {
	private final Context context;

	@Override
	@Nullable
	protected Object onExecute(CommandContext context) {
		return flush(context);
	}

	public FlushCache(Context context, @NonNull BitmapCache params) {
		super(params);
		// The NOT_EXECUTED result stays in place until the command has run.
		setResult(new CommandStatus.NOT_EXECUTED<>());
		this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	protected CommandStatus flush(CommandContext context) {
		((BitmapCache) getParams()).flush(this.context);
		// OK is reached only when flush returns without throwing. The flush uses the Context
		// field, not the CommandContext argument of the same name.
		return new CommandStatus.OK<>();
	}
}
