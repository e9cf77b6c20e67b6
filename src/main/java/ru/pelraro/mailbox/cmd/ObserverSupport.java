package ru.pelraro.mailbox.cmd;

/**
 * The progress observers a command holds and notifies.
 */
public class ObserverSupport<T> extends ObserverList<T> {
}
