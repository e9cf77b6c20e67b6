package ru.pelraro.mailbox.cmd.server;

/**
 * Tells whether a command's result is a success (a {@link CommandStatus.OK}).
 */
public final class ServerStatusChecker {

    private ServerStatusChecker() {
    }

    public static boolean statusOK(Object result) {
        return NetworkCommand.statusOK(result);
    }
}
