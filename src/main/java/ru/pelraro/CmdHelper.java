package ru.pelraro;

import android.content.Context;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;

/**
 * The mail list loaders' way to the registered {@link SyncCommandBuilder}: the command that syncs
 * a folder's messages, started by the given initiator.
 */
public class CmdHelper {

    private final SyncCommandBuilder mBuilder;

    private CmdHelper(SyncCommandBuilder builder) {
        mBuilder = builder;
    }

    public static CmdHelper from(Context context) {
        return new CmdHelper(SyncCommandBuilder.fromContext(context));
    }

    public CmdHelper withInitiator(RequestInitiator initiator) {
        return new CmdHelper(mBuilder.withInitiator(initiator));
    }

    public SyncMessagesCommand createSyncCommand(LoadMailsParams<Long> params) {
        return mBuilder.createLoadCommand(params);
    }
}
