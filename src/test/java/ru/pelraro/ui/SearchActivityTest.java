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
        server.stop();
    }

    @Test
    public void searchByAWordListsTheServersMailsHoldingIt() throws Exception {
        server.addMessage(LOGIN, 0, "ann@other.test", "Holiday plans", "the invoice is attached");
        server.addMessage(LOGIN, 0, "bob@other.test", "Lunch", "see you at noon");

        SearchActivity activity = open();
        List<String> shown = search(activity, "invoice");

        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).contains("Holiday plans"));
    }

    @Test
    public void aSearchIsKeptAsARecentSearchOfTheAccount() throws Exception {
        search(open(), "invoice");

        AsyncDbHandler.CommonResponse<RecentMailboxSearch, Integer> recent = (AsyncDbHandler.CommonResponse<RecentMailboxSearch, Integer>)
                CommonDataManager.from(app).submitRequest(new SelectRecentSearchesCommand(app, "inv")).get(10, TimeUnit.SECONDS);

        assertEquals(1, recent.getList().size());
        assertEquals("invoice", recent.getList().get(0).getSearchText());
        assertEquals(LOGIN, recent.getList().get(0).getAccount());
    }

    @Test
    public void anEmptySearchSendsNoRequest() throws Exception {
        server.addMessage(LOGIN, 0, "ann@other.test", "Holiday plans", "the invoice is attached");

        List<String> shown = search(open(), "");

        assertTrue(shown.isEmpty());
        assertNull(server.lastRequest("/cgi-bin/gosearch"));
    }

    /** The search screen as the mail list's toolbar entry Search opens it. */
    private SearchActivity open() {
        Intent intent = ru.pelraro.ui.writemail.SignedInApp.tapEntry(mailList, app.getString(R.string.mails_search));
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private List<String> search(SearchActivity activity, String text) throws InterruptedException {
        EditText field = (EditText) activity.findViewById(R.id.search_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) activity.findViewById(R.id.search_results);
        // by time: until the results show, or a while after the server has the search (no mail holds the word)
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !text.isEmpty(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (list.getAdapter().getCount() > 0) {
                break;
            }
            if (end - System.currentTimeMillis() > 5000 && server.lastRequest("/cgi-bin/gosearch") != null) {
                end = System.currentTimeMillis() + 5000;
            }
            Thread.sleep(50);
        }
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(String.valueOf(adapter.getItem(i)));
        }
        return shown;
    }
}
