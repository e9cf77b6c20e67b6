package ru.pelraro.mailbox.cmd.imap;

/**
 * A message's folder and UID as read back from its id for loading an attachment.
 */
public class MessagePath extends MessageLocator {

    MessagePath(MessageLocator locator) {
        super(locator.getFolderName(), locator.getDate(), locator.getUid());
    }
}
