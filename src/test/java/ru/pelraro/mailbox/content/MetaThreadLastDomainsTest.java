/*
 * Checks two round trips of sender names. A list of names stored with setLastDomains must come
 * back unchanged from getLastDomains. Names arriving HTML-escaped in the service's JSON must be
 * turned by EmailAddressFormatter into a header that AddressParser splits back into decoded names
 * and emails.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.parser.EmailAddressFormatter;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.ParsedAddress;

/**
 * Sender names go from the service's JSON through StringCodec into headers and the meta thread's
 * stored list, and must come back unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaThreadLastDomainsTest {

    @Test
    public void senderNamesRoundTripThroughTheStoredColumn() {
        MetaThread thread = new MetaThread();
        // A new thread gives an empty list, not null.
        assertTrue(thread.getLastDomains().isEmpty());

        // The names hold &, angle brackets, double quotes, an apostrophe and a literal "&amp;",
        // which must come back as written and not be decoded.
        List<String> names = Arrays.asList("Tom & Jerry", "<Shop> \"Deals\"", "O'Neil", "&amp; literal");
        thread.setLastDomains(names);

        // The result must equal the input list element for element and in order.
        assertEquals(names, thread.getLastDomains());
    }

    @Test
    public void serviceNamesBecomeParsableHeaders() throws Exception {
        JSONArray addresses = new JSONArray()
                .put(new JSONObject().put("name", "&quot;Ann&quot; O&#39;Neil &amp; Co").put("email", "ann@example.com"))
                .put(new JSONObject().put("name", "&quot;Bob&quot;").put("email", "bob@example.com"));

        String header = EmailAddressFormatter.formatAddresses(addresses);
        ParsedAddress[] parsed = AddressParser.parse(header);

        assertEquals(2, parsed.length);
        // The inner quotes stay because the name is not wholly quoted.
        assertEquals("\"Ann\" O'Neil & Co", parsed[0].getName());
        assertEquals("ann@example.com", parsed[0].getEmail());
        // a name wholly in quotes loses them
        assertEquals("Bob", parsed[1].getName());
    }
}
