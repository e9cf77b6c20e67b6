/*
 * Loads one filter by id and account from the local database and hands it to the parent fragment,
 * which must also implement OnCompleteListener. access runs a one-command batch through the
 * arbiter, observes completion on CallbackExecutor and passes the group to onCommandComplete;
 * onComplete then unpacks the filter.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CallbackExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.Observer;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandGroup;
import ru.pelraro.mailbox.cmd.database.DatabaseStatusChecker;
import ru.pelraro.mailbox.cmd.database.GetFilterCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;

public class GetFilterEvent<T extends BaseMailboxFragment & GetFilterEvent.OnCompleteListener> extends FragmentAccessEvent<T> {
	private static final long serialVersionUID = 2705462689401343970L;

	private final String mId;

	private final String mAccount;

	public GetFilterEvent(T parent, AccountIdParams<String> filterId) {
		super(parent);
		// Only the id and account strings are kept; access builds a fresh AccountIdParams from
		// them.
		mId = filterId.getId();
		mAccount = filterId.getAccount();
	}

	@Override
	public void access(AccessCallBackHolder holder) throws AccessibilityException {
		final CommandGroup commandGroup = DatabaseCommandGroup.createBatch(
				new GetFilterCommand(getAppContextOrThrow(), new AccountIdParams<>(mId, mAccount)));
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
		// Acts only on a DatabaseCommandGroup that wraps GetFilterCommand and has an OK status.
		// Any other result is ignored after the base handling.
		if (cmd instanceof DatabaseCommandGroup && ((DatabaseCommandGroup) cmd).getCommandClass().equals(GetFilterCommand.class) && DatabaseStatusChecker.statusOK(cmd.getResult())) {
			Filter filter = (Filter) ((AsyncDbHandler.CommonResponse) cmd.getResult()).getItem();
			Context context = getAppContext();
			// A null filter shows a toast when a context is available. If the context is also
			// gone, onQueryComplete is called with null.
			if (filter == null && context != null) {
				Toast.makeText(context, context.getString(com.my.mail.R.string.unable_to_load_filter), Toast.LENGTH_LONG).show();
			} else {
				parent.onQueryComplete(filter);
			}
		}
	}

	public interface OnCompleteListener {
		void onQueryComplete(Filter result);
	}
}
