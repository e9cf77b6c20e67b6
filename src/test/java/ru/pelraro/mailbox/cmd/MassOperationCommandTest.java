/*
 * Drives a MassOperationCommand through a test subclass: executeChunked splits the given ids,
 * createCommand turns each chunk into a Chunk command paired with the next scripted status, and
 * each Chunk records its first and last id in sent when it runs on the NETWORK executor. The
 * assertions read sent to see which chunks were formed and which were sent.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * The rules a mass operation (mark, move, spam of many mails) rests on: the mails go to the server
 * in chunks of at most 100, and a failed chunk drops the rest unless the server refused only that
 * chunk (400) or the session (which is got again before the rest is sent).
 */
@RunWith(RobolectricTestRunner.class)
public class MassOperationCommandTest {

    /**
     * Written from the NETWORK executor thread and read by the test thread after the future
     * completes.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private RequestArbiter arbiter;

    @Before
    public void setUp() {
        arbiter = new RequestArbiter(RuntimeEnvironment.getApplication(), new ExecutorFactory());
    }

    @After
    public void tearDown() {
        arbiter.stop(1, TimeUnit.SECONDS);
    }

    @Test
    public void mailsGoInChunksOfAHundred() throws Exception {
        Operation operation = new Operation();
        // 250 ids give chunks of 100, 100 and 50.
        operation.executeChunked(ids(250));

        operation.execute(arbiter).get(5, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("1..100", "101..200", "201..250"), sent);
    }

    @Test
    public void aHundredMailsAreOneChunkAndNoMailsNone() throws Exception {
        Operation operation = new Operation();
        operation.executeChunked(ids(100));
        // Zero ids form no chunk, so only the single 100-id chunk is sent.
        operation.executeChunked(ids(0));

        operation.execute(arbiter).get(5, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("1..100"), sent);
    }

    @Test
    public void aRefusedChunkOrSessionKeepsTheRestAnotherFailureDropsIt() throws Exception {
        // 400 ids form four chunks: the first answers 400 and the second NO_AUTH, so both keep the
        // rest; the third answers ERROR, so the fourth, scripted OK, is never sent.
        Operation operation = new Operation(new CommandStatus.ERROR_WITH_STATUS_CODE(400),
                new CommandStatus.NO_AUTH<>(), new CommandStatus.ERROR<>(), new CommandStatus.OK<>());
        operation.executeChunked(ids(400));

        operation.execute(arbiter).get(5, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("1..100", "101..200", "201..300"), sent);
    }

    private static Integer[] ids(int count) {
        Integer[] ids = new Integer[count];
        for (int i = 0; i < count; i++) {
            // Ids run from 1, so the recorded ranges read as positions in the list.
            ids[i] = i + 1;
        }
        return ids;
    }

    /**
     * Sends each chunk as a command answering the next of the given statuses (OK when none is
     * left).
     */
    private class Operation extends MassOperationCommand<Integer, Chunk> {
        private final List<CommandStatus<?>> answers;

        Operation(CommandStatus<?>... answers) {
            super(RuntimeEnvironment.getApplication(), null, false);
            // Copied into a mutable list so remove(0) can hand the statuses out one by one in the
            // order chunks are created.
            this.answers = new CopyOnWriteArrayList<>(answers);
        }

        @Override
        protected Chunk createCommand(Integer... chunk) {
            return new Chunk(chunk, answers.isEmpty() ? new CommandStatus.OK<>() : answers.remove(0));
        }

        @Override
        protected boolean shouldHandleStatus(Command<?, ?> command) {
            // Claims the statuses of Chunk commands alone.
            return command instanceof Chunk;
        }
    }

    private class Chunk extends Command<Integer[], CommandStatus<?>> {
        private final CommandStatus<?> answer;

        Chunk(Integer[] ids, CommandStatus<?> answer) {
            super(ids);
            this.answer = answer;
        }

        @Override
        protected Object onExecute(CommandContext commandContext) {
            sent.add(getParams()[0] + ".." + getParams()[getParams().length - 1]);
            return answer;
        }

        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getSingleCommandExecutor("NETWORK");
        }
    }
}
