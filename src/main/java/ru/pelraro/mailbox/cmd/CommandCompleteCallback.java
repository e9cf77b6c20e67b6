/*
 * Routes both done and cancelled into one onComplete hook and rethrows any error as an unchecked
 * RuntimeException.
 */
package ru.pelraro.mailbox.cmd;

public abstract class CommandCompleteCallback<R> implements CommandFuture.CommandCallback<R> {

    @Override
    public void onDone(R r) {
        onComplete();
    }

    @Override
    public void onCancelled() {
        onComplete();
    }

    @Override
    public void onError(Exception e) {
        throw new RuntimeException(e);
    }

    public abstract void onComplete();
}
