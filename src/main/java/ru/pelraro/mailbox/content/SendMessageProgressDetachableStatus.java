/*
 * Carries one snapshot of a send's progress to the UI. Callers take a Builder from getBuilder, set
 * the fields they know and call build, which copies them into a status with only final fields and
 * getters, stamped with the current time. A field left unset keeps the builder's default: null for
 * objects, 0 for ints and -1 for the send params id.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailapp.service.sendmessage.NotificationOptions;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;

/**
 * Where the sending of a message stands, as shown in the snackbar of the open screen.
 */
public class SendMessageProgressDetachableStatus {

    private final NotificationOptions mNotificationContext;
    private final NotificationType mCurrentOperationStatus;
    private final int mMessagesQueueSize;
    private final String mMessageAccount;
    private final int mNotificationId;
    /**
     * Holds -1 when the builder was never given an id, which cannot be told apart from an id of -1
     * that was set on purpose.
     */
    private final long mSendParamsId;
    private final String mUniqueMessageId;
    private final long mChangeTime;

    private SendMessageProgressDetachableStatus(Builder builder) {
        // The time is taken in build, not when the builder was filled, so two statuses built from
        // one builder carry different change times.
        mChangeTime = System.currentTimeMillis();
        mNotificationContext = builder.mNotificationContext;
        mCurrentOperationStatus = builder.mCurrentOperationStatus;
        mMessagesQueueSize = builder.mMessagesQueueSize;
        mMessageAccount = builder.mMessageAccount;
        mNotificationId = builder.mNotificationId;
        mSendParamsId = builder.mSendParamsId;
        mUniqueMessageId = builder.mUniqueMessageId;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public NotificationOptions getNotificationContext() {
        return mNotificationContext;
    }

    public NotificationType getCurrentOperationStatus() {
        return mCurrentOperationStatus;
    }

    /**
     * 0 when the builder was not told the queue size.
     */
    public int getMessagesQueueSize() {
        return mMessagesQueueSize;
    }

    public String getMessageAccount() {
        return mMessageAccount;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public long getSendParamsId() {
        return mSendParamsId;
    }

    public String getUniqueMessageId() {
        return mUniqueMessageId;
    }

    /**
     * When this status was reached, in milliseconds since the epoch.
     */
    public long getChangeTime() {
        return mChangeTime;
    }

    public static class Builder {

        private NotificationOptions mNotificationContext;
        private NotificationType mCurrentOperationStatus;
        /**
         * Unlike the send params id, the int fields default to 0.
         */
        private int mMessagesQueueSize;
        private String mMessageAccount;
        private int mNotificationId;
        /**
         * -1 marks that no send params row is linked to this status.
         */
        private long mSendParamsId = -1;
        private String mUniqueMessageId;

        public Builder setNotificationContext(NotificationOptions notificationContext) {
            mNotificationContext = notificationContext;
            return this;
        }

        public Builder setCurrentOperationStatus(NotificationType currentOperationStatus) {
            mCurrentOperationStatus = currentOperationStatus;
            return this;
        }

        public Builder setMessagesQueueSize(int messagesQueueSize) {
            mMessagesQueueSize = messagesQueueSize;
            return this;
        }

        public Builder setMessageAccount(String messageAccount) {
            mMessageAccount = messageAccount;
            return this;
        }

        public Builder setNotificationId(int notificationId) {
            mNotificationId = notificationId;
            return this;
        }

        public Builder setSendParamsId(long sendParamsId) {
            mSendParamsId = sendParamsId;
            return this;
        }

        public Builder setUniqueMessageId(String uniqueMessageId) {
            mUniqueMessageId = uniqueMessageId;
            return this;
        }

        /**
         * Each call makes a new status, and the builder keeps its values, so it can be changed and
         * built again for the next step of the same send.
         */
        public SendMessageProgressDetachableStatus build() {
            return new SendMessageProgressDetachableStatus(this);
        }
    }
}
