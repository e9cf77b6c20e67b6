/*
 * Declares an empty result type with no fields or behaviour.
 */
package ru.pelraro.mailbox.cmd;

public class CommandResult {
}
