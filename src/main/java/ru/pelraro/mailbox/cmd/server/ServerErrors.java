package ru.pelraro.mailbox.cmd.server;

/**
 * Errors the server names, as status data.
 */
public final class ServerErrors {

    private ServerErrors() {
    }

    /**
     * The server's error name and the text shown for it: the {@link ServerErrorInfo.Details} of
     * the error under the name some screens look for.
     */
    public static class ErrorInfo extends ServerErrorInfo.Details {
        public final String errorName;

        public ErrorInfo(String errorName, int messageResId) {
            super(errorName, messageResId);
            this.errorName = errorName;
        }
    }
}
