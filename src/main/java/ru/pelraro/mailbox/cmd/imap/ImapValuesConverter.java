package ru.pelraro.mailbox.cmd.imap;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * Converts between IMAP values and the app's values: a message id is
 * "&lt;folder full name&gt;;&lt;received date&gt;;&lt;uid&gt;", a part id is
 * "&lt;message id&gt;#&lt;part number&gt;" with a dotted part number ("0.1.0"), and address lists
 * are RFC 822 strings.
 */
public class ImapValuesConverter {

    private static final Pattern MESSAGE_ID = Pattern.compile("^(.+);(\\d+);(\\d+)$");
    private static final char PART_SEPARATOR = '#';

    /**
     * The date and the uid are written with leading zeros to a fixed width (13 and 10 digits, the
     * widest a date of this era and a 32-bit UID take), so that the ids of a folder sort as strings
     * as the server orders its messages: by received date, then by uid. The stored mail lists and
     * their merge order messages by id.
     */
    public String createMessageId(String folderName, long receivedDate, long uid) {
        return String.format(java.util.Locale.US, "%s;%013d;%010d", folderName, receivedDate, uid);
    }

    public String formatId(MessageLocator locator) {
        return createMessageId(locator.getFolderName(), locator.getDate(), locator.getUid());
    }

    public boolean isValidMessageId(String messageId) {
        return messageId != null && MESSAGE_ID.matcher(messageId).matches();
    }

    public MessageLocator parseId(String messageId) {
        Matcher matcher = MESSAGE_ID.matcher(messageId);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not an IMAP message id: " + messageId);
        }
        return new MessageLocator(matcher.group(1), Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3)));
    }

    public MessagePath parseMessageId(String messageId) {
        return new MessagePath(parseId(messageId));
    }

    public MessageLocation locate(String messageId) {
        return new MessageLocation(parseId(messageId));
    }

    public String partIdFor(String messageId, String partNumber) {
        return messageId + PART_SEPARATOR + partNumber;
    }

    public MessagePartRef parsePartId(String partId) {
        int separator = partId.lastIndexOf(PART_SEPARATOR);
        if (separator < 0) {
            throw new IllegalArgumentException("Not an IMAP part id: " + partId);
        }
        List<Integer> indexes = new ArrayList<>();
        for (String index : TextUtils.split(partId.substring(separator + 1), "\\.")) {
            indexes.add(Integer.parseInt(index));
        }
        return new MessagePartRef(parseId(partId.substring(0, separator)), indexes);
    }

    public MessagePartRef findPart(String partId) {
        return parsePartId(partId);
    }

    public String getMessageId(MessagePartRef partRef) {
        return formatId(partRef.getMessage());
    }

    /**
     * The message that a sent message answers or forwards.
     */
    public ValuesPayload convert(String sendingModeMessageId) {
        return new ValuesPayload(isValidMessageId(sendingModeMessageId) ? parseId(sendingModeMessageId) : null);
    }

    /**
     * Null or no addresses give an empty string.
     */
    public String convertAddresses(Address[] addresses) {
        return addresses == null ? "" : InternetAddress.toString(addresses);
    }
}
