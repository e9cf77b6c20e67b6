/*
 * Gives every future in this hierarchy a map that wraps it in a MappedResultFuture holding the
 * mapper.
 */
package ru.pelraro.mailbox.cmd;

public abstract class AbstractObservableFuture<R> implements CommandFuture<R> {

    @Override
    public <T> CommandFuture<T> map(Mapper<R, T> mapper) {
        return new MappedResultFuture<>(this, mapper);
    }
}
