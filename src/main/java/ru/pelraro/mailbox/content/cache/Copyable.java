package ru.pelraro.mailbox.content.cache;

/**
 * An object that makes an independent copy of itself, e.g. before a cached instance is changed.
 */
public interface Copyable<T> {

    T copy();
}
