/*
 * Loads all filters of one account from the local database and passes them to a hook that
 * subclasses implement. access runs a one-command GetFiltersCommand batch through the arbiter and
 * sends completion through onCommandComplete to onComplete.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CallbackExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.Observer;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandGroup;
import ru.pelraro.mailbox.cmd.database.DatabaseStatusChecker;
import ru.pelraro.mailbox.cmd.database.GetFiltersCommand;

public abstract class GetFiltersEvent<T extends BaseMailboxFragment> extends FragmentAccessEvent<T> {
	private static final long serialVersionUID = -2495225151232597907L;

	private final String mAcc;

	protected GetFiltersEvent(T parent, String acc) {
		super(parent);
		mAcc = acc;
	}

	@Override
	public void access(AccessCallBackHolder holder) throws AccessibilityException {
		final CommandGroup commandGroup = DatabaseCommandGroup.createBatch(new GetFiltersCommand(getAppContextOrThrow(), mAcc));
		commandGroup.execute(ArbiterProvider.from(getAppContextOrThrow())).observe(CallbackExecutor.get(), new Observer<Object>() {
			@Override
			public void onComplete() {
				onCommandComplete(commandGroup);
			}
		});
	}

	@Override
	public void onComplete(@NonNull T parent, Command cmd) {
		super.onComplete(parent, cmd);
		// Only the result status is checked here, not the command class, before the result is cast
		// to CommonResponse.
		if (DatabaseStatusChecker.statusOK(cmd.getResult())) {
			List<Filter> filters = ((AsyncDbHandler.CommonResponse) cmd.getResult()).getList();
			// A null list becomes an empty list, so the hook always receives a non-null list. A
			// failed status skips the hook entirely.
			onFiltersLoadingCompleted(parent, filters == null ? Collections.<Filter>emptyList() : filters);
		}
	}

	protected abstract void onFiltersLoadingCompleted(@NonNull T parent, @NonNull List<Filter> filters);
}
