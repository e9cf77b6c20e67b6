/*
 * Holds one context and one account and hands out a new command on each call. changeName and
 * setMetaThreadsEnabled each fill only their own fields and leave the rest null. denyPersonalData
 * passes MailCheckUserEditParams instead.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Makes the profile edit commands of an account.
 */
public class UserEditCmd {

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    public UserEditCmd(Context context, MailboxContext mailboxContext) {
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    public UserEditCommand changeName(String firstName, String lastName) {
        return new UserEditCommand(mContext, new UserEditCommand.Params(mMailboxContext, firstName, lastName, null));
    }

    public UserEditCommand setMetaThreadsEnabled(boolean enabled) {
        return new UserEditCommand(mContext, new UserEditCommand.Params(mMailboxContext, null, null, enabled));
    }

    public UserEditCommand denyPersonalData(boolean deny) {
        return new UserEditCommand(mContext, new MailCheckUserEditParams(mMailboxContext, deny));
    }
}
