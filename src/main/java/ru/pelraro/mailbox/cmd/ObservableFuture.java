package ru.pelraro.mailbox.cmd;

/**
 * Work handed off to run later, whose observers hear about it as it goes (an undoable mail
 * operation tells its listeners when its undo is ready).
 */
public interface ObservableFuture<T> extends DataObservable<T> {
}
