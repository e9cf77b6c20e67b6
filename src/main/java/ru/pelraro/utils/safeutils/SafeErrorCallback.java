package ru.pelraro.utils.safeutils;

/**
 * Turns the error a {@link SafeCall} caught into the call's result.
 */
public interface SafeErrorCallback<E, R> {

    R call(E error);
}
