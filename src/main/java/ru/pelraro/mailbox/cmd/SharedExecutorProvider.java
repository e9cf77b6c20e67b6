/*
 * Answers every executor request, for a group or any named type, with one static executor backed
 * by a cached thread pool shared by all instances.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Executors;

public class SharedExecutorProvider implements CommandContext {

    private static final CommandExecutor sharedExecutor = new ExecutorCommandExecutor(Executors.newCachedThreadPool());

    @Override
    public CommandExecutor getCommandGroupExecutor() {
        return sharedExecutor;
    }

    @Override
    public CommandExecutor getSingleCommandExecutor(String name) {
        return sharedExecutor;
    }
}
