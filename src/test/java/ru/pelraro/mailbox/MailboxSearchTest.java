/*
 * Checks MailboxSearch from three sides: which criteria createParams turns into request
 * parameters, and how; which fields equals and hashCode compare; and which visitor call a search
 * without a folder makes. Dates go through day(), which builds local times with zero minutes.
 */
package ru.pelraro.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MailboxSearchTest {

    @Test
    public void requestParamsCarryTheSetCriteriaAndWholeDaysInSeconds() {
        MailboxSearch search = new MailboxSearch();
        search.setText("invoice");
        search.setUnread(true);
        // A subject of only spaces counts as unset and must not appear in the parameters.
        search.setSubject("  ");
        // The range runs from 15:00 on March 10 to 09:00 on March 11; the parameters must widen it
        // to whole days.
        search.setDateRange(new MailboxSearch.SearchBeginDate(day(2024, Calendar.MARCH, 10, 15)),
                new MailboxSearch.SearchEndDate(day(2024, Calendar.MARCH, 11, 9)));

        Map<String, String> params = new LinkedHashMap<>();
        for (NameValuePair pair : search.createParams()) {
            params.put(pair.getName(), pair.getValue());
        }

        assertEquals("invoice", params.get("text"));
        assertEquals("1", params.get("unread"));
        assertFalse("a blank subject is not sent", params.containsKey("subject"));
        assertFalse(params.containsKey("flagged"));
        // date_from is midnight at the start of March 10, in seconds; the 15:00 hour is dropped.
        assertEquals(String.valueOf(day(2024, Calendar.MARCH, 10, 0).getTime() / 1000), params.get("date_from"));
        // date_to is one second before midnight starting March 12, that is, the last second of
        // March 11, however early on March 11 the end was set.
        assertEquals(String.valueOf(day(2024, Calendar.MARCH, 12, 0).getTime() / 1000 - 1), params.get("date_to"));
    }

    @Test
    public void searchesWithTheSameCriteriaAreEqualWhateverTheirCounts() {
        MailboxSearch search = new MailboxSearch();
        search.setFrom("ann@example.org");
        // The copy constructor carries the criteria; the server and loaded counts set next must
        // not affect equality or the hash.
        MailboxSearch copy = new MailboxSearch(search);
        copy.setServerItemsCount(40);
        copy.setLoadedItemsCount(25);

        assertEquals(search, copy);
        assertEquals(search.hashCode(), copy.hashCode());
        copy.setFlagged(true);
        assertFalse(search.equals(copy));
    }

    @Test
    public void withoutFolderTheSearchCoversTheAccount() {
        // acceptVisitor hands back the visitor it was given, so the recorded flag can be read
        // straight off the result.
        RecordingVisitor visitor = new MailboxSearch().acceptVisitor(new RecordingVisitor());
        assertTrue(visitor.account);
    }

    /**
     * clear() zeroes every field first, so seconds and milliseconds are 0; the month is Calendar's
     * zero-based constant and the time is in the default zone.
     */
    private static java.util.Date day(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTime();
    }

    /**
     * Records only whether filterAccount was called; the other callbacks are ignored.
     */
    private static class RecordingVisitor implements MailboxSearch.SearchVisitor {
        boolean account;

        @Override public void matchAnyField(String rawQuery) { }
        @Override public void filterFrom(String from) { }
        @Override public void filterTo(String to) { }
        @Override public void filterSubject(String subject) { }
        @Override public void filterMarked() { }
        @Override public void filterNew() { }
        @Override public void filterHasAttach() { }
        @Override public void filterFolder(ru.pelraro.mailbox.content.MailBoxFolder folder) { }
        @Override public void filterAccount() { account = true; }
        @Override public void filterDateRange(MailboxSearch.SearchBeginDate begin, MailboxSearch.SearchEndDate end) { }
        @Override public void filterTransactionCategory(ru.pelraro.mailbox.content.MailItemTransactionCategory category) { }
    }
}
