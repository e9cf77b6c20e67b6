/*
 * Deletes every image row whose account is not in a given list, so rows for the listed accounts
 * are kept, and returns the number of rows deleted. The selection gets one placeholder per account
 * so that each account is bound as an argument. It runs on the "CACHE_IO" executor.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class DeleteByAccounts extends Command {
	private final Context context;

	@Override
	@Nullable
	protected Object onExecute(CommandContext context) {
		return deleteRows(context);
	}

	public DeleteByAccounts(Context context, List<String> accounts) {
		super(accounts);
		this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	protected Integer deleteRows(CommandContext context) {
		// The list is copied into a pre-sized array, so the placeholder count and the argument
		// count are always equal.
		String[] args = new String[((List<String>) getParams()).size()];
		args = ((List<String>) getParams()).toArray(args);
		return this.context.getContentResolver().delete(ImageRequest.CONTENT_URI, buildSelection(), args);
	}

	@Nullable
	private String buildSelection() {
		String selection;
		// Example: with three accounts the selection becomes "account not in (?,?,?)". An empty
		// list gives a null selection with an empty argument array, so the delete is not filtered
		// by account at all.
		if (((List<String>) getParams()).size() > 0) { //NOTE: # of arguments is not known at compile time
			StringBuilder sb = new StringBuilder("account not in (?");
			for (int i = 1; i < ((List<String>) getParams()).size(); i++) {
				sb.append(",?");
			}
			sb.append(")");
			selection = sb.toString();
		} else {
			selection = null;
		}
		return selection;
	}
}
