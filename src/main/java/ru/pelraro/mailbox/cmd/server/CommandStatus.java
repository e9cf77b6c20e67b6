/*
 * A command's outcome is told by the class of its status, so callers test it with instanceof, and
 * a subclass passes every test of its parents. NOT_MODIFIED counts as OK, and
 * ERROR_WITH_STATUS_CODE counts as ERROR. Every other status extends the base directly, so
 * SIMPLE_ERROR is not an ERROR, NO_AUTH_MULTIPLE is not a NO_AUTH and AUTH_CANCELLED is not a
 * CANCELLED. Data is optional for every status. NO_AUTH and BAD_SESSION can also carry who failed
 * to authorize, either as their data or in a separate field.
 */
package ru.pelraro.mailbox.cmd.server;

import javax.annotation.Nullable;

/**
 * The outcome of a command, told by its class (OK, ERROR, NO_AUTH, ...), with optional data:
 * the payload of OK, the detail of a failure.
 */
public class CommandStatus<T> {

    @Nullable
    private final T data;

    public CommandStatus() {
        this(null);
    }

    public CommandStatus(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        // For example, new OK<String>("abc") prints as "OK(abc)", and a status with no data prints
        // as just "OK".
        return getClass().getSimpleName() + (data == null ? "" : "(" + data + ")");
    }

    public static class OK<T> extends CommandStatus<T> {

        public OK() {
        }

        public OK(T data) {
            super(data);
        }
    }

    /**
     * Being an OK, it passes any check for success, so code that must tell "unchanged" apart has
     * to test for it first.
     */
    public static class NOT_MODIFIED<T> extends OK<T> {

        public NOT_MODIFIED() {
        }

        public NOT_MODIFIED(T data) {
            super(data);
        }
    }

    public static class ERROR<T> extends CommandStatus<T> {

        @Nullable
        private final Throwable error;

        public ERROR() {
            this.error = null;
        }

        public ERROR(T data) {
            super(data);
            this.error = null;
        }

        /**
         * Data stays null here, so the cause shows only in toString: with an IOException("x") it
         * prints "ERROR: java.io.IOException: x".
         */
        public ERROR(Throwable error) {
            this.error = error;
        }

        @Override
        public String toString() {
            return error == null ? super.toString() : super.toString() + ": " + error;
        }
    }

    /**
     * An HTTP failure; the data is the status code.
     */
    public static class ERROR_WITH_STATUS_CODE extends ERROR<Integer> {

        /**
         * For example, 404 prints as "ERROR_WITH_STATUS_CODE(404)".
         */
        public ERROR_WITH_STATUS_CODE(Integer statusCode) {
            super(statusCode);
        }
    }

    public static class NO_AUTH<T> extends CommandStatus<T> {

        /**
         * Not final, since only the AuthFailureInfo constructor sets it and the other two leave it
         * null.
         */
        @Nullable
        private AuthFailureInfo authFailureInfo;

        public NO_AUTH() {
        }

        public NO_AUTH(T data) {
            super(data);
        }

        /**
         * For a command whose data type is not the failure info (an IMAP login, say).
         */
        public NO_AUTH(AuthFailureInfo authFailureInfo) {
            // The info goes to the field, not the data, so getData() returns null for this status.
            this.authFailureInfo = authFailureInfo;
        }

        /**
         * Whose authorization failed and at which API; null when the status carries no such data.
         */
        @Nullable
        public AuthFailureInfo getAuthFailureInfo() {
            // The field wins; otherwise the data is used when it is itself an AuthFailureInfo, so
            // both constructors that take one give the same answer.
            if (authFailureInfo != null) {
                return authFailureInfo;
            }
            return getData() instanceof AuthFailureInfo ? (AuthFailureInfo) getData() : null;
        }
    }

    public static class BAD_SESSION<T> extends CommandStatus<T> {

        @Nullable
        private AuthFailureInfo authFailureInfo;

        public BAD_SESSION() {
        }

        public BAD_SESSION(T data) {
            super(data);
        }

        /**
         * For a command whose data type is not the failure info (an IMAP login, say).
         */
        public BAD_SESSION(AuthFailureInfo authFailureInfo) {
            // As with NO_AUTH, the info goes to the field and the data stays null.
            this.authFailureInfo = authFailureInfo;
        }

        /**
         * Whose authorization failed and at which API; null when the status carries no such data.
         */
        @Nullable
        public AuthFailureInfo getAuthFailureInfo() {
            // Same lookup as NO_AUTH: the field first, then data that is an AuthFailureInfo.
            if (authFailureInfo != null) {
                return authFailureInfo;
            }
            return getData() instanceof AuthFailureInfo ? (AuthFailureInfo) getData() : null;
        }
    }

    public static class CANCELLED<T> extends CommandStatus<T> {

        public CANCELLED() {
        }

        public CANCELLED(T data) {
            super(data);
        }
    }

    public static class NOT_EXECUTED<T> extends CommandStatus<T> {

        public NOT_EXECUTED() {
        }

        public NOT_EXECUTED(T data) {
            super(data);
        }
    }

    public static class ERROR_RETRY_LIMIT_EXCEEDED<T> extends CommandStatus<T> {

        public ERROR_RETRY_LIMIT_EXCEEDED() {
        }

        public ERROR_RETRY_LIMIT_EXCEEDED(T data) {
            super(data);
        }
    }

    public static class BAD_REQUEST<T> extends CommandStatus<T> {

        public BAD_REQUEST() {
        }

        public BAD_REQUEST(T data) {
            super(data);
        }
    }

    /**
     * Not an ERROR subclass, so a check for ERROR does not catch a denied folder.
     */
    public static class FOLDER_ACCESS_DENIED<T> extends CommandStatus<T> {

        public FOLDER_ACCESS_DENIED() {
        }

        public FOLDER_ACCESS_DENIED(T data) {
            super(data);
        }
    }

    public static class SIMPLE_ERROR<T> extends CommandStatus<T> {

        public SIMPLE_ERROR() {
        }

        public SIMPLE_ERROR(T data) {
            super(data);
        }
    }

    /**
     * A separate class from NO_AUTH, so it has no getAuthFailureInfo and fails instanceof NO_AUTH
     * checks.
     */
    public static class NO_AUTH_MULTIPLE<T> extends CommandStatus<T> {

        public NO_AUTH_MULTIPLE() {
        }

        public NO_AUTH_MULTIPLE(T data) {
            super(data);
        }
    }

    public static class ERROR_INVALID_LOGIN<T> extends CommandStatus<T> {

        public ERROR_INVALID_LOGIN() {
        }

        public ERROR_INVALID_LOGIN(T data) {
            super(data);
        }
    }

    public static class REDIRECT<T> extends CommandStatus<T> {

        public REDIRECT() {
        }

        public REDIRECT(T data) {
            super(data);
        }
    }

    public static class NOT_COMPLETED<T> extends CommandStatus<T> {

        public NOT_COMPLETED() {
        }

        public NOT_COMPLETED(T data) {
            super(data);
        }
    }

    /**
     * Unrelated to CANCELLED, so a check for CANCELLED does not match it.
     */
    public static class AUTH_CANCELLED<T> extends CommandStatus<T> {

        public AUTH_CANCELLED() {
        }

        public AUTH_CANCELLED(T data) {
            super(data);
        }
    }
}
