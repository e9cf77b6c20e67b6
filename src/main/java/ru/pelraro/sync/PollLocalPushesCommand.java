/*
 * Polls every account stored in the local database for new mail in the folders chosen for local
 * push polling. For each account, the LocalPushPollingStrategy found through Locator returns
 * folder ids. Each folder gets its own background load command, run on the RequestArbiter and
 * awaited up to two minutes before the next folder starts. Failures are caught per folder, so one
 * bad folder does not stop the rest, and the command reports OK.
 */
package ru.pelraro.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.LocalPushPollingStrategy;
import ru.pelraro.utils.Locator;

@LogConfig(logTag = "PollLocalPushesCommand", logLevel = Level.D)
public class PollLocalPushesCommand extends Command<Object, CommandStatus<?>> {
    private static final Log log = Log.getLog(PollLocalPushesCommand.class);

    private final Context context;

    public PollLocalPushesCommand(Context context) {
        super(null);
        this.context = context;
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandContext commandContext) {
        return pollAccounts(commandContext);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getCommandGroupExecutor();
    }

    @Nullable
    protected CommandStatus<?> pollAccounts(CommandContext commandContext) {
        for (MailboxProfile account : getAccounts()) {
            syncAccount(account);
        }
        return new CommandStatus.OK<>();
    }

    /**
     * Protected, so a subclass can supply another account list.
     */
    protected List<MailboxProfile>  getAccounts() {
        return CommonDataManager.from(context).getAccountsFromDB();
    }

    private void syncAccount(MailboxProfile profile) {
        log.d("Syncing account " + profile.getLogin());
        Collection<Long> folders;
        folders = getCheckedFolderIds(profile.getLogin());
        log.d("Syncing account " + profile.getLogin() + " folders.size() = " + folders.size());

        // Folders are handled one at a time. A timeout only ends the wait here; it does not by
        // itself cancel the request.
        for (Long folder : folders) {
            try {
                LoadMailsParams<Long> params = new LoadMailsParams<>(
                        new BaseMailboxContext(profile),
                        folder,
                        0,
                        10,
                        true);
                log.d("Syncing account " + profile.getLogin() + " folderId = " + folder);
                RequestArbiter arbiter = RequestArbiter.from(context);
                SyncMailItemsCommand command = SyncCommandBuilder.fromContext(context).withInitiator(RequestInitiator.BACKGROUND).createLoadCommand(params);
                // Executes on the arbiter, not on the CommandContext given to pollAccounts.
                command.execute(arbiter)
                        .get(2, TimeUnit.MINUTES);
            } catch (NumberFormatException e) {
                log.e("error while sync" + e);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
        }
    }

    private Collection<Long> getCheckedFolderIds(String account) {
        return Locator.from(context).locate(LocalPushPollingStrategy.class).getCheckedFolders(context, account);
    }
}
