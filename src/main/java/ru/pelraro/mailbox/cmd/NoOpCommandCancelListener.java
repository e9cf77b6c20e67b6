/*
 * Cancel listener that does nothing on a plain cancel and, when given a callback, runs it
 * immediately on the calling thread.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

public class NoOpCommandCancelListener implements CommandCancelListener {

    @Override
    public void onCancel(Command<?, ?> command, Future<?> future) {}

    @Override
    public void onCancelWithCallback(Command<?, ?> command, Future<?> future, CancelCallback callback) {
        callback.run();
    }
}
