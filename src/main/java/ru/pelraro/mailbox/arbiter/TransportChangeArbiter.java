/*
 * Supplies one static executor, backed by a cached thread pool with "TransportChange" threads, to
 * every instance of this context, for both group and single commands.
 */
package ru.pelraro.mailbox.arbiter;

import java.util.concurrent.Executors;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.ExecutorCommandExecutor;

public class TransportChangeArbiter implements CommandContext {

    private final static CommandExecutor executor = new ExecutorCommandExecutor(Executors.newCachedThreadPool(new NamedThreadFactory("TransportChange")));

    @Override
    public CommandExecutor getCommandGroupExecutor() {
        return executor;
    }

    @Override
    public CommandExecutor getSingleCommandExecutor(String commandGroup) {
        // The group name is ignored, so single commands share the same pool as command groups.
        return executor;
    }
}
