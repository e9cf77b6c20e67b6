package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

/**
 * Command dispatcher is used to bind certain callbacks to the commands.  Callbacks will be
 * executed as soon as command is complete (not before, not after).
 */
public class CommandDispatcher extends CompositeCommand {


    /**
     * Ordered so that more general class processors come before specific ones, and, for the same
     * target class, class processors come before instance processors.
     */
    private final LinkedList<CommandProcessor<?, ?>> mCommandProcessors = new LinkedList<>();

    /**
     * Add a command to be executed. Callback will be called as soon as command completes execution
     *
     * @param command  command to execute
     * @param callback a callback to call when completes
     * @param <R>      command result type
     * @param <C>      command type
     * @return registration handle
     */
    public <C extends Command<?, R>, R> CommandRegistration addCommand(C command, CommandCallback<C, R> callback) {
        @Nullable InstanceCommandProcessor<R, C> processor = new InstanceCommandProcessor<R, C>(command, callback);
        // The processor is inserted before the command is queued, under the same lock, so the
        // callback cannot miss its completion.
        synchronized (this) {
            insertProcessor(processor);
            addCommand(command);
        }
        return new ProcessorHandle(processor);
    }

    /**
     * Register a callback for all commands of this class
     *
     * @param commandClass command class to be processed
     * @param callback     callback.
     * @param <C>          command type to process, must by subclass/same class as commandClass
     * @param <R>          result type of commands
     * @return registration token
     */
    public <C extends Command<?, R>, R> CommandRegistration registerCallback(Class<? extends C> commandClass, CommandCallback<? super C, R> callback) {
        @Nullable ClassCommandProcessor<R, C> processor = new ClassCommandProcessor<R, C>(commandClass, callback);
        synchronized (this) {
            insertProcessor(processor);
        }
        return new ProcessorHandle(processor);
    }

    /**
     * Scans from the end for the last processor that precedes the new one and inserts right after
     * it. If none does, the new one goes first, so equal-ranked processors keep registration
     * order.
     */
    private void insertProcessor(CommandProcessor<?,?> newProcessor) {
        final ListIterator<CommandProcessor<?, ?>> listIterator = mCommandProcessors.listIterator(mCommandProcessors.size());
        //iterate in reverse order
        while (listIterator.hasPrevious()) {
            final CommandProcessor<?, ?> commandProcessor = listIterator.previous();
            if (commandProcessor.precedes(newProcessor)) {
                listIterator.next();
                listIterator.add(newProcessor);
                return;
            }
        }
        mCommandProcessors.addFirst(newProcessor);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T executed = super.onExecuteCommand(command, commandContext);
        final CommandRegistrarImpl registrar = new CommandRegistrarImpl();
        // Iterates over a snapshot, so callbacks may register processors without concurrent
        // modification. Those new processors are not run for the current command.
        for (CommandProcessor<?, ?> commandProcessor : copyProcessorsList()) {
            ((CommandProcessor<Command<?, T>, T>)commandProcessor).process(command, executed, registrar);
            // Once a callback cancels, the later processors in the list are skipped for this
            // command only, because each command gets a fresh registrar.
            if (registrar.isCancelled()) {
                //a callback cancelled processing, stop
                break;
            }
        }
        return executed;
    }

    @NonNull
    private synchronized List<CommandProcessor<?, ?>> copyProcessorsList() {
        return new ArrayList<CommandProcessor<?, ?>>(mCommandProcessors);
    }

    private class CommandRegistrarImpl implements CommandRegistrar {

        private boolean cancelled;

        @Override
        public <C extends Command<?, R>, R> CommandRegistration addCommandWithCallback(C command, CommandCallback<C, R> callback) {
            return CommandDispatcher.this.addCommand(command, callback);
        }

        @Override
        public void addCommand(Command<?, ?> command) {
            CommandDispatcher.this.addCommand(command);
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
        }

        public synchronized boolean isCancelled() {
            return cancelled;
        }
    }

    private abstract static class CommandProcessor<C extends Command<?, R>, R> {

        private final CommandCallback<? super C, ? super R> listener;

        protected CommandProcessor(CommandCallback<? super C, ? super R> listener) {
            this.listener = listener;
        }

        protected CommandCallback<? super C, ? super R> getCallback() {
            return listener;
        }

        public abstract Class<? extends Command> getTargetClass();

        public abstract <T> void process(Command<?,T> command, T result, CommandRegistrar registrar);

        public abstract int getPriority();

        /**
         * For the same target class, the higher or equal priority goes first, which puts the class
         * processor (1) ahead of the instance processor (0). For different classes, a superclass
         * target goes before a subclass target. Unrelated classes never precede each other.
         */
        public boolean precedes(CommandProcessor<?, ?> newProcessor) {
            return getTargetClass().equals(newProcessor.getTargetClass()) ?
                    getPriority() >= newProcessor.getPriority() :
                            getTargetClass().isAssignableFrom(newProcessor.getTargetClass());
        }
    }


    private class ProcessorHandle implements CommandRegistration {

        private final CommandProcessor<?, ?> processor;

        public ProcessorHandle(CommandProcessor<?, ?> processor) {
            this.processor = processor;
        }
    }

    private static class ClassCommandProcessor<R, C extends Command<?, R>> extends CommandProcessor<C, R> {

        private Class<? extends Command<?, R>> commandClass;

        protected ClassCommandProcessor(Class<? extends Command<?, R>> commandClass, CommandCallback<? super C, ? super R> listener) {
            super(listener);
            this.commandClass = commandClass;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> void process(Command<?, T> command, T result, CommandRegistrar registrar) {
            if (commandClass.isInstance(command)) {
                getCallback().onCommandComplete(registrar, (C) command, (R) result);
            }
        }

        @Override
        public Class<? extends Command> getTargetClass() {
            return commandClass;
        }

        @Override
        public int getPriority() {
            return 1;
        }

        @Override
        public String toString() {
            return "Class processor " + commandClass.getSimpleName() + " by " + getCallback().getClass().getSimpleName();
        }
    }

    private static class InstanceCommandProcessor<R, C extends Command<?, R>> extends CommandProcessor<C, R> {

        private C command;

        protected InstanceCommandProcessor(C command, CommandCallback<? super C, ? super R> listener) {
            super(listener);
            this.command = command;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> void process(Command<?, T> command, T result, CommandRegistrar registrar) {
            // Matches by identity, so an equal but distinct command instance does not trigger the
            // callback.
            if (command == this.command) {
                getCallback().onCommandComplete(registrar, this.command, (R) result);
            }
        }

        @Override
        public Class<? extends Command> getTargetClass() {
            // The runtime class of the command instance is used, so ordering is relative to class
            // processors of that class or its supertypes.
            return command.getClass();
        }

        @Override
        public int getPriority() {
            return 0;
        }


    }

    /**
     * Callback that receives command execution finish progress
     *
     * @param <C> type of the command
     * @param <R> result type
     */
    public interface CommandCallback<C extends Command<?, ? extends R>, R> {

        void onCommandComplete(CommandRegistrar registrar, C command, R result);
    }

    /**
     * Handle to add commands and cancel further processing
     */
    public interface CommandRegistrar {

        <C extends Command<?, R>, R> CommandRegistration addCommandWithCallback(C command, CommandCallback<C, R> callback);

        void cancel();

        void addCommand(Command<?, ?> command);
    }

    /**
     * Handle to a registered callback
     */
    public interface CommandRegistration {
    }

}
