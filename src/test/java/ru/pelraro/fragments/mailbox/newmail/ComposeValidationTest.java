/*
 * Builds Recipients from lists that the real AddressParser returns and hands them to the
 * validators, along with attachment totals in bytes and send times in milliseconds. Each Result is
 * checked for isError and for the message it resolves through the Robolectric context.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.registration.validator.UserDataValidator.Result;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.ParsedAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The checks a message passes before it is sent: someone to send to, well-formed addresses as
 * the recipient fields parse them, attachments within 25 MB and a scheduled time in the future.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeValidationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses one field's text with the app's own parser and wraps the resulting array as a
     * fixed-size list, the form a recipient field holds.
     */
    private static List<ParsedAddress> parse(String field) {
        return Arrays.asList(AddressParser.parse(field));
    }

    @Test
    public void aMessageNeedsARecipientInSomeFieldAndEveryAddressWellFormed() {
        List<ParsedAddress> none = Collections.emptyList();
        // All three fields empty is an error even before any address is looked at.
        Result empty = new RecipientsValidator().getValidationResult(new Recipients(none, none, none));
        assertTrue(empty.isError());
        assertEquals("Add at least one recipient", empty.getErrorMessage(context));

        // A null second field is accepted next to an empty first one, and a single address in the
        // third field satisfies both validators.
        Recipients bccOnly = new Recipients(none, null, parse("Bob <bob@example.org>"));
        assertFalse(new RecipientsValidator().getValidationResult(bccOnly).isError());
        assertFalse(new EmailAddressesValidator().getValidationResult(bccOnly).isError());

        // The address carol@example has no dot after the @, so it is rejected, and the error
        // message quotes it exactly as it was typed.
        Recipients oneBroken = new Recipients(parse("Ann <ann@example.org>"), parse("carol@example"), none);
        Result broken = new EmailAddressesValidator().getValidationResult(oneBroken);
        assertTrue(broken.isError());
        assertEquals("Invalid email address: carol@example", broken.getErrorMessage(context));
    }

    @Test
    public void attachmentsMayTakeUpTo25MegabytesAndAScheduleMustLieAhead() {
        AttachmentsSizeValidator size = new AttachmentsSizeValidator();
        // 25L * 1024 * 1024 is 26,214,400 bytes and passes, while one byte more fails, so the
        // limit is inclusive; the L keeps the product in long arithmetic.
        assertFalse(size.getValidationResult(25L * 1024 * 1024).isError());
        Result tooBig = size.getValidationResult(25L * 1024 * 1024 + 1);
        assertTrue(tooBig.isError());
        assertEquals("The attachments are too big", tooBig.getErrorMessage(context));

        SendDateValidator date = new SendDateValidator(context);
        // A minute ahead passes and a minute behind fails; the one-minute margin keeps the outcome
        // independent of the few milliseconds the calls take.
        assertFalse(date.getValidationResult(System.currentTimeMillis() + 60000L).isError());
        assertTrue(date.getValidationResult(System.currentTimeMillis() - 60000L).isError());
        // Not scheduled at all (0) cannot be sent as a scheduled message.
        assertTrue(date.getValidationResult(0L).isError());
    }
}
