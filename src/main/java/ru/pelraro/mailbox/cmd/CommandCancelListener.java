package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

/**
 * A controller that only decides how long a finished command's result stays cached: a cancelled
 * command goes at once, any other through onCancelWithCallback.
 */
public interface CommandCancelListener extends CommandController {

    void onCancel(Command<?, ?> command, Future<?> future);

    void onCancelWithCallback(Command<?, ?> command, Future<?> future, CancelCallback callback);

    @Override
    default void onCommandFinished(Command<?, ?> command, Future<?> future, final Listener listener) {
        if (future.isCancelled()) {
            onCancel(command, future);
            listener.removeFromCache();
        } else {
            onCancelWithCallback(command, future, new CancelCallback() {
                @Override
                public void run() {
                    listener.removeFromCache();
                }

                @Override
                public void cancel() {
                    listener.removeFromCache();
                }
            });
        }
    }
}
