/*
 * Exercises RequestArbiterStopCmd as logout uses it: run through LogoutExecutorSelector, it stops
 * a live RequestArbiter whose NETWORK executor holds a request that ignores interrupts. The
 * release latch controls when that request may return, and finished shows that it did. The test
 * checks four things in order: the running request's observer is cancelled at once, a second stop
 * meanwhile comes back already cancelled, the first stop completes with TRUE only after the
 * request returns, and the stopped arbiter rejects new commands. Executing the stop command on the
 * arbiter itself throws.
 */
package ru.pelraro.mailbox.arbiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.RequestArbiterStopCmd;

/**
 * Logout stops the request arbiter from the logout executor: it waits for the request still
 * running, a second logout meanwhile is turned away, and no request runs afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutStopTest {

    /**
     * Shared by every Request; one count-down lets all of them return.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down when a Request actually returns.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private RequestArbiter arbiter;

    @Before
    public void setUp() {
        arbiter = new RequestArbiter(RuntimeEnvironment.getApplication(), new ExecutorFactory());
    }

    @After
    public void tearDown() {
        // Releases any request still blocked, so a failed test cannot leave the stop below waiting
        // on it.
        release.countDown();
        arbiter.stop(1, TimeUnit.SECONDS);
    }

    @Test
    public void logoutWaitsForTheRunningRequestTurnsAwayASecondLogoutAndStopsTheArbiter() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch dropped = new CountDownLatch(1);
        // The immediate provider delivers callbacks on the calling thread; only onCancelled
        // matters here and it counts down dropped.
        new Request(started).execute(arbiter).observe(MainThreadProvider.immediate(), new CommandFuture.CommandCallback<String>() {
            @Override
            public void onDone(String result) {
            }

            @Override
            public void onError(Exception ex) {
            }

            @Override
            public void onCancelled() {
                dropped.countDown();
            }
        });
        // The request must be running on its thread before logout starts, or the stop would have
        // nothing to wait for.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        // Runs the stop through the logout executor rather than the arbiter, waiting at most 5
        // seconds for running work.
        CommandFuture<Boolean> logout = new RequestArbiterStopCmd(arbiter, 5, TimeUnit.SECONDS).execute(new LogoutExecutorSelector());
        CommandFuture<Boolean> secondLogout = new RequestArbiterStopCmd(arbiter, 5, TimeUnit.SECONDS).execute(new LogoutExecutorSelector());
        // A stop issued while one is pending is cancelled right away instead of queued.
        assertTrue(secondLogout.isCancelled());

        // the logout drops the running request's answer at once, then waits for its thread
        assertTrue(dropped.await(5, TimeUnit.SECONDS));
        // The request's thread is still blocked, so the stop has not finished.
        assertFalse(logout.isDone());
        release.countDown();
        // Once released, the request returns and the stop completes with TRUE within 5 seconds.
        assertEquals(Boolean.TRUE, logout.get(5, TimeUnit.SECONDS));
        // A count of zero shows the request really returned, so the stop waited for its thread
        // rather than abandoning it.
        assertEquals(0, finished.getCount());

        try {
            // After the stop, executing a command fails through get with an ExecutionException
            // whose cause mentions "was disabled".
            new Request(new CountDownLatch(1)).execute(arbiter).get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage().contains("was disabled"));
        }
    }

    @Test(expected = IllegalStateException.class)
    public void anArbiterIsNotStoppedFromItself() {
        // The check happens in execute itself, so the exception is thrown synchronously instead of
        // surfacing through a future.
        new RequestArbiterStopCmd(arbiter, 1, TimeUnit.SECONDS).execute(arbiter);
    }

    /**
     * A request that answers only once released, whether or not its thread is interrupted (as a
     * blocking network read does).
     */
    private class Request extends Command<Void, String> {
        private final CountDownLatch started;

        Request(CountDownLatch started) {
            // The command takes no parameters.
            super(null);
            this.started = started;
        }

        @Override
        protected Object onExecute(CommandContext commandContext) {
            started.countDown();
            boolean released = false;
            // Swallowing the interrupt means the stop's interruption cannot end the run; only
            // release can, which is what makes the logout wait.
            while (!released) {
                try {
                    release.await();
                    released = true;
                } catch (InterruptedException e) {
                    // keep waiting, as a blocking read would
                }
            }
            finished.countDown();
            return "answered";
        }

        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            // Runs on the NETWORK single-command executor.
            return commandContext.getSingleCommandExecutor("NETWORK");
        }
    }
}
