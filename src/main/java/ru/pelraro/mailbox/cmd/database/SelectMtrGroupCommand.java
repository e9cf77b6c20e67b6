/*
 * Wraps a single SelectMTRCommand, built from an account name and an id, in a composite command
 * and keeps the MailThreadRepresentation that its response carries. Execution goes through
 * onExecuteCommand, which stores the item so it can be read afterwards through getRepresentation.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class SelectMtrGroupCommand extends CompositeCommand {

    /**
     * Stays null until the child command has run through onExecuteCommand.
     */
    private MailThreadRepresentation representation;

    public SelectMtrGroupCommand(Context context, String accountName, long id) {
        addCommand(new SelectMTRCommand(context, new SelectMTRCommand.Params(accountName, id)));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        // The parent runs the child first, and only then is its response unpacked. The cast
        // assumes a SelectMTRCommand yields an AsyncDbHandler.CommonResponse whose item is a
        // MailThreadRepresentation.
        Object response = super.onExecuteCommand(command, commandContext);
        if (command instanceof SelectMTRCommand) {
            representation = (MailThreadRepresentation) ((AsyncDbHandler.CommonResponse) response).getItem();
            return (T) response;
        } else {
            // Any other child type is rejected after it has run, because the cast above would not
            // hold for its response.
            throw new IllegalStateException("use only for SelectMTRCommand");
        }
    }

    public MailThreadRepresentation getRepresentation() {
        return representation;
    }
}
