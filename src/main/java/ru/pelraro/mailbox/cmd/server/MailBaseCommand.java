package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Base of the mail service commands of one account (params are {@link BaseParams}); by default
 * they use the legacy API type.
 */
@ProtocolAnnotation(protocol = "LEGACY", factory = CommandApiFactories.ApiInterfaceFactory.class)
public abstract class MailBaseCommand<P, R> extends BaseCommand<P, R> {

    public MailBaseCommand(Context context, P params) {
        super(context, params);
    }

    public MailBaseCommand(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    public MailboxContext getMailboxContext() {
        return getParams() instanceof BaseParams ? ((BaseParams) getParams()).getMailboxContext() : null;
    }

    @Override
    public String getLogin() {
        MailboxContext mailboxContext = getMailboxContext();
        return mailboxContext != null ? mailboxContext.getProfile().getLogin() : null;
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return createDelegate();
    }

    /**
     * @return the delegate that turns the command's responses into statuses, or null for the one
     *         of its API type
     */
    protected ResponseDelegate createDelegate() {
        return null;
    }
}
