package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Params of a request for one account: they carry its mailbox context and, when a subclass asks
 * for it, send the account's login as the "email" param. Equal when of one class and account.
 */
public class BaseParams implements CommandDelegateBase.AccountParams {

    @Param(method = HttpMethod.GET, name = "email", alias = "getEmail")
    private final MailboxContext mMailboxContext;

    public BaseParams(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    protected boolean needAppendEmail() {
        return false;
    }

    private String getEmail() {
        return needAppendEmail() ? getLogin() : null;
    }

    @Override
    public String getLogin() {
        return mMailboxContext != null && mMailboxContext.getProfile() != null ? mMailboxContext.getProfile().getLogin() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        String login = getLogin();
        String otherLogin = ((BaseParams) o).getLogin();
        return login != null ? login.equals(otherLogin) : otherLogin == null;
    }

    @Override
    public int hashCode() {
        String login = getLogin();
        return login != null ? login.hashCode() : 0;
    }
}
