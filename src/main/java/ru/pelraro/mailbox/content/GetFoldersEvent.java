/*
 * Loads an account's folders from the local database and hands them to the parent fragment through
 * FoldersReceiver.setFolders. access runs a one-command LoadFolderOrdered batch through the
 * arbiter and observes completion on CallbackExecutor. It then passes the group to
 * onCommandComplete, and onComplete checks the result and delivers the list.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.fragments.mailbox.AccessibleFragment;
import ru.pelraro.fragments.mailbox.FoldersReceiver;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CallbackExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.Observer;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandGroup;
import ru.pelraro.mailbox.cmd.database.DatabaseStatusChecker;
import ru.pelraro.mailbox.cmd.database.LoadFolderOrdered;

public abstract class GetFoldersEvent<T extends Fragment & FoldersReceiver & AccessibleFragment & AccessibilityErrorDelegateFactory> extends FragmentAccessEventBase<T> {
    private static final long serialVersionUID = -4528059396740441892L;

    private final String mAccount;

    protected GetFoldersEvent(T parent, String account) {
        super(parent);
        mAccount = account;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        // The command gets its context from the fragment's activity, while the arbiter uses the
        // app context from getAppContextOrThrow.
        final CommandGroup cmd = DatabaseCommandGroup.createBatch(new LoadFolderOrdered(getFragmentOrThrow().getActivity().getApplication(), mAccount, "index"));
        cmd.execute(ArbiterProvider.from(getAppContextOrThrow())).observe(CallbackExecutor.get(), new Observer<Object>() {
            @Override
            public void onComplete() {
                onCommandComplete(cmd);
            }
        });
    }

    @Override
    public void onComplete(@NonNull T parent, Command cmd) {
        super.onComplete(parent, cmd);
        if (cmd instanceof DatabaseCommandGroup) {
            // Folders are delivered only for a LoadFolderOrdered group with an OK status; in any
            // other case setFolders is not called.
            if (((DatabaseCommandGroup) cmd).getCommandClass().equals(LoadFolderOrdered.class) && DatabaseStatusChecker.statusOK(cmd.getResult())) {
                // The raw list goes to setFolders without a null check or element typing.
                final List list = ((AsyncDbHandler.CommonResponse) cmd.getResult()).getList();
                parent.setFolders(list);
            }
        }
    }
}
