package ru.pelraro.mailbox.cmd;

/**
 * Marks a command of which only the newest one matters: submitting it cancels the one still
 * running and the pending syncs (SyncCacheController).
 */
public interface LatestCommand {
}
