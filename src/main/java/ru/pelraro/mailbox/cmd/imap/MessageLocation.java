package ru.pelraro.mailbox.cmd.imap;

/**
 * A message's folder and UID as read back from its id for loading its content.
 */
public class MessageLocation extends MessageLocator {

    MessageLocation(MessageLocator locator) {
        super(locator.getFolderName(), locator.getDate(), locator.getUid());
    }
}
