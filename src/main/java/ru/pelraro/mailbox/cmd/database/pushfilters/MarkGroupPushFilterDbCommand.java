package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

/**
 * Records a change of the push filter of a whole group of senders.
 */
public class MarkGroupPushFilterDbCommand extends MarkPushFilterDbCommand {

    public MarkGroupPushFilterDbCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected boolean isGroup() {
        return true;
    }
}
