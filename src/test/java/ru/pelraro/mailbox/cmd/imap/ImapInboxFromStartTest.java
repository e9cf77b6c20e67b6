package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.my.mail.Launch;

import org.junit.Test;

/**
 * The inbox of an IMAP account signed in from the app's start lists the IMAP server's messages.
 */
public class ImapInboxFromStartTest extends ImapFromStart {

    @Test
    public void theInboxListsTheMessagesOfTheImapServer() throws Exception {
        Activity list = signIn();

        assertNotNull(Launch.describe(list), Launch.awaitContaining(list, "Lunch on Friday"));
    }
}
