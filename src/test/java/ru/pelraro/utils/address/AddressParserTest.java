/*
 * Checks AddressParser.parse on header-style address lists and on the text that
 * ParsedAddress.toString produces. The cases cover comma and semicolon separators, skipped empty
 * entries, a quoted name that contains a comma, a name given as a trailing comment, an
 * encoded-word name, a bare angle-bracket address, an unclosed bracket, and null or blank input,
 * which gives an empty array.
 */
package ru.pelraro.utils.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressParserTest {

    @Test
    public void readsHeaderAddressLists() {
        // There are six entries separated by commas and a semicolon; the empty one between ", ,"
        // is dropped, which leaves 5.
        ParsedAddress[] addresses = AddressParser.parse("\"Petrov, Ivan\" <ivan@example.ru>, petr@example.com;"
                + " Anna Smith <anna@example.org> , bob@example.net (Bob), ,"
                + " =?UTF-8?B?0JzQsNGA0LjRjw==?= <maria@example.ru>");

        assertEquals(5, addresses.length);
        // the quoted comma does not split, and the quotes go
        assertAddress("Petrov, Ivan", "ivan@example.ru", addresses[0]);
        // A bare address gets an empty name, not null.
        assertAddress("", "petr@example.com", addresses[1]);
        assertAddress("Anna Smith", "anna@example.org", addresses[2]);
        // The parenthesised comment after the address becomes the name.
        assertAddress("Bob", "bob@example.net", addresses[3]);
        // MIME encoded words are decoded
        assertAddress("Мария", "maria@example.ru", addresses[4]);
        assertEquals(0, AddressParser.parse(null).length);
        assertEquals(0, AddressParser.parse(" , ; ").length);
    }

    @Test
    public void recipientsSurviveSavingAsText() {
        // The compose screen saves recipients with toString and restores them with parse.
        List<ParsedAddress> recipients = Arrays.asList(
                new ParsedAddress("O\"Neil, \\Ann", "ann@example.com", null),
                new ParsedAddress(null, "typed@example.com", null));
        List<String> saved = new ArrayList<>();
        for (ParsedAddress recipient : recipients) {
            saved.add(recipient.toString());
        }

        assertAddress("O\"Neil, \\Ann", "ann@example.com", AddressParser.parse(saved.get(0))[0]);
        assertAddress("", "typed@example.com", AddressParser.parse(saved.get(1))[0]);
        assertEquals(1, AddressParser.parse(saved.get(0)).length);
    }

    @Test
    public void angleBracketsWithoutNameAndUnclosed() {
        ParsedAddress[] addresses = AddressParser.parse("<solo@example.com>, Broken <open@example.com");
        assertAddress("", "solo@example.com", addresses[0]);
        assertAddress("Broken", "open@example.com", addresses[1]);
        // A ParsedAddress built with a null email reports null rather than an empty string.
        assertNull(new ParsedAddress(null, null, null).getEmail());
    }

    private static void assertAddress(String name, String email, ParsedAddress address) {
        assertEquals(name, address.getName());
        assertEquals(email, address.getEmail());
    }
}
