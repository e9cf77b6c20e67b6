/*
 * Stores a message for later sending in two steps: the remote attachments listed in the persisted
 * parameters are copied first, then the parameters are inserted into the database. If the copy
 * fails the insert is dropped, and the composite's result is set only from a successful insert.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.CopyRemoteAttachesCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.InsertSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

public class SendMessageCmd extends CompositeCommand {

    public SendMessageCmd(Context context, SendMessagePersistParamsImpl params) {
        // Order matters: the copy has to run first so that its failure can cancel the insert
        // queued after it.
        addCommand(new CopyRemoteAttachesCommand(params.getAttachInfos(), context));
        addCommand(new InsertSendMessageParamsCmd(context, params));
    }


    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext cc) {
        final T cmdResult = super.onExecuteCommand(cmd, cc);

        // Removing the remaining commands keeps the parameters out of the database when their
        // attachments could not be copied.
        if(cmd instanceof CopyRemoteAttachesCommand && !CommandStatusUtils.statusOK(cmdResult)) {
            removeAllCommands();
        } else if (cmd instanceof InsertSendMessageParamsCmd && DatabaseCommand.statusOK(cmdResult)) {
            setResult(cmdResult);
        }
        return cmdResult;
    }


}
