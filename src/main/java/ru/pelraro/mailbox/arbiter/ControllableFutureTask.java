package ru.pelraro.mailbox.arbiter;

import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandController;

/**
 * The task of a command that an executor caches under its reuse key. It tells the command's
 * controller when it starts and when it ends (done, failed or cancelled), and records when it
 * ran.
 */
public class ControllableFutureTask<R> extends PrioritizedFutureTask<R> {

    private final Command<?, ?> command;
    private final CommandController controller;
    private final CommandController.Listener listener;
    private volatile long startTime;
    private volatile long finishTime;

    public ControllableFutureTask(Callable<R> callable, Command<?, ?> command, CommandController controller,
                                  CommandController.Listener listener) {
        super(callable);
        this.command = command;
        this.controller = controller;
        this.listener = listener;
    }

    public Command<?, ?> getCommand() {
        return command;
    }

    public void notifyStarted() {
        controller.onCommandStarted(command, this);
    }

    @Override
    protected void done() {
        controller.onCommandFinished(command, this, listener);
        super.done();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }
}
