package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

/**
 * Records a change of the push filter of one sender.
 */
public class MarkPushFilterItemDbCommand extends MarkPushFilterDbCommand {

    public MarkPushFilterItemDbCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected boolean isGroup() {
        return false;
    }
}
