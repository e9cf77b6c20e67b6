/*
 * Exercises Command on a real RequestArbiter: the executor each command picks, delivery of results
 * and errors to observers, cancellation of a queued command, one shared run for equal commands,
 * result reuse through a CommandExecutionController, and rejection after stop. Commands write to
 * events from worker threads and callbacks write to it from the main or calling thread, so the
 * tests compare the whole list as a string. Main-thread callbacks run only when the looper is
 * idled, which Recorder.await and tearDown both do.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /**
     * Copy-on-write, because worker threads and the test thread add to it concurrently.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private RequestArbiter arbiter;

    @Before
    public void setUp() {
        arbiter = new RequestArbiter(RuntimeEnvironment.getApplication(), new ExecutorFactory());
    }

    @After
    public void tearDown() {
        arbiter.stop(1, TimeUnit.SECONDS);
        // Runs main-thread callbacks still queued when the arbiter stops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resultReachesTheMainThreadObserver() throws Exception {
        Echo echo = new Echo("hello", "NETWORK", null);
        Recorder<CommandStatus<?>> recorder = new Recorder<>();
        // With the main-thread provider, onDone is posted to the main looper, so recorder.await
        // has to idle it.
        CommandFuture<CommandStatus<?>> future = echo.execute(arbiter)
                .observe(MainThreadProvider.getMainThread(), recorder);

        CommandStatus<?> result = future.get(5, TimeUnit.SECONDS);
        recorder.await();

        assertEquals("hello", ((CommandStatus.OK<?>) result).getData());
        assertSame(result, echo.getResult());
        // The worker thread is named after the executor plus a counter, and the callback records
        // that it ran on the main looper.
        assertEquals("[ran on NETWORK-1, done OK(hello) on main]", events.toString());
    }

    @Test
    public void errorReachesGetAndObserver() throws Exception {
        Recorder<CommandStatus<?>> recorder = new Recorder<>();
        // An anonymous Echo whose run throws, to follow the failure path.
        CommandFuture<CommandStatus<?>> future = new Echo("x", "NETWORK", null) {
            @Override
            protected Object onExecute(CommandContext commandContext) {
                throw new IllegalArgumentException("bad input");
            }
        }.execute(arbiter).observe(MainThreadProvider.immediate(), recorder);

        try {
            future.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            // The thrown exception reaches get as the cause of an ExecutionException.
            assertEquals("bad input", e.getCause().getMessage());
        }
        recorder.await();
        assertEquals("[error bad input]", events.toString());
    }

    @Test
    public void cancelledWaitingCommandDoesNotRun() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // SYNC is a single-command executor, and "first" holds it until release, so "second" waits
        // in the queue behind it.
        CommandFuture<CommandStatus<?>> blocker = new Echo("first", "SYNC", release).execute(arbiter);
        Echo second = new Echo("second", "SYNC", null);
        CommandFuture<CommandStatus<?>> future = second.execute(arbiter)
                .observe(MainThreadProvider.immediate(), new Recorder<CommandStatus<?>>());

        // Cancelled before it starts: the immediate provider records "cancelled" at once, and
        // "second" never logs a run.
        future.cancel();
        release.countDown();
        blocker.get(5, TimeUnit.SECONDS);

        assertTrue(future.isCancelled());
        // The command itself is marked cancelled too, not just its future.
        assertTrue(second.isCancelled());
        assertEquals("[cancelled, ran on SYNC-1]", events.toString());
    }

    @Test
    public void equalCommandsShareOneRun() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger runs = new AtomicInteger();
        Counted first = new Counted("same", release, runs);
        Counted second = new Counted("same", null, runs);

        CommandFuture<CommandStatus<?>> firstFuture = first.execute(arbiter);
        // While first is still blocked, an equal command gets back the same future instead of a
        // new run, which the assertSame below confirms.
        CommandFuture<CommandStatus<?>> secondFuture = second.execute(arbiter);
        release.countDown();

        Recorder<CommandStatus<?>> recorder = new Recorder<>();
        secondFuture.observe(MainThreadProvider.immediate(), recorder);
        recorder.await();
        // the future's observers run on the worker, so the second command may take its result
        // just after the recorder heard of it
        assertTrue(second.resultSet.await(5, TimeUnit.SECONDS));

        assertSame(firstFuture, secondFuture);
        assertEquals("same", ((CommandStatus.OK<?>) second.getResult()).getData());
        assertSame(first.getResult(), second.getResult());
        // Only one onExecute ran for both commands.
        assertEquals(1, runs.get());
    }

    @Test
    public void controllerKeepsTheResultForEqualCommandsUntilItReleasesIt() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Recorder<CommandStatus<?>> first = new Recorder<>();
        // Held's reuse policy names HoldingController, so the arbiter reports the finished run to
        // that controller.
        new Held("login", runs).execute(arbiter).observe(MainThreadProvider.immediate(), first);
        first.await();
        // The arbiter hands back its own controller instance, the one whose handle is polled
        // below.
        HoldingController controller = arbiter.getCommand(HoldingController.class);
        // the controller hears of the finished run just after its observers do
        for (int i = 0; i < 500 && controller.handle == null; i++) {
            Thread.sleep(10);
        }

        // While the controller keeps the handle, an equal command takes the kept result and does
        // not run, so runs stays 1.
        new Held("login", runs).execute(arbiter).get(5, TimeUnit.SECONDS);
        assertEquals(1, runs.get());

        // Releasing the handle drops the kept result, so the next equal command runs again and
        // runs becomes 2.
        controller.handle.release();
        new Held("login", runs).execute(arbiter).get(5, TimeUnit.SECONDS);
        assertEquals(2, runs.get());
    }

    @Test
    public void stoppedArbiterRefusesCommands() throws Exception {
        // A first command completes, showing the arbiter worked before the stop.
        new Echo("early", "NETWORK", null).execute(arbiter).get(5, TimeUnit.SECONDS);
        arbiter.stop(1, TimeUnit.SECONDS);
        try {
            new Echo("late", "NETWORK", null).execute(arbiter).get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage().contains("was disabled"));
        }
    }

    /**
     * Answers OK with its text on the named executor, waiting first for the latch when there is
     * one.
     */
    private class Echo extends Command<String, CommandStatus<?>> {
        private final String executor;
        private final CountDownLatch latch;

        /**
         * The text is the command's params, and the OK result carries it back.
         */
        Echo(String text, String executor, CountDownLatch latch) {
            super(text);
            this.executor = executor;
            this.latch = latch;
        }

        @Override
        protected Object onExecute(CommandContext commandContext) {
            if (latch != null) {
                try {
                    // The wait's outcome is ignored: after 5 seconds without release the command
                    // runs anyway, and an interrupt instead yields a CANCELLED status.
                    latch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return new CommandStatus.CANCELLED<>();
                }
            }
            events.add("ran on " + Thread.currentThread().getName());
            return new CommandStatus.OK<>(getParams());
        }

        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getSingleCommandExecutor(executor);
        }
    }

    /**
     * Equal by text; counts its runs.
     */
    private class Counted extends Echo {
        private final AtomicInteger runs;
        /**
         * Counted down in setResult, so a test can wait until this command holds its result.
         */
        private final CountDownLatch resultSet = new CountDownLatch(1);

        Counted(String text, CountDownLatch latch, AtomicInteger runs) {
            super(text, "SYNC", latch);
            this.runs = runs;
        }

        @Override
        protected Object onExecute(CommandContext commandContext) {
            runs.incrementAndGet();
            return super.onExecute(commandContext);
        }

        @Override
        protected void setResult(CommandStatus<?> result) {
            super.setResult(result);
            resultSet.countDown();
        }

        @Override
        public boolean equals(Object o) {
            // Equal to any Counted, including a Held, with the same text, and hashCode agrees;
            // that is how the arbiter matches equal commands.
            return o instanceof Counted && getParams().equals(((Counted) o).getParams());
        }

        @Override
        public int hashCode() {
            return getParams().hashCode();
        }
    }

    /**
     * Keeps the handle of the last finished command instead of releasing it.
     */
    public static class HoldingController extends CommandExecutionController {
        /**
         * Volatile, because the worker writes it and the test thread polls it.
         */
        private volatile CommandExecutor.ExecutionHandle handle;

        @Override
        public void onCommandFinished(Command<?, ?> command, Future<?> future, CommandExecutor.ExecutionHandle handle) {
            this.handle = handle;
        }
    }

    /**
     * A Counted command whose finished run HoldingController keeps.
     */
    private class Held extends Counted {
        Held(String text, AtomicInteger runs) {
            super(text, null, runs);
        }

        @Override
        protected ReusePolicy getReusePolicy() {
            return new ReusePolicy.ClassReusePolicy(this, HoldingController.class);
        }
    }

    /**
     * Records what it hears; await() waits for a result or an error, running the main looper.
     */
    private class Recorder<R> implements CommandFuture.CommandCallback<R> {
        /**
         * Counted down by a result or an error; a cancellation does not count it down.
         */
        private final CountDownLatch heard = new CountDownLatch(1);

        @Override
        public void onDone(R result) {
            // The " on main" suffix records whether the callback ran on the main looper.
            events.add("done " + result + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            heard.countDown();
        }

        @Override
        public void onError(Exception e) {
            events.add("error " + e.getMessage());
            heard.countDown();
        }

        /**
         * Alternates idling the main looper with 10 ms waits for up to 500 rounds; on timeout it
         * returns without failing and leaves the callers' assertions on events to catch it.
         */
        void await() throws InterruptedException {
            for (int i = 0; i < 500 && heard.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                heard.await(10, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void onCancelled() {
            events.add("cancelled");
        }
    }
}
