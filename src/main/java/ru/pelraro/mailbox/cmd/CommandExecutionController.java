package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

/**
 * A controller that keeps a finished command's result cached until it releases the
 * ExecutionHandle, and can run follow-up commands through it.
 */
public abstract class CommandExecutionController extends NoOpCommandCancelListener {

    public abstract void onCommandFinished(Command<?, ?> command, Future<?> future, CommandExecutor.ExecutionHandle handle);

    @Override
    public void onCommandFinished(Command<?, ?> command, Future<?> future, final Listener listener) {
        onCommandFinished(command, future, new CommandExecutor.ExecutionHandle() {
            @Override
            public void release() {
                listener.removeFromCache();
            }

            /**
             * The follow-up command is handed to the main thread and submitted from there: the
             * controller calls this under its own lock, and submitting takes the executor's lock,
             * which a cancelAll may hold while it waits for the controller (a cancelled task
             * reports to it).
             */
            @Override
            public void execute(final Command<?, ?> command) {
                MainThreadProvider.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.executeWith(command);
                    }
                });
            }
        });
    }
}
