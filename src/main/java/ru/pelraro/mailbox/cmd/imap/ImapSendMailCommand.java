/*
 * Sends a message over IMAP as a chain of child commands, each queued by a callback when the
 * previous one ends. The constructor queues only the provider login command and registers
 * callbacks that store its ContentHost, the composed MimeMessage and the uploaded attachment list,
 * which the factories read when they build later commands. A ChainedCommandFactory is a completion
 * callback that adds its target command. A SizedCommandFactory also relays that command's progress
 * through this object and, when it ends, advances bytesOffset by its estimate, so progress grows
 * toward totalSize. FinalizeCallback ends with OK or queues deletion of the sending-mode message.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.ImapAccountManagerFactory;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.settings.SentMsgImapSettingsActivity;
import ru.pelraro.mailbox.cmd.BaseMailCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandDispatcher;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ObserverList;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.SendMailCallbackTarget;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.utils.IdGenerator;

class ImapSendMailCommand extends BaseMailCommand implements ProgressObserver, ObservableCommand, SendMailCallbackTarget {

    private final MailboxContext mailboxContext;
    private final SendMailParameters parameters;
    private final Context context;
    /**
     * Set only when ImapProviderWrapperCommand returns OK; otherwise it stays null, and the
     * compose and send commands are built with null.
     */
    private ContentHost loginResult;
    /**
     * Null until ComposeMessageCommand reports OK; once it is set, the size estimates switch from
     * attachment sizes to the message's own size.
     */
    private MimeMessage message;

    ImapSendMailCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters, ImapAccountManager accountManager) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        SendMailEditableParameters editableParameters = parameters.edit(mailboxContext);
        // Set on the edited parameters before any child command exists, so the compose command
        // built later sees this id.
        editableParameters.setUniqueMessageId(IdGenerator.generate(8));
        // The caller's listener becomes an observer of this command, so it receives the rebased
        // progress from notifyProgress rather than raw child values.
        if (editableParameters.getProgressListener() != null) {
            addObserver(editableParameters.getProgressListener());
        }
        this.parameters = editableParameters;
        // These class-keyed callbacks fill loginResult, the editor's uploaded list and message as
        // the matching commands finish with OK.
        registerCallback(ImapProviderWrapperCommand.class, new CommandResultCallback());
        registerCallback(ImapLoadAttachmentsCommand.class, new AttachmentsResultCallback());
        registerCallback(ComposeMessageCommand.class, new MessageLoadedCallback<MimeMessage>());
        // This is the only command added up front; every later step is added by a completion
        // callback.
        addCommand(new ImapProviderWrapperCommand(context, mailboxContext, accountManager));
    }

    ImapSendMailCommand(Context context, MailboxContext mailboxContext, SendMailParameters parameters) {
        // Uses the account manager that the factory returns for this context.
        this(context, mailboxContext, parameters, ImapAccountManagerFactory.getAccountManager(context));
    }

    /**
     * Holds this command's own observers; the ObservableCommand methods below forward to it, and
     * progress reaches those observers only through notifyProgress.
     */
    private final ObservableCommand<AttachmentsUploader.ProgressData> syncResult = new ObserverList<AttachmentsUploader.ProgressData>();
    /**
     * Holds every SizedCommandFactory registered through registerSizedCallback;
     * recalculateTotalSize sums them, and the list is changed and read under this object's
     * monitor.
     */
    private final List<SizedCommandFactory<?, ?, ?, ?>> sizedCommands = new ArrayList<SizedCommandFactory<?, ?, ?, ?>>();

    /**
     * Sum of the estimates of the sized steps that have finished; child progress is added to it
     * before it is reported.
     */
    private long bytesOffset;
    private long totalSize;

    @Override
    public void updateProgress(Object data) {
        reportProgress((AttachmentsUploader.ProgressData) data);
    }

    public void reportProgress(AttachmentsUploader.ProgressData data) {
        // A child's progress is relative to its own step, so the finished steps' total is added:
        // with bytesOffset 15000 and a child at 2000, observers see 17000.
        notifyProgress(new AttachmentsUploader.ProgressData(bytesOffset + data.getProgress(), data.getAttachName(), data.canStopProgress()));
    }

    @Override
    public void addObserver(ProgressObserver progressObserver) {
        syncResult.addObserver(progressObserver);
    }

    @Override
    public void removeObserver(ProgressObserver progressObserver) {
        syncResult.removeObserver(progressObserver);
    }

    @Override
    public List<ProgressObserver<AttachmentsUploader.ProgressData>> getObservers() {
        return syncResult.getObservers();
    }

    @Override
    public void notifyObservers(Object data) {
        // Unlike updateProgress, this forwards the data without adding bytesOffset.
        notifyProgress((AttachmentsUploader.ProgressData) data);
    }

    public void notifyProgress(AttachmentsUploader.ProgressData data) {
        syncResult.notifyObservers(data);
    }

    @Override
    public synchronized long getTotalSize() {
        return totalSize;
    }

    /**
     * Recomputed from the current estimates, which change once message is set; for example,
     * estimates of 5000 and 27288 give a totalSize of 32288.
     */
    private synchronized long recalculateTotalSize() {
        long result = 0;
        for (SizedCommandFactory<?, ?, ?, ?> sizedCommand : sizedCommands) {
            result += sizedCommand.estimateSize();
        }
        totalSize = result;
        return result;
    }

    protected class CommandResultCallback implements CommandDispatcher.CommandCallback<ImapProviderWrapperCommand, Object> {

        @Override
        public void onCommandComplete(CommandDispatcher.CommandRegistrar registrar, ImapProviderWrapperCommand command, Object result) {
            handleLoginResult(registrar, command, result);
        }

        public void handleLoginResult(CommandDispatcher.CommandRegistrar registrar, ImapProviderWrapperCommand command, Object result) {
            if (result instanceof CommandStatus.OK) {
                // The data is cast to ContentHost unchecked; a result other than OK leaves
                // loginResult as it was.
                loginResult = ((CommandStatus.OK<ContentHost>) result).getData();
            }
        }
    }

    /**
     * Pairs a registration with the class of the command it targets, so the next factory or
     * callback can be keyed on that command's completion.
     */
    public class CallbackRegistrar<C extends Command<?,R>, R> implements CommandDispatcher.CommandRegistration {

        private final CommandDispatcher.CommandRegistration registrar;
        private final Class<C> commandClass;

        public CallbackRegistrar(CommandDispatcher.CommandRegistration registrar, Class<C> commandClass) {
            this.registrar = registrar;
            this.commandClass = commandClass;
        }

        protected <C2 extends Command<?, R2>, R2> CallbackRegistrar<C2, R2> chainCallback(ChainedCommandFactory<C, R, C2, R2> callback) {
            // Registers the factory for commandClass's completion and returns a registrar for the
            // factory's own target, so steps can be chained one after another.
            return ImapSendMailCommand.this.registerSizedCallback(commandClass, callback);
        }

        protected CommandDispatcher.CommandRegistration attachCallback(
                CommandDispatcher.CommandCallback<? super C, R> callback) {
            // A plain callback added here takes no part in size or progress accounting.
            return ImapSendMailCommand.this.registerCallback(commandClass, callback);
        }
    }

    protected class ImapFetchCommandFactory<C extends Command<?, R>, R> extends FlaggedCommandFactory {
        public ImapFetchCommandFactory(long folderId, Flags.Flag... flags) {
            super(ImapAppendMessageGroup.class, flags, folderId);
        }

        @Override
        protected ImapAppendMessageGroup createCommand() {
            return createFetchCommand();
        }

        /**
         * With no target id the append goes by folder id; with one it goes by target id. getTargetId is
         * always null as built here, so the folder id branch is the one taken.
         */
        protected ImapAppendMessageGroup createFetchCommand() {
            ImapAppendMessageGroup result;
            String targetId = getTargetId();
            if (targetId == null) {
                // message is read when the command is built, not when the factory is created, so
                // it holds whatever MessageLoadedCallback has stored by then.
                result = new ImapAppendMessageGroup(context, mailboxContext, getFolderId(), message, getFlags());
            } else {
                result = new ImapAppendMessageGroup(context, mailboxContext, targetId, message, getFlags());
            }
            return result;
        }

    }

    protected class ImapFlagsCommandFactory<C extends Command<?, R>, R> extends FlaggedCommandFactory {
        public ImapFlagsCommandFactory(long folderId, Flags.Flag... flags) {
            super(ImapAppendIfAbsentGroup.class, flags, folderId);
        }

        @Override
        protected ImapAppendIfAbsentGroup createCommand() {
            return createFlagsCommand();
        }

        protected ImapAppendIfAbsentGroup createFlagsCommand() {
            // Builds the append-if-absent group with the message as it is stored when this step
            // starts.
            return new ImapAppendIfAbsentGroup(context, mailboxContext, getFolderId(), message, getFlags());
        }

    }

    public abstract class FlaggedCommandFactory<C extends Command<?, R>, R, C2 extends ImapAppendMessageGroup> extends SizedCommandFactory<C, R, C2, Object> {
        private final Flags.Flag[] flags;
        private final long folderId;
        private final String targetId;

        public FlaggedCommandFactory(Class<C2> commandClass, Flags.Flag[] flags, long folderId) {
            super(commandClass);
            // The flags are copied on the way in and again in getFlags, so neither the caller's
            // array nor a returned array can change the stored flags.
            this.flags = Arrays.copyOf(flags, flags.length);
            this.folderId = folderId;
            this.targetId = null;
        }

        protected long getFolderId() {
            return folderId;
        }

        public String getTargetId() {
            return targetId;
        }

        protected Flags.Flag[] getFlags() {
            return Arrays.copyOf(flags, flags.length);
        }

        @Override
        public long estimateSize() {
            // Before the message is composed, the estimate is the uploaded plus local attachment
            // sizes, for example 10000 + 5000 = 15000; afterwards it is message.getSize(), or 0 if
            // that throws.
            if (message == null) {
                AttachmentsEditor editor = parameters.getAttachmentsEditor();
                long attachSize = editor.getAttachmentsSize(editor.getUploadedAttachments());
                attachSize += editor.getAttachmentsSize(editor.getLocalAttachments());
                return attachSize;
            }
            try {
                return message.getSize();
            } catch (MessagingException e) {
                return 0;
            }
        }
    }

    protected class MessageLoadedCallback<T extends MimeMessage> extends StatusResultCallback<T> {

        @Override
        protected void onResult(CommandDispatcher.CommandRegistrar registrar, T result) {
            message = result;
            // message is stored before the total is recalculated, so the total uses the composed
            // message's size; the new total is passed in a progress update at the current offset.
            notifyProgress(new AttachmentsUploader.ProgressData(bytesOffset, null, recalculateTotalSize()));
        }

    }

    protected class AttachmentsResultCallback extends OkResultCallback {

        @Override
        protected void onOkResult(CommandStatus.OK status) {
            AttachmentsEditor attachmentsEditor = parameters.getAttachmentsEditor();
            // The local and remote lists are emptied and the uploaded list is replaced by the
            // result, so later estimates, which sum uploaded and local sizes, count each
            // attachment once.
            attachmentsEditor.setLocalAttachments(new ArrayList());
            attachmentsEditor.setRemoteAttachments(new ArrayList());
            attachmentsEditor.setUploadedAttachments((List) status.getData());
        }

    }

    private abstract class StatusResultCallback<S> implements CommandDispatcher.CommandCallback {

        @Override
        public void onCommandComplete(CommandDispatcher.CommandRegistrar registrar, Command command, Object status) {
            // The result is cast to CommandStatus, and only an OK status reaches onResult with its
            // data.
            handleStatus(registrar, command, (CommandStatus) status);
        }

        public void handleStatus(CommandDispatcher.CommandRegistrar registrar, Command<?, CommandStatus<S>> command, CommandStatus<S> status) {
            if (status instanceof CommandStatus.OK) {
                onResult(registrar, status.getData());
            }
        }

        protected abstract void onResult(CommandDispatcher.CommandRegistrar registrar, S result);
    }


    private abstract class OkResultCallback implements CommandDispatcher.CommandCallback<ImapCommandGroup, Object> {

        @Override
        public void onCommandComplete(CommandDispatcher.CommandRegistrar registrar, ImapCommandGroup command, Object result) {
            handleResult(registrar, command, result);
        }

        /**
         * Final, so subclasses only ever see OK results; all other results are ignored.
         */
        public final void handleResult(CommandDispatcher.CommandRegistrar registrar, ImapCommandGroup command, Object result) {
            if (result instanceof CommandStatus.OK) {
                onOkResult((CommandStatus.OK) result);
            }
        }

        protected abstract void onOkResult(CommandStatus.OK status);
    }

    /**
     * Shorthand that chains a sized factory off the completion of the provider login command.
     */
    protected <C extends Command<?, R>, R> CallbackRegistrar<C, R> registerLoginCallback(
            ChainedCommandFactory<ImapProviderWrapperCommand, Object, C, R> callback) {
        return registerSizedCallback(ImapProviderWrapperCommand.class, callback);
    }

    protected class ImapCommandFactory<C extends Command<?, R>, R> extends ChainedCommandFactory {
        protected ImapCommandFactory() {
            super(ComposeMessageCommand.class);
        }

        @Override
        protected ComposeMessageCommand createCommand() {
            return createSyncCommand();
        }

        protected ComposeMessageCommand createSyncCommand() {
            // Built with loginResult as it stands when this step starts, which is null if the
            // login command did not return OK.
            return new ComposeMessageCommand(loginResult, parameters, context);
        }

    }

    protected class MessageCommandFactory<C extends Command<?,R>, R> extends SizedCommandFactory {

        @Override
        protected ImapSendMessageCommand createCommand() {
            return createSendCommand();
        }

        protected MessageCommandFactory() {
            super(ImapSendMessageCommand.class);
        }

        protected ImapSendMessageCommand createSendCommand() {
            // message and loginResult are both read at build time, so this step relies on the
            // compose and login steps having stored them.
            return new ImapSendMessageCommand(context, message, loginResult);
        }

        @Override
        public long estimateSize() {
            // For example, with uploaded attachments totalling 10000 bytes in two entries and one
            // local attachment of 5000, the estimate before the message exists is 15000 + 3 * 4096
            // = 27288.
            if (message == null) {
                AttachmentsEditor editor = parameters.getAttachmentsEditor();
                long attachSize = editor.getAttachmentsSize(editor.getUploadedAttachments());
                attachSize += editor.getAttachmentsSize(editor.getLocalAttachments());
                // reserve 4096 bytes per attachment on top of the attachment sizes
                return attachSize + (editor.getUploadedAttachments().size() + editor.getLocalAttachments().size()) * 4096;
            }
            try {
                return message.getSize();
            } catch (MessagingException e) {
                return 0;
            }
        }
    }

    protected class AttachmentsCommandFactory<C extends Command<?,R>, R> extends SizedCommandFactory {

        @Override
        protected ImapLoadAttachmentsCommand createCommand() {
            return createAttachmentsCommand();
        }

        protected AttachmentsCommandFactory() {
            super(ImapLoadAttachmentsCommand.class);
        }

        protected ImapLoadAttachmentsCommand createAttachmentsCommand() {
            // Local attachments come first, then remote ones; the path suffix is the sending-mode
            // message id.
            List attachmentInfos = new ArrayList();
            attachmentInfos.addAll(parameters.getAttachmentsEditor().getLocalAttachments());
            attachmentInfos.addAll(parameters.getAttachmentsEditor().getRemoteAttachments());
            String pathSuffix = parameters.getSendingModeMessageId();
            return new ImapLoadAttachmentsCommand(context, mailboxContext, attachmentInfos, pathSuffix);
        }


        @Override
        public long estimateSize() {
            // Only local attachment sizes count toward this step, and bytesOffset grows by this
            // amount when the step ends.
            AttachmentsEditor editor = parameters.getAttachmentsEditor();
            return editor.getAttachmentsSize(editor.getLocalAttachments());
        }

    }

    protected class ValuesCommandFactory<C extends Command<?,R>, R> extends ChainedCommandFactory {

        @Override
        protected ImapValuesCommand createCommand() {
            return createValuesCommand();
        }

        protected ValuesCommandFactory() {
            super(ImapValuesCommand.class);
        }

        protected ImapValuesCommand createValuesCommand() {
            // The payload is derived from the sending-mode message id; this factory is not sized,
            // so its step adds nothing to progress or totalSize.
            ValuesPayload payload = new ImapValuesConverter().convert(parameters.getSendingModeMessageId());
            return new ImapValuesCommand(context, mailboxContext, payload);
        }

    }

    protected class FinalizeCallback<C extends Command<?, ? extends R>, R> implements CommandDispatcher.CommandCallback<C, R> {
        @Override
        public void onCommandComplete(CommandDispatcher.CommandRegistrar registrar, C command, R result) {
            String sendingModeMessageId = parameters.getSendingModeMessageId();
            // TextUtils.isEmpty is true for both null and an empty string, and in that case the
            // whole command ends with OK; otherwise a delete of that message id is queued and no
            // result is set here.
            if (TextUtils.isEmpty(sendingModeMessageId)) {
                setResult(new CommandStatus.OK<Object>());
            } else {
                registrar.addCommand(new ImapDeleteMessagesGroup(context, mailboxContext, new String[]{sendingModeMessageId}));
            }
        }
    }

    protected <C1 extends Command<?, R1>, R1, C2 extends Command<?, R2>, R2> CallbackRegistrar<C2, R2> registerSizedCallback(
            Class<? extends C1> commandClass,
            ChainedCommandFactory<C1, R1, C2, R2> callback) {
        // Uses the same monitor as getTotalSize and recalculateTotalSize, so the list and the
        // total change together.
        synchronized (this) {
            // Only sized factories join the total; plain chained factories are registered without
            // being counted.
            if (callback instanceof SizedCommandFactory) {
                sizedCommands.add((SizedCommandFactory) callback);
                recalculateTotalSize();
            }
            CommandDispatcher.CommandRegistration registrar = super.registerCallback(commandClass, callback);
            // The returned registrar is keyed on the factory's target class, so the next step
            // fires when the command built here completes.
            return new CallbackRegistrar<C2, R2>(registrar, callback.getTargetClass());
        }
    }

    public abstract class SizedCommandFactory<C1 extends Command<?, R1>, R1, C2 extends Command<?, R2> & ObservableCommand<AttachmentsUploader.ProgressData>, R2> extends ChainedCommandFactory<C1, R1, C2, R2> {

        protected SizedCommandFactory(Class<C2> commandClass) {
            super(commandClass);
        }

        @Override
        public void onCommandComplete(CommandDispatcher.CommandRegistrar registrar, C1 command, R1 result) {
            CommandDispatcher.CommandCallback<C2, R2> callback = new CommandDispatcher.CommandCallback<C2, R2>() {
                @Override
                public void onCommandComplete(CommandDispatcher.CommandRegistrar registrar, C2 command, R2 result) {
                    // The finished command stops relaying progress, and its estimate moves into
                    // the offset: a 15000-byte step takes bytesOffset from 0 to 15000.
                    command.removeObserver(ImapSendMailCommand.this);
                    bytesOffset += estimateSize();
                }
            };
            // The command is created when the previous step completes, so it reads the fields as
            // they are at that moment.
            C2 commandToRegister = createCommand();
            // Subscribed before being queued, so its first progress update is already rebased.
            commandToRegister.addObserver(ImapSendMailCommand.this);
            registrar.addCommandWithCallback(commandToRegister, callback);
        }

        public abstract long estimateSize();
    }

    public abstract class ChainedCommandFactory<C1 extends Command<?, R1>, R1, C2 extends Command<?, R2>, R2> implements CommandDispatcher.CommandCallback<C1, R1> {

        private final Class<C2> targetClass;

        protected ChainedCommandFactory(Class<C2> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public void onCommandComplete(CommandDispatcher.CommandRegistrar registrar, C1 command, R1 result) {
            // A plain chained step adds no observer and never advances bytesOffset.
            registrar.addCommand(createCommand());
        }

        protected abstract C2 createCommand();

        protected Class<C2> getTargetClass() {
            return targetClass;
        }
    }

    @NonNull
    protected FinalizeCallback<ImapSendMessageCommand, CommandStatus<CommandResult>> createSendCallback() {
        // Typed for use after the send command completes.
        return new FinalizeCallback<ImapSendMessageCommand, CommandStatus<CommandResult>>();
    }

    @NonNull
    protected FinalizeCallback<Command<?, Object>, Object> createDefaultCallback() {
        return new FinalizeCallback<Command<?, Object>, Object>();
    }

    @NonNull
    protected ImapFlagsCommandFactory<ImapSendMessageCommand, CommandStatus<CommandResult>> createFlagsFactory(long folderId, final Flags.Flag... flags) {
        return new ImapFlagsCommandFactory<ImapSendMessageCommand, CommandStatus<CommandResult>>(folderId, flags);
    }

    @NonNull
    protected ImapFetchCommandFactory<ComposeMessageCommand, CommandStatus<? extends MimeMessage>> createFetchFactory(long folderId, final Flags.Flag... flags) {
        return new ImapFetchCommandFactory<ComposeMessageCommand, CommandStatus<? extends MimeMessage>>(folderId, flags);
    }

    @NonNull
    protected MessageCommandFactory<ComposeMessageCommand, CommandStatus<? extends MimeMessage>> createMessageFactory() {
        return new MessageCommandFactory<ComposeMessageCommand, CommandStatus<? extends MimeMessage>>();
    }

    @NonNull
    protected ImapCommandFactory<ImapLoadAttachmentsCommand, Object> createSyncFactory() {
        return new ImapCommandFactory<ImapLoadAttachmentsCommand, Object>();
    }

    @NonNull
    protected ImapCommandFactory<ImapProviderWrapperCommand, Object> createLoginFactory() {
        // Same compose factory as createSyncFactory; only the declared source type differs.
        return new ImapCommandFactory<ImapProviderWrapperCommand, Object>();
    }

    @NonNull
    protected AttachmentsCommandFactory<ImapProviderWrapperCommand, Object> createUploadFactory() {
        return new AttachmentsCommandFactory<ImapProviderWrapperCommand, Object>();
    }

    @NonNull
    protected ValuesCommandFactory<ImapAppendIfAbsentGroup, Object> createValuesFactory() {
        return new ValuesCommandFactory<ImapAppendIfAbsentGroup, Object>();
    }

    @NonNull
    protected ValuesCommandFactory<ImapSendMessageCommand, CommandStatus<CommandResult>> createSendFactory() {
        // Same values factory as createValuesFactory, typed to follow the send command.
        return new ValuesCommandFactory<ImapSendMessageCommand, CommandStatus<CommandResult>>();
    }

    protected boolean shouldSaveSentMessage(Context context, MailboxContext mailboxContext) {
        // Read per login from the sent-message settings.
        return SentMsgImapSettingsActivity.isSaveSentEnabled(context, mailboxContext.getProfile().getLogin());
    }
}
