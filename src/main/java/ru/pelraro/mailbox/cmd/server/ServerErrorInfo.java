package ru.pelraro.mailbox.cmd.server;

/**
 * Error details from the server, as status data.
 */
public final class ServerErrorInfo {

    private ServerErrorInfo() {
    }

    /**
     * The server's error id and the text shown for it.
     */
    public static class Details {
        public final String errorId;
        public final int messageResId;

        public Details(String errorId, int messageResId) {
            this.errorId = errorId;
            this.messageResId = messageResId;
        }
    }
}
