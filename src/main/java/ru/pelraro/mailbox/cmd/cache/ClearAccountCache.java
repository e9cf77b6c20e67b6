/*
 * Clears one bitmap cache's memory and disk contents, then deletes the image rows stored under one
 * account, all as a command run on the "CACHE_IO" executor. ClearAccountParams carries the account
 * and the cache, and equality covers both. The constructor sets a NOT_EXECUTED result, and clear
 * returns OK only after all three steps finish.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class ClearAccountCache extends Command {

	public static class ClearAccountParams {
		private final String account;
		private final BitmapCache cache;

		public ClearAccountParams(String account, BitmapCache cache) {
			this.account = account;
			this.cache = cache;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ClearAccountParams that = (ClearAccountParams) o;

			// Two null accounts count as equal, but cache is dereferenced directly because the
			// constructor marks it @NonNull.
			return !(account != null ? !account.equals(that.account) : that.account != null) && cache.equals(that.cache);

		}

		@Override
		public int hashCode() {
			// A null account hashes as 0, which keeps hashCode consistent with the null-safe
			// equals.
			int result = account != null ? account.hashCode() : 0;
			result = 31 * result + cache.hashCode();
			return result;
		}
	}

	private final Context context;

	public ClearAccountCache(Context context, @NonNull BitmapCache storage, @Nullable String account) {
		super(new ClearAccountParams(account, storage));
		// The NOT_EXECUTED result stays in place until the command actually runs.
		setResult(new CommandStatus.NOT_EXECUTED<>());
		this.context = context;
	}

	@Nullable
	@Override
	protected Object onExecute(CommandContext context) {
		return clear(context);
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		// Every command in this package asks for the same "CACHE_IO" executor.
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	protected CommandStatus clear(CommandContext context) {
		((ClearAccountParams) getParams()).cache.clearMemory();
		// Memory is cleared before disk. An IOException from clearDisk is rethrown unchecked,
		// which skips the row deletion and the OK status.
		try {
			((ClearAccountParams) getParams()).cache.clearDisk();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		deleteAccountRows();
		return new CommandStatus.OK<>();
	}

	private void deleteAccountRows() {
		// Deletes through the content resolver, using the Android Context field rather than the
		// CommandContext argument, and discards the returned row count.
		this.context.getContentResolver().delete(ImageRequest.CONTENT_URI, "account = ?", new String[]{ ((ClearAccountParams) getParams()).account });
	}
}
