/*
 * Abstraction for where observer callbacks run; post is only an alias for execute.
 */
package ru.pelraro.mailbox.cmd;

public interface ObserverThread {
    void execute(Runnable r);

    default void post(Runnable r) {
        execute(r);
    }
}
