/*
 * Checks how a CompositeCommand runs its children and how a CommandDispatcher reports them. Each
 * test queues Step commands, runs the group on a fresh RequestArbiter and waits on the returned
 * future. Every Step writes its name and the name of the thread it ran on to the shared log, so
 * the assertions see both the order and the executor of each child. A Step built to fail throws
 * from onExecute, and the tests expect the children after it never to run. The arbiter is stopped
 * after each test so its threads end with it.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

@RunWith(RobolectricTestRunner.class)
public class CompositeCommandTest {

    /**
     * Written from the executor threads the children run on and read by the test thread after the
     * future completes, hence a concurrent list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private RequestArbiter arbiter;

    @Before
    public void setUp() {
        arbiter = new RequestArbiter(RuntimeEnvironment.getApplication(), new ExecutorFactory());
    }

    @After
    public void tearDown() {
        // Waits at most one second for the arbiter's threads to finish.
        arbiter.stop(1, TimeUnit.SECONDS);
    }

    @Test
    public void runsChildrenInOrderOnTheirExecutorsAndStopsOnAnError() throws Exception {
        final List<Object> results = new CopyOnWriteArrayList<>();
        CompositeCommand group = new CompositeCommand() {
            @Override
            protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
                // Records each child's result as text; String.valueOf turns the null that the
                // failing child c yields into "null".
                T result = super.onExecuteCommand(command, commandContext);
                results.add(String.valueOf(result));
                return result;
            }
        };
        group.addCommand(new Step("a", "DATABASE", false));
        group.addCommand(new Step("b", "FILE_IO", false));
        group.addCommand(new Step("c", "NETWORK", true));
        group.addCommand(new Step("d", "DATABASE", false));

        // The five-second limit turns a group that never completes into a failure instead of a
        // hang.
        group.execute(arbiter).get(5, TimeUnit.SECONDS);

        // d is missing because the run stops after c throws, and each child logged a thread of the
        // executor type it asked for.
        assertEquals(Arrays.asList("a on DATABASE-1", "b on FILE_IO-1", "c on NETWORK-1"), log);
        assertEquals(Arrays.asList("a", "b", "null"), results);
        // The child d that was never run is not left queued either.
        assertFalse(group.hasMoreCommands());
    }

    @Test
    public void aFailedChildMakesTheGroupResultError() throws Exception {
        CompositeCommand group = new CompositeCommand();
        group.addCommand(new Step("a", "DATABASE", true));
        group.addCommand(new Step("b", "DATABASE", false));

        Object result = group.execute(arbiter).get(5, TimeUnit.SECONDS);

        // A failing first child makes the whole group's result an ERROR status, and b is never
        // run, as the log below shows.
        assertTrue(result instanceof CommandStatus.ERROR);
        assertEquals(Collections.singletonList("a on DATABASE-1"), log);
    }

    @Test
    public void cancellingTheGroupDropsTheChildrenNotYetRun() throws Exception {
        final CompositeCommand group = new CompositeCommand();
        group.addCommand(new Step("a", "DATABASE", false) {
            @Override
            protected Object onExecute(CommandContext commandContext) {
                Object result = super.onExecute(commandContext);
                // Cancels the group from inside its running child; a still returns its result, but
                // b, queued after it, is dropped.
                group.cancel();
                return result;
            }
        });
        group.addCommand(new Step("b", "DATABASE", false));

        group.execute(arbiter).get(5, TimeUnit.SECONDS);

        assertEquals(Collections.singletonList("a on DATABASE-1"), log);
    }

    @Test
    public void dispatcherCallbackHearsEachChildAndMayQueueMore() throws Exception {
        final List<String> heard = new CopyOnWriteArrayList<>();
        CommandDispatcher dispatcher = new CommandDispatcher();
        dispatcher.registerCallback(Step.class, new CommandDispatcher.CommandCallback<Step, String>() {
            @Override
            public void onCommandComplete(CommandDispatcher.CommandRegistrar registrar, Step command, String result) {
                heard.add(result);
                if ("a".equals(result)) {
                    // Queued from the callback heard for a, c runs after b, so commands added this
                    // way go to the end of the queue.
                    registrar.addCommand(new Step("c", "FILE_IO", false));
                }
            }
        });
        dispatcher.addCommand(new Step("a", "DATABASE", false));
        dispatcher.addCommand(new Step("b", "DATABASE", false));

        dispatcher.execute(arbiter).get(5, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("a", "b", "c"), heard);
    }

    /**
     * A test command whose parameter is its name; it picks its executor by the type string given
     * and throws when built to fail. It is an inner class so it can write to the test's log.
     */
    private class Step extends Command<String, String> {
        private final String executor;
        private final boolean fails;

        Step(String name, String executor, boolean fails) {
            super(name);
            this.executor = executor;
            this.fails = fails;
        }

        @Override
        protected Object onExecute(CommandContext commandContext) {
            // Logged before the failure check so a failing step still shows which thread ran it.
            log.add(getParams() + " on " + Thread.currentThread().getName());
            if (fails) {
                throw new IllegalStateException("step " + getParams() + " failed");
            }
            return getParams();
        }

        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getSingleCommandExecutor(executor);
        }
    }
}
