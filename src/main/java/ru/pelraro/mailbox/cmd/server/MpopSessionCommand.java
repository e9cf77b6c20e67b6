package ru.pelraro.mailbox.cmd.server;

/**
 * Session of the LEGACY_MPOP API type: the account's MPOP token as the session cookie.
 */
class MpopSessionCommand extends SessionCookieCommand {

    MpopSessionCommand(CommandDelegateBase<?, ?> command) {
        super(command);
    }
}
