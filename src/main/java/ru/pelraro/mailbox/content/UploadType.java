package ru.pelraro.mailbox.content;

/**
 * How an attachment of a new message is sent: inside the message, or uploaded to the cloud and
 * sent as a link.
 */
public enum UploadType {
    DEFAULT,
    CLOUD
}
