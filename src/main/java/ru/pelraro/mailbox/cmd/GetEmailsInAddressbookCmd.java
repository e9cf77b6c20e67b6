/*
 * Runs one database subcommand that finds which emails, selected by mail ids or by thread ids, are
 * in the address book, and keeps the resulting set. The two factories build the matching
 * subcommand from the mailbox login, plus the folder id for threads, and hand it to the
 * constructor. The constructor registers the observer and queues that subcommand. onExecuteCommand
 * stores the set from a valid response. getResultFromFuture wraps the wait with progress events,
 * so observers are asked to show progress only when the result takes more than one second.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.GetEmailsInAddressbookBase;
import ru.pelraro.mailbox.cmd.database.GetEmailsInAddressbookByMailIds;
import ru.pelraro.mailbox.cmd.database.GetEmailsInAddressbookByThreadsIds;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetEmailsInAddressbookCmd")
public class GetEmailsInAddressbookCmd extends BaseMailboxCommand implements ObservableCommand {

    private static final Log LOG = Log.getLog(SyncMessagesRequest.class);
    /**
     * Stays empty unless a valid response arrives, so callers get an empty set when nothing was
     * found or the query failed.
     */
    private Set<String> addressbookEmails = new HashSet<String>();
    /**
     * CopyOnWriteArrayList lets observers be added or removed while notifyProgress iterates,
     * without ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ProgressObserver<ProgressData>> observers = new CopyOnWriteArrayList<ProgressObserver<ProgressData>>();

    public enum ProgressData{
        STARTED,
        NEED_SHOW_PROGRESS,
        FINISH;
    }

    @Override
    public void notifyObservers(Object arg) {
        // The argument must be a ProgressData; any other type throws ClassCastException.
        notifyProgress((ProgressData) arg);
    }

    GetEmailsInAddressbookCmd(Context context, MailboxContext mailboxContext, ProgressObserver<ProgressData> observer, GetEmailsInAddressbookBase getEmailsInAddressbookByMailIds) {
        super(context, mailboxContext);
        // A null observer is stored as is; notifyProgress skips it.
        addObserver(observer);
        addCommand(getEmailsInAddressbookByMailIds);
    }

    public static GetEmailsInAddressbookCmd newByMailIds(Context context, MailboxContext mailboxContext, ProgressObserver<ProgressData> observer, String[] ids) {
        final String login = mailboxContext.getProfile().getLogin();
        final GetEmailsInAddressbookBase.AddressParams params = new GetEmailsInAddressbookBase.AddressParams(login, ids);
        final GetEmailsInAddressbookByMailIds task = new GetEmailsInAddressbookByMailIds(context, params);
        return new GetEmailsInAddressbookCmd(context, mailboxContext, observer, task);
    }

    public static GetEmailsInAddressbookCmd newByThreadIds(Context context, MailboxContext mailboxContext, ProgressObserver<ProgressData> observer, String[] ids) {
        final String login = mailboxContext.getProfile().getLogin();
        final long folder = mailboxContext.getFolderId();
        final GetEmailsInAddressbookByThreadsIds.Params params = new GetEmailsInAddressbookByThreadsIds.Params(login, folder, ids);
        final GetEmailsInAddressbookByThreadsIds task = new GetEmailsInAddressbookByThreadsIds(context, params);
        return new GetEmailsInAddressbookCmd(context, mailboxContext, observer, task);
    }

    public Set<String> getAddressbookEmails(){
        return addressbookEmails;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        final T result = super.onExecuteCommand(command, context);
        if (command instanceof GetEmailsInAddressbookBase) {
            final AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            // A null object or a failed flag leaves the set from before untouched.
            if (response != null && isValidResponse(response)) {
                // The unchecked cast relies on the subcommand putting a Set<String> into the
                // response object.
                addressbookEmails = (Set<String>) response.getObj();
                LOG.d("in addressbook emails =" + Arrays.toString(addressbookEmails.toArray()));
            }
        }
        return result;
    }

    private boolean isValidResponse(AsyncDbHandler.CommonResponse response) {
        return response.getObj() != null && !response.isFailed();
    }

    @Nullable
    @Override
    protected <T> T getResultFromFuture(Future<T> future) {
        // STARTED and FINISH are always sent, even on error paths; NEED_SHOW_PROGRESS is sent only
        // after a timeout.
        notifyProgress(ProgressData.STARTED);
        T taskResult = null;
        try {
            // A query that finishes in 300 ms yields only STARTED then FINISH, so no progress
            // indicator is requested.
            taskResult = future.get(1L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            setResult(new CommandStatus.ERROR(e));
            // On failure the status is recorded, the remaining commands are dropped, and null is
            // returned.
            removeAllCommands();
        } catch (CancellationException e) {
            e.printStackTrace();
            setResult(new CommandStatus.CANCELLED<>());
            removeAllCommands();
        } catch (TimeoutException e) {
            notifyProgress(ProgressData.NEED_SHOW_PROGRESS);
            // After the one-second timeout, the superclass wait is used on the same future.
            taskResult = super.getResultFromFuture(future);
        }
        notifyProgress(ProgressData.FINISH);
        return taskResult;
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        observers.remove(observer);
    }

    @Override
    public List<ProgressObserver<ProgressData>> getObservers() {
        return observers;
    }

    public void notifyProgress(ProgressData data) {
        for (ProgressObserver<ProgressData> observer : observers) {
            if (observer != null) {
                observer.updateProgress(data);
            }
        }
    }
}
