package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

/**
 * Ends a run of the sending queue: when no message is left to send, the attachment copies made
 * for sending are removed.
 */
public class FinishSendQueueCmd extends ValidParamsCleanupCmd {

    public FinishSendQueueCmd(Context context) {
        super(context);
    }
}
