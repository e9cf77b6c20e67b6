/*
 * Supplies an array of string ids.
 */
package ru.pelraro.mailbox.cmd;

public interface IdsSource {
    String[] getIds();
}
