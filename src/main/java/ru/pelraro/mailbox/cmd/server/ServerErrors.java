package ru.pelraro.mailbox.cmd.server;

/**
 * Errors the server names, as status data.
 */
public final class ServerErrors {

    private ServerErrors() {
    }

    /**
     * The server's error name and the text shown for it.
     */
    public static class ErrorInfo {
        public final String errorName;
        public final int messageResId;

        public ErrorInfo(String errorName, int messageResId) {
            this.errorName = errorName;
            this.messageResId = messageResId;
        }
    }
}
