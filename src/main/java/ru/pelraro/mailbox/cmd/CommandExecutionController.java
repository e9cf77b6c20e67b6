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

            @Override
            public void execute(Command<?, ?> command) {
                listener.executeWith(command);
            }
        });
    }
}
