package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A profile edit that turns the processing of the user's personal data (the mail check) off or
 * back on.
 */
public class MailCheckUserEditParams extends UserEditCommand.Params {

    @Param(method = HttpMethod.POST, name = "deny_personal_data")
    private final boolean mDisabled;

    public MailCheckUserEditParams(MailboxContext mailboxContext, boolean disabled) {
        super(mailboxContext, null, null, null);
        mDisabled = disabled;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && mDisabled == ((MailCheckUserEditParams) o).mDisabled;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (mDisabled ? 1 : 0);
    }
}
