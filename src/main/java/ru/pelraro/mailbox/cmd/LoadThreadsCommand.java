package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * The loader of a folder's threads that the thread sync runs.
 */
public class LoadThreadsCommand extends FolderThreadsLoadCmd {

    public LoadThreadsCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }
}
