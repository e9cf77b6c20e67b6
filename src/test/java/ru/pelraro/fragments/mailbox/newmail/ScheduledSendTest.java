/*
 * Checks the compose screen's send-later feature against a stub mail server whose configuration
 * switches it on or off. setUp starts the server, creates two accounts and sets one configuration
 * value. Each test then calls composer once; composer writes the schedule setting, reloads the
 * app's start configuration, signs in and opens a new-mail WriteActivity, so the setting is in
 * place before the app reads it. The tests drive the date and time picker dialog, send through
 * SendMailService started by hand, and read the server's scheduled, sent and inbox lists. tapDay,
 * grids and shown find views inside the picker dialog by walking the view tree.
 */
package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import ru.pelraro.StartConfiguration;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.writemail.SignedInApp;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * Send later: with scheduled sending on in the server's configuration, the compose screen
 * offers a send time; the chosen time goes with the mail to the server's schedule request, and
 * the server holds the mail until then.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ScheduledSendTest {

    private static final String LOGIN = "user@example.test";
    private static final String FRIEND = "friend@example.test";

    private Application app;
    private MailServer server;
    private Activity mailList;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        server.addAccount(FRIEND, "secret2");
        // Sets this key to a JSON array with the single entry "messages_send"; every test runs
        // with it set.
        server.setConfigValue("tornado_api_requests", new JSONArray().put("messages_send"));
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private WriteActivity composer(boolean scheduleEnabled) throws Exception {
        // Uses a default delay of 30 minutes, the value mailScheduledForLaterIsHeldByTheServer
        // checks the picker's opening time against.
        return composer(scheduleEnabled, 30);
    }

    /** The compose screen, the app started with the server's schedule settings (delay in minutes). */
    private WriteActivity composer(boolean scheduleEnabled, int delay) throws Exception {
        // Stored as {"schedule_send": true or false, "delay": minutes}. StartConfiguration.load
        // runs after the value is written, and sign-in runs after that.
        server.setConfigValue("schedule", new JSONObject().put("schedule_send", scheduleEnabled).put("delay", delay));
        StartConfiguration.load(app);
        mailList = SignedInApp.signIn(app, server, LOGIN, "secret");
        // SignedInApp.newMail supplies the intent for a blank mail opened from the mail list.
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(mailList)).setup().get();
        SignedInApp.idle();
        return activity;
    }

    @Test
    public void mailScheduledForLaterIsHeldByTheServer() throws Exception {
        WriteActivity activity = composer(true);
        View scheduleButton = activity.findViewById(R.id.schedule_btn);
        assertTrue("the compose screen offers to send later", scheduleButton.isShown());
        scheduleButton.performClick();
        SignedInApp.idle();
        // The picker is a support DialogFragment, found by the tag it is shown under.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DATE_TIME_PICKER_DIALOG");
        assertNotNull("the date and time picker opens", picker);
        // the picker opens on now plus the configured delay; the user taps tomorrow in the calendar
        Calendar expected = Calendar.getInstance();
        long opensOn = picker.getArguments().getLong("selected_time");
        // With a delay of 30, the opening time must lie within a minute of now plus 1,800,000 ms
        // (30 × 60 × 1000).
        assertTrue(Math.abs(opensOn - (System.currentTimeMillis() + 30 * 60 * 1000)) < 60 * 1000);
        // expected keeps the opening time of day, takes tomorrow's date and has its seconds and
        // milliseconds cleared. For example, opening at 14:37:22.500 today gives 14:37:00.000
        // tomorrow.
        expected.setTimeInMillis(opensOn);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        expected.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        View dialog = picker.getDialog().getWindow().getDecorView();
        // Only the day changes. The final check expects the picker's time of day to survive the
        // tap, which is why expected copies it.
        tapDay(dialog, tomorrow);
        SignedInApp.idle();
        shown(dialog, R.id.apply_button).performClick();
        SignedInApp.idle();

        // Once applied, the compose screen shows the chosen time in a visible, non-empty label.
        TextView label = activity.findViewById(R.id.schedule_time_label);
        assertTrue(label.isShown());
        assertTrue(label.getText().length() > 0);

        ((CompoundLetterView) activity.findViewById(R.id.to)).getAutoCompleteView().setText(FRIEND);
        ((EditText) activity.findViewById(R.id.subject)).setText("Later");
        ((EditText) activity.findViewById(R.id.mailbox_create_new_body)).setText("In half an hour");
        // Sends as in the other tests: the menu item queues the service, and the test starts it by
        // hand.
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);
        // LOGIN's scheduled list starts empty; it is polled every 50 ms for up to a minute.
        List<Mailbox.Message> scheduled = server.mailbox().account(LOGIN).scheduled();
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && scheduled.isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
            scheduled = server.mailbox().account(LOGIN).scheduled();
        }
        assertEquals(1, scheduled.size());
        assertEquals("Later", scheduled.get(0).subject);
        // sendDate is compared in seconds, so expected's milliseconds are divided by 1000.
        // Clearing the seconds above makes the minute the only thing that matters.
        assertEquals("to be sent at the chosen time", expected.getTimeInMillis() / 1000, scheduled.get(0).sendDate);
        // The mail is held, not delivered: nothing is in LOGIN's sent list and nothing is in
        // FRIEND's inbox.
        assertTrue(server.mailbox().account(LOGIN).sent().isEmpty());
        assertTrue(server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX).isEmpty());

        // the mail list's outbox shows it, as the server lists it
        com.my.mail.SignedInApp.openDrawer(mailList);
        // the user taps a folder once the drawer has slid open (one tapped while it slides does not close it)
        android.support.v4.widget.DrawerLayout drawer = mailList.findViewById(R.id.drawer_layout);
        com.my.mail.SignedInApp.await(mailList, () -> drawer.isDrawerOpen(android.view.Gravity.LEFT));
        com.my.mail.SignedInApp.awaitShown(mailList, "Archive");
        // Archive serves as a known folder entry; climbing from its text view reaches the folder
        // ListView.
        ViewParent parent = com.my.mail.SignedInApp.find(mailList, "Archive").getParent();
        while (!(parent instanceof ListView)) {
            parent = parent.getParent();
        }
        ListView folders = (ListView) parent;
        // Scrolls to the last entry so the entries at the bottom of the list, Outbox among them,
        // get laid out and can be tapped.
        folders.setSelection(folders.getAdapter().getCount() - 1);
        com.my.mail.SignedInApp.awaitShown(mailList, "Outbox");
        com.my.mail.SignedInApp.tap(mailList, "Outbox");
        // awaitShown returns the shown text, which is used as the assertion message; the scheduled
        // mail must be listed by its subject.
        String outbox = com.my.mail.SignedInApp.awaitShown(mailList, "Later");
        assertTrue(outbox, outbox.contains("Later"));
    }

    @Test
    public void withSchedulingOffTheServersConfigurationOffersNoSendLater() throws Exception {
        WriteActivity activity = composer(false);

        // Both the send-later button and the scheduled-time row stay hidden when the server turns
        // scheduling off.
        assertFalse(activity.findViewById(R.id.schedule_btn).isShown());
        assertFalse(activity.findViewById(R.id.schedule_layout).isShown());
    }

    @Test
    public void aCancelledScheduleSendsTheMailAtOnce() throws Exception {
        WriteActivity activity = composer(true);
        activity.findViewById(R.id.schedule_btn).performClick();
        SignedInApp.idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DATE_TIME_PICKER_DIALOG");
        // Applying without touching the calendar accepts the opening time, now plus 30 minutes,
        // and shows the schedule row.
        shown(picker.getDialog().getWindow().getDecorView(), R.id.apply_button).performClick();
        SignedInApp.idle();
        assertTrue(activity.findViewById(R.id.schedule_layout).isShown());

        // Cancelling hides the row and brings the button back. The mail then goes out at once,
        // reaching FRIEND's inbox with nothing left on the schedule.
        activity.findViewById(R.id.cancel_schedule_btn).performClick();
        SignedInApp.idle();
        assertFalse(activity.findViewById(R.id.schedule_layout).isShown());
        assertTrue(activity.findViewById(R.id.schedule_btn).isShown());

        ((CompoundLetterView) activity.findViewById(R.id.to)).getAutoCompleteView().setText(FRIEND);
        ((EditText) activity.findViewById(R.id.subject)).setText("Now");
        ((EditText) activity.findViewById(R.id.mailbox_create_new_body)).setText("Right away");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);
        List<Mailbox.Message> inbox = server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && inbox.isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
            inbox = server.mailbox().account(FRIEND).inFolder(MailBoxFolder.FOLDER_ID_INBOX);
        }
        assertEquals(1, inbox.size());
        assertEquals("Now", inbox.get(0).subject);
        assertTrue(server.mailbox().account(LOGIN).scheduled().isEmpty());
    }

    @Test
    public void aSendTimeThatHasPassedIsRefused() throws Exception {
        // no delay: the picker opens on the current minute, which has begun already
        WriteActivity activity = composer(true, 0);
        activity.findViewById(R.id.schedule_btn).performClick();
        SignedInApp.idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DATE_TIME_PICKER_DIALOG");
        // Applies the opening time unchanged, which with delay 0 is the current minute.
        shown(picker.getDialog().getWindow().getDecorView(), R.id.apply_button).performClick();
        SignedInApp.idle();
        ((CompoundLetterView) activity.findViewById(R.id.to)).getAutoCompleteView().setText(FRIEND);
        ((EditText) activity.findViewById(R.id.subject)).setText("Too late");

        // The send attempt must be refused: an error text is shown, the screen stays open, no send
        // service starts, and the server schedules nothing.
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        SignedInApp.idle();

        String shown = SignedInApp.shownTexts(activity);
        assertTrue(shown, shown.contains(activity.getString(R.string.newmail_send_date_passed)));
        assertFalse(activity.isFinishing());
        // With the extra argument the helper waits only briefly, and null means no send service
        // was started.
        assertNull(SignedInApp.awaitStartedService(app, SendMailService.class, 1));
        assertTrue(server.mailbox().account(LOGIN).scheduled().isEmpty());
    }

    /** Taps the day in the calendar page of the month shown. */
    private static void tapDay(View dialog, Calendar day) {
        // today decides which calendar page counts: only the page of the current month is used.
        Calendar today = Calendar.getInstance();
        List<GridView> grids = new ArrayList<>();
        grids(dialog, grids);
        // date4j months run from 1 while Calendar's run from 0, hence the +1; for example, March
        // has Calendar.MONTH 2 and DateTime month 3. indexOf compares with equals, so the time
        // fields are all zero.
        DateTime wanted = new DateTime(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
        for (GridView grid : grids) {
            if (grid.getAdapter() instanceof CaldroidGridAdapter) {
                CaldroidGridAdapter month = (CaldroidGridAdapter) grid.getAdapter();
                // This is -1 when this page does not list the day.
                int position = month.getDatetimeList().indexOf(wanted);
                // the third week of a page lies in the page's month
                DateTime inMonth = (DateTime) month.getItem(15);
                // A page can hold days outside its own month, so only the current month's page is
                // used, and only if it lists the wanted day.
                if (inMonth.getYear() == today.get(Calendar.YEAR) && inMonth.getMonth() == today.get(Calendar.MONTH) + 1
                        && position >= 0) {
                    // Clicks the grid child at the adapter position, which requires the grid's
                    // children to line up with its positions.
                    grid.performItemClick(grid.getChildAt(position), position, position);
                    return;
                }
            }
        }
        // Reached when no current-month page lists the day.
        throw new AssertionError("no calendar page of this month shows " + wanted);
    }

    private static void grids(View view, List<GridView> out) {
        // Searches depth-first in child order; a GridView is collected without searching inside
        // it.
        if (view instanceof GridView) {
            out.add((GridView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                grids(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The shown view with the id (the calendar page has hidden buttons of its own). */
    private static View shown(View view, int id) {
        // Searches depth-first in child order and returns the first matching view that is shown,
        // or null when none matches.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
