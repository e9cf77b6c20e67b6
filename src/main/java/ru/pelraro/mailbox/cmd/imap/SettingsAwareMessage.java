package ru.pelraro.mailbox.cmd.imap;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * A message being sent as the user's settings ask: with "copy to self" on, the sender gets a copy
 * too (it is delivered to the sender's address as well, without being named in the headers).
 */
class SettingsAwareMessage extends ImapObservableMessage {

    private static final String KEY_COPY_TO_SELF = "prefs_key_copy_to_self";

    private final boolean mCopyToSelf;

    SettingsAwareMessage(MimeMessage message, SharedPreferences settings) {
        super(message);
        mCopyToSelf = settings.getBoolean(KEY_COPY_TO_SELF, false);
    }

    @Override
    public Address[] getAllRecipients() throws MessagingException {
        Address[] recipients = super.getAllRecipients();
        Address[] from = getFrom();
        if (!mCopyToSelf || from == null) {
            return recipients;
        }
        Set<Address> all = new LinkedHashSet<>();
        if (recipients != null) {
            all.addAll(Arrays.asList(recipients));
        }
        all.addAll(Arrays.asList(from));
        return all.toArray(new Address[0]);
    }
}
