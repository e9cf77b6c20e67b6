package ru.pelraro.mailbox.cmd;

/**
 * Order in which waiting commands leave an executor's queue: HIGH first, LOW last.
 */
public enum Priority {
    HIGH,
    MEDIUM,
    LOW
}
