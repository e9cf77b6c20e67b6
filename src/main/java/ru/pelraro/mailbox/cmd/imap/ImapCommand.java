/*
 * Base for IMAP commands that run against an IMAPStore. onExecute calls executeCommand, which
 * checks the connection, runs the subclass's execute and maps the outcome to a CommandStatus:
 * BAD_SESSION when not connected, OK with the result, ERROR on MessagingException or IOException,
 * and CANCELLED on CancelledException. That status becomes the command's result, and
 * getAuthorizationStatus reads it back. It also provides folder close helpers and a lazily created
 * values converter.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.support.annotation.NonNull;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.AttachmentsUploadCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.ReusePolicy;
import ru.pelraro.mailbox.cmd.server.AuthFailureInfo;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.mailbox.cmd.server.CommandApiFactories;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ProtocolAnnotation(protocol = "IMAP", apiFactory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "ImapCommand", logLevel = Level.D)
abstract class ImapCommand<P, V> extends AttachmentsUploadCommand<P, V> implements AuthorizationAwareCommand {
    private static final Log LOG = Log.getLog(ImapCommand.class);
    private final IMAPStore store;
    private ImapValuesConverter converter;

    @Override
    protected Object onExecute(CommandContext context) {
        CommandStatus<? extends V> status = executeCommand(context);
        // The status itself is stored as the result through an unchecked cast to V.
        // getAuthorizationStatus depends on the result being a CommandStatus.
        setResult((V) status);
        onExecutionComplete();
        return status;
    }

    /**
     * Runs once the command's status is its result.
     */
    protected void onExecutionComplete() {
    }

    public ImapCommand(P param, IMAPStore store) {
        super(param);
        this.store = store;
    }

    protected abstract V execute(IMAPStore store) throws MessagingException, IOException, CancelledException;

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        // Every subclass that does not override this runs on the executor looked up under "IMAP".
        return context.getSingleCommandExecutor("IMAP");
    }

    @NonNull
    @Override
    protected ReusePolicy getReusePolicy() {
        return new ReusePolicy.ClassReusePolicy(this, ImapSessionCacheController.class);
    }

    public IMAPStore getStore() {
        return store;
    }

    protected CommandStatus<? extends V> executeCommand(CommandContext context) {
        CommandStatus<? extends V> status = null;
        try {
            if (!isSessionConnected()) {
                // When the store is null or disconnected, execute is never called. The failure
                // info carries this class's IMAP protocol annotation.
                status = new CommandStatus.BAD_SESSION<V>(new AuthFailureInfo(null, getServerAnnotation(), null));
            } else {
                V result = execute(store);
                getParamsForLogger().put("result", "OK");
                status = new CommandStatus.OK<>(result);
            }
        } catch (MessagingException | IOException e) {
            getParamsForLogger().put("result", e.getClass().toString());
            LOG.e("Error in " + getLoggerParamName(), e);
            status = new CommandStatus.ERROR<>();
        } catch (CancelledException e) {
            getParamsForLogger().put("result", "CANCELLED");
            LOG.i("Command " + this + " cancelled");
            e.printStackTrace();
            status = new CommandStatus.CANCELLED<>();
        }

        return status;
    }

    protected boolean isSessionConnected() {
        return store != null && store.isConnected();
    }

    /**
     * This throws CancelledException, which executeCommand
     * turns into CANCELLED.
     */
    protected void throwIfCancelled() throws CancelledException {
        if (isCancelled()) {
            throw new CancelledException();
        }
    }

    /**
     * Synchronized lazy creation gives each command instance exactly one converter, even when it
     * is called from several threads.
     */
    public synchronized ImapValuesConverter getValuesConverter() {
        if (converter == null) {
            converter = new ImapValuesConverter();
        }
        return converter;
    }

    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        return (CommandStatus<?>) getResult();
    }

    /**
     * Reads the annotation from ImapCommand itself, so every subclass reports the same protocol.
     */
    public static ProtocolAnnotation getServerAnnotation() {
        return ImapCommand.class.getAnnotation(ProtocolAnnotation.class);
    }

    @SuppressWarnings({"WeakerAccess"})
    protected static class CancelledException extends Exception {

        private static final long serialVersionUID = 119727198582332879L;
    }

    @SuppressWarnings("deprecation")
    protected void closeFolder(Folder folder) throws MessagingException {
        closeFolderIfOpen(folder, /*expunge*/false);
    }

    protected void expungeAndCloseFolder(Folder folder) throws MessagingException {
        closeFolderIfOpen(folder, /*expunge*/true);
    }

    private void closeFolderIfOpen(final Folder folder, final boolean expunge) throws MessagingException {
        // The folder is closed only when it is open, so these helpers can be called from a finally
        // block even after open failed.
        if (folder.isOpen()) {
            folder.close(expunge); // expunge = true means that deleted messages will be purged
        }
    }

    @Override
    public String getLoggerParamName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getLoggerEventName() {
        return "Imap_Request";
    }
}
