/*
 * Robolectric tests of SearchActivity on a signed-in account backed by a MailServer. setUp starts
 * the server, adds the account and signs in, keeping the mail list from which open taps the Search
 * entry and builds the search screen from the intent it yields. search types text, fires the
 * editor's search action and polls the results list, idling the main looper, until rows appear or
 * the server has had the search for a while; shown turns the adapter's items into strings. The
 * tests check the results, the recent search saved in the app's data, the typing suggestions, and
 * narrowing by a date range picked in the calendar dialog. tearDown stops the request arbiter
 * before the server.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.SelectRecentSearchesCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.MailServer;

/**
 * Searching mail from the search screen of a signed-in account: the typed word goes to the
 * server, and the screen lists just the server's mails that hold it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static final String LOGIN = "user@example.test";

    private MailServer server;
    private Application app;
    /**
     * The signed-in mail list whose toolbar entry opens the search screen.
     */
    private android.app.Activity mailList;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        mailList = ru.pelraro.ui.writemail.SignedInApp.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        // Stops the request arbiter first, waiting up to 10 seconds, then the server.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void searchByAWordListsTheServersMailsHoldingIt() throws Exception {
        server.addMessage(LOGIN, 0, "ann@other.test", "Holiday plans", "the invoice is attached");
        server.addMessage(LOGIN, 0, "bob@other.test", "Lunch", "see you at noon");

        SearchActivity activity = open();
        List<String> shown = search(activity, "invoice");

        // Of the two stored letters, only the one holding the word in its body is listed.
        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).contains("Holiday plans"));
    }

    @Test
    public void aSearchIsKeptAsARecentSearchOfTheAccount() throws Exception {
        search(open(), "invoice");

        // Reads the recent searches for the typed text inv straight from the app's data manager,
        // waiting up to 10 seconds; the cast names the response type this command yields.
        AsyncDbHandler.CommonResponse<RecentMailboxSearch, Integer> recent = (AsyncDbHandler.CommonResponse<RecentMailboxSearch, Integer>)
                CommonDataManager.from(app).submitRequest(new SelectRecentSearchesCommand(app, "inv")).get(10, TimeUnit.SECONDS);

        assertEquals(1, recent.getList().size());
        assertEquals("invoice", recent.getList().get(0).getSearchText());
        // The saved search is tied to the signed-in account.
        assertEquals(LOGIN, recent.getList().get(0).getAccount());
    }

    @Test
    public void anEmptySearchSendsNoRequest() throws Exception {
        server.addMessage(LOGIN, 0, "ann@other.test", "Holiday plans", "the invoice is attached");

        // With empty text, search skips its polling loop, so the list is read at once.
        List<String> shown = search(open(), "");

        assertTrue(shown.isEmpty());
        // No search request reached the server.
        assertNull(server.lastRequest("/cgi-bin/gosearch"));
    }

    /** Typing asks the server for people and offers the account's recent searches that match. */
    @Test
    public void typingSuggestsThePeopleAndTheRecentSearches() throws Exception {
        // A contact in the server's address book, for the people suggestions.
        server.mailbox().account(LOGIN).addContact("customer@shop.test", "Customer Care");
        server.addMessage(LOGIN, 0, "ann@other.test", "Custard recipe", "custard");
        SearchActivity activity = open();
        // A finished search becomes the recent search offered later; back is pressed before typing
        // again.
        search(activity, "custard");
        activity.onBackPressed();

        List<Object> offered = suggested(activity, "cust");

        // Typing sent the typed prefix to the address-book suggest endpoint.
        assertEquals("cust", server.lastRequest("/api/v1/addressbook/suggest").param("q"));
        assertTrue(offered.toString(), offered.stream().anyMatch(item -> item instanceof RecentMailboxSearch
                && "custard".equals(((RecentMailboxSearch) item).getSearchText())));
        assertTrue(offered.toString(), offered.stream().anyMatch(item -> item instanceof ru.pelraro.fragments.mailbox.SearchSuggestion
                && "customer@shop.test".equals(((ru.pelraro.fragments.mailbox.SearchSuggestion) item).getEmail())));
    }

    /** The days picked in the calendar that the Dates button opens narrow the search to the mails of those days. */
    @Test
    public void theDatesPickedNarrowTheSearch() throws Exception {
        // Moves this letter ten days back: dates are in seconds, 86400 to a day.
        server.addMessage(LOGIN, 0, "ann@other.test", "Old invoice", "the invoice").date -= 10 * 86400;
        server.addMessage(LOGIN, 0, "bob@other.test", "New invoice", "the invoice");
        SearchActivity activity = open();
        // Both letters match before a date range narrows the search.
        assertEquals(2, search(activity, "invoice").size());

        activity.findViewById(R.id.search_date_range).performClick();
        // Lets the dialog the button showed come up before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ru.pelraro.uikit.dialog.CalendarRangeDialog calendar = (ru.pelraro.uikit.dialog.CalendarRangeDialog)
                activity.getSupportFragmentManager().findFragmentByTag("calendar_range_dialog");
        tapToday((android.view.ViewGroup) calendar.getView().findViewById(R.id.calendar_pager));
        calendar.getView().findViewById(R.id.apply_button).performClick();
        // First waits for a search sent with a date_from parameter, then for the list to drop to
        // one row.
        com.my.mail.SignedInApp.await(() -> server.lastRequest("/cgi-bin/gosearch").param("date_from") != null);
        com.my.mail.SignedInApp.await(() -> ((ListView) activity.findViewById(R.id.search_results)).getCount() == 1);

        List<String> shown = shown(activity);
        assertEquals(shown.toString(), 1, shown.size());
        assertTrue(shown.get(0), shown.get(0).contains("New invoice"));
    }

    /** Taps today's cell in the month the calendar shows, as seen in its window. */
    private static void tapToday(android.view.ViewGroup pager) {
        // Each pager child is one month's grid; for example, with grids at left 0, 1080 and 2160
        // and the pager scrolled to 1080, only the middle grid is searched, because the inner loop
        // runs only while the grid's left equals the scroll position.
        for (int page = 0; page < pager.getChildCount(); page++) {
            android.widget.GridView grid = (android.widget.GridView) pager.getChildAt(page);
            for (int i = 0; grid.getLeft() == pager.getScrollX() && i < grid.getChildCount(); i++) {
                // A cell matches when its date4j DateTime is today in the default time zone.
                if (hirondelle.date4j.DateTime.today(java.util.TimeZone.getDefault()).isSameDayAs((hirondelle.date4j.DateTime) grid.getItemAtPosition(i))) {
                    // The cell has to be visible on screen, not just present in the grid.
                    assertTrue("today is out of sight", grid.getChildAt(i).getGlobalVisibleRect(new android.graphics.Rect()));
                    grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        // No visible grid held today.
        throw new AssertionError("no today in the calendar");
    }

    /** Types the text into the search field; what the field then offers. */
    private List<Object> suggested(SearchActivity activity, String typed) throws InterruptedException {
        android.widget.AutoCompleteTextView field = activity.findViewById(R.id.search_text);
        field.requestFocus();
        field.setText(typed);
        // Waits until the field's adapter offers more than two items, then copies every item it
        // holds.
        com.my.mail.SignedInApp.await(() -> field.getAdapter().getCount() > 2);
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            offered.add(field.getAdapter().getItem(i));
        }
        return offered;
    }

    /** The search screen as the mail list's toolbar entry Search opens it. */
    private SearchActivity open() {
        // tapEntry returns the intent the Search entry starts; the screen is built from it with
        // create, start and resume.
        Intent intent = ru.pelraro.ui.writemail.SignedInApp.tapEntry(mailList, app.getString(R.string.mails_search));
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private List<String> search(SearchActivity activity, String text) throws InterruptedException {
        EditText field = (EditText) activity.findViewById(R.id.search_text);
        field.setText(text);
        // Fires the keyboard's search action, as pressing the search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) activity.findViewById(R.id.search_results);
        // by time: until the results show, or a while after the server has the search (no mail holds the word)
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !text.isEmpty(); ) {
            // Runs work posted to the main thread, so results that arrived can reach the adapter.
            shadowOf(Looper.getMainLooper()).idle();
            if (list.getAdapter().getCount() > 0) {
                break;
            }
            // Once the server has the search, the deadline is cut to 5 seconds from now; for
            // example, seen 2 seconds in, about 58 seconds remain and become 5. After that at most
            // 5 seconds remain, so the cut does not happen again.
            if (end - System.currentTimeMillis() > 5000 && server.lastRequest("/cgi-bin/gosearch") != null) {
                end = System.currentTimeMillis() + 5000;
            }
            // Pauses between polls so the server and the app's other threads can make progress.
            Thread.sleep(50);
        }
        return shown(activity);
    }

    private static List<String> shown(SearchActivity activity) {
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.search_results)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row becomes its item's toString, which the tests search for subjects.
            shown.add(String.valueOf(adapter.getItem(i)));
        }
        return shown;
    }
}
