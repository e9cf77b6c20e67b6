package ru.pelraro.auth.request;

import ru.pelraro.mailbox.cmd.Command;

/**
 * A sign-in request made of several commands run in turn, reporting its progress steps to the
 * observers of the screen that started it.
 */
public class RequestCommandGroup extends AuthorizeCommandGroup {

    public RequestCommandGroup(Command<?, ?>... commands) {
        super(commands);
    }
}
