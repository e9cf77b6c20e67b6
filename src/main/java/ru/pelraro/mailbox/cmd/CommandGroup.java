package ru.pelraro.mailbox.cmd;

/**
 * A group of commands run one after another, as the database batches of the screens' loads are
 * typed; it runs like any {@link CompositeCommand}.
 */
public class CommandGroup extends CompositeCommand {
}
