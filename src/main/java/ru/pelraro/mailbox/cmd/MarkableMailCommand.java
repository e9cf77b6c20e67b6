package ru.pelraro.mailbox.cmd;

/**
 * One type for both flag marking and read-state marking.
 */
public interface MarkableMailCommand extends Flaggable, ReadMarkable{
}
