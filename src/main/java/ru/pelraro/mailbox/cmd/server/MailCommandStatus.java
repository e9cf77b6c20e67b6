/*
 * Holds, as nested classes, the statuses that only mail service commands return. Each is a
 * CommandStatus subclass that may carry data whose meaning the caller picks. It also holds an enum
 * of send-error kinds kept by id. The outer class only groups them. Most statuses have both a
 * no-data and a data constructor.
 */
package ru.pelraro.mailbox.cmd.server;

import javax.annotation.Nullable;

/**
 * The statuses only the mail service gives (all mapped to one error name by
 * MailSpecificErrorMapping).
 */
public final class MailCommandStatus {

    private MailCommandStatus() {
    }

    /**
     * The data is the id of the folder that is gone.
     */
    public static class ERROR_FOLDER_NOT_EXIST extends CommandStatus<Long> {

        /**
         * The id is boxed, so the status can also be built with a null id.
         */
        public ERROR_FOLDER_NOT_EXIST(Long folderId) {
            super(folderId);
        }
    }

    /**
     * A SIMPLE_ERROR whose data (the message text) comes with a separate reason.
     */
    public static class EXPANDED_SIMPLE_ERROR<T> extends CommandStatus.SIMPLE_ERROR<T> {

        /**
         * May be null when the error text comes without a reason.
         */
        @Nullable
        private final String reason;

        /**
         * The data goes to the SIMPLE_ERROR constructor, so this status passes any instanceof
         * check for SIMPLE_ERROR. getReason is the only way to read the reason.
         */
        public EXPANDED_SIMPLE_ERROR(T data, @Nullable String reason) {
            super(data);
            this.reason = reason;
        }

        @Nullable
        public String getReason() {
            return reason;
        }
    }

    /**
     * MessageContentRequest returns this with an AccountIdParams of the requested message id and
     * the account login as its data.
     */
    public static class NO_MSG<T> extends CommandStatus<T> {

        /**
         * The no-argument constructors here and below pass no data to CommandStatus, for callers
         * with nothing to attach.
         */
        public NO_MSG() {
        }

        public NO_MSG(T data) {
            super(data);
        }
    }

    public static class BANNERS_NOT_FOUND<T> extends CommandStatus<T> {

        public BANNERS_NOT_FOUND() {
        }

        public BANNERS_NOT_FOUND(T data) {
            super(data);
        }
    }

    public static class ATTEMPTS_EXCEEDED<T> extends CommandStatus<T> {

        public ATTEMPTS_EXCEEDED() {
        }

        public ATTEMPTS_EXCEEDED(T data) {
            super(data);
        }
    }

    public static class NO_BODY<T> extends CommandStatus<T> {

        public NO_BODY() {
        }

        public NO_BODY(T data) {
            super(data);
        }
    }

    public static class NO_HEADER<T> extends CommandStatus<T> {

        public NO_HEADER() {
        }

        public NO_HEADER(T data) {
            super(data);
        }
    }

    public static class IMAP_ACTIVATION_NOT_READY<T> extends CommandStatus<T> {

        public IMAP_ACTIVATION_NOT_READY() {
        }

        public IMAP_ACTIVATION_NOT_READY(T data) {
            super(data);
        }
    }

    public static class ERROR_ATTACH_NOT_FOUND<T> extends CommandStatus<T> {

        public ERROR_ATTACH_NOT_FOUND() {
        }

        public ERROR_ATTACH_NOT_FOUND(T data) {
            super(data);
        }
    }

    public static class ADS_POST_EXECUTE_ERROR<T> extends CommandStatus<T> {

        public ADS_POST_EXECUTE_ERROR() {
        }

        public ADS_POST_EXECUTE_ERROR(T data) {
            super(data);
        }
    }

    public static class THREAD_NOT_EXIST<T> extends CommandStatus<T> {

        public THREAD_NOT_EXIST() {
        }

        public THREAD_NOT_EXIST(T data) {
            super(data);
        }
    }

    public static class INVALID_THREAD<T> extends CommandStatus<T> {

        public INVALID_THREAD() {
        }

        public INVALID_THREAD(T data) {
            super(data);
        }
    }

    public static class MESSAGE_NOT_IN_THREAD<T> extends CommandStatus<T> {

        public MESSAGE_NOT_IN_THREAD() {
        }

        public MESSAGE_NOT_IN_THREAD(T data) {
            super(data);
        }
    }

    public static class ERROR_CLOUD_IS_FULL<T> extends CommandStatus<T> {

        public ERROR_CLOUD_IS_FULL() {
        }

        public ERROR_CLOUD_IS_FULL(T data) {
            super(data);
        }
    }

    public static class SWITCH_TO_IMAP<T> extends CommandStatus<T> {

        public SWITCH_TO_IMAP() {
        }

        public SWITCH_TO_IMAP(T data) {
            super(data);
        }
    }

    public static class EMPTY_RESULT_ERROR<T> extends CommandStatus<T> {

        public EMPTY_RESULT_ERROR() {
        }

        public EMPTY_RESULT_ERROR(T data) {
            super(data);
        }
    }

    /**
     * The kinds of a send error kept with a draft, by id.
     */
    public enum SimpleErrorStatusFactory {
        /**
         * This is the only kind, so get(1) returns it.
         */
        INVALID_SEND_DATE(1);

        /**
         * This is the number a stored send error is looked up by.
         */
        private final int id;

        SimpleErrorStatusFactory(int id) {
            this.id = id;
        }

        /**
         * null for an unknown or null id.
         */
        @Nullable
        public static SimpleErrorStatusFactory get(@Nullable Integer id) {
            // The null check has to come first, because comparing with the int id unboxes the
            // Integer and would throw on null. Otherwise the constants are scanned in order:
            // get(1) gives INVALID_SEND_DATE and get(2) gives null.
            if (id != null) {
                for (SimpleErrorStatusFactory factory : values()) {
                    if (factory.id == id) {
                        return factory;
                    }
                }
            }
            return null;
        }
    }
}
