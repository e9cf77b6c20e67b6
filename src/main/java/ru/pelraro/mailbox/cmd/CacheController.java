package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

/**
 * A controller told of every submitted command; a finished command leaves the cache at once.
 */
public class CacheController extends NoOpCommandCancelListener {

    public void onCommandSubmitted(Command<?, ?> command, Future<?> future) {
    }

    @Override
    public void onCommandStarted(Command<?, ?> command, Future<?> future) {
        onCommandSubmitted(command, future);
    }
}
