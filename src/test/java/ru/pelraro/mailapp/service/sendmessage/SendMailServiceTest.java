/*
 * Drives the outbox end to end under Robolectric against a stub mail server. Each test writes a
 * mail "Report" in WriteActivity and makes its send fail, either through an unreachable host or a
 * send limit of zero. It then runs the started SendMailService by hand and checks the error
 * notification and the stub's sent folder. Recovery comes through the mail list's Retry snackbar,
 * the network job left with the job scheduler, or the notification's cancel-and-edit action.
 * Started services do not run on their own under Robolectric, so runService builds SendMailService
 * from each captured intent, and the await helpers poll for up to 60 seconds, idling the main
 * looper between checks.
 */
package ru.pelraro.mailapp.service.sendmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.writemail.EditNewMailActivity;
import ru.pelraro.ui.writemail.SignedInApp;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * The outbox: a mail that cannot reach the server, or that the server refuses, stays queued with an
 * error notification, and goes out when the user retries from the mail list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SendMailServiceTest {

    /**
     * The account setUp creates and signs in to; every test reads this account's sent folder on
     * the stub server.
     */
    private static final String LOGIN = "user@example.test";

    /**
     * A fresh stub server for each test, started in setUp and stopped in tearDown.
     */
    private MailServer server;
    private Application app;
    /**
     * The activity SignedInApp.signIn returns; new-mail intents are built from it, and
     * retryOnTheMailList taps its snackbar.
     */
    private Activity mailList;

    /**
     * The order matters: the server starts before the app is pointed at it, and the account exists
     * before signIn logs into it.
     */
    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        mailList = SignedInApp.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        // Stops the app's RequestArbiter, waiting up to ten seconds, before the stub server goes,
        // so commands the test left queued end first.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void unsentMailShowsErrorAndGoesOutOnRetry() throws Exception {
        sendReportUnreachable();

        // Matched by notification title; awaitNotification returns null after 60 seconds, which
        // the assertNotNull turns into a failure.
        Notification error = awaitNotification(app.getString(R.string.sending_error));
        assertNotNull("an error notification", error);
        assertEquals(app.getString(R.string.network_error_no_connection),
                String.valueOf(error.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The failed send must not have delivered anything.
        assertTrue(server.mailbox().account(LOGIN).sent().isEmpty());

        // the server is back; the user taps Retry on the mail list's sending snackbar
        server.pointApp(app);
        retryOnTheMailList();
        // awaitSent returns as soon as the list is non-empty, so the size check below also catches
        // a second, duplicate delivery only if it arrived by then.
        List<Mailbox.Message> sent = awaitSent();
        assertEquals(1, sent.size());
        assertEquals("Report", sent.get(0).subject);
    }

    @Test
    public void unsentMailGoesOutOnceTheNetworkIsBack() throws Exception {
        sendReportUnreachable();
        assertNotNull("an error notification", awaitNotification(app.getString(R.string.sending_error)));
        // the system runs the job the send scheduled for when a network is there
        android.app.job.JobInfo job = null;
        // Scans every pending job and keeps the last one whose service is
        // SendMailServiceScheduler.
        for (android.app.job.JobInfo pending : ((android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs()) {
            if (pending.getService().getClassName().equals(ru.pelraro.mailapp.service.SendMailServiceScheduler.class.getName())) {
                job = pending;
            }
        }
        assertNotNull("a job waits for the network", job);
        // The job is expected to wait for any kind of network, not just an unmetered one.
        assertEquals(android.app.job.JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        server.pointApp(app);
        // Calls onStartJob directly instead of waiting for the scheduler to meet the network
        // condition; the job is expected to start SendMailService, which the next line picks up
        // and runs.
        Robolectric.buildService(ru.pelraro.mailapp.service.SendMailServiceScheduler.class).create().get().onStartJob(null);
        runService(SignedInApp.awaitStartedService(app, SendMailService.class));
        assertEquals("Report", awaitSent().get(0).subject);
    }

    @Test
    public void mailTheServerRefusesShowsErrorAndGoesOutOnRetry() throws Exception {
        // With the host still reachable, a limit of 0 makes the stub server refuse the mail, so
        // this is the refusal path rather than the no-connection one.
        server.mailbox().account(LOGIN).sendLimit = 0;
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(mailList)).setup().get();
        SignedInApp.idle();
        ((CompoundLetterView) activity.findViewById(R.id.to)).getAutoCompleteView().setText("friend@example.test");
        ((EditText) activity.findViewById(R.id.subject)).setText("Report");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        runService(SignedInApp.awaitStartedService(app, SendMailService.class));
        assertNotNull("an error notification", awaitNotification(app.getString(R.string.sending_error)));
        assertTrue(server.mailbox().account(LOGIN).sent().isEmpty());

        // Raising the limit lets the same queued mail through on retry.
        server.mailbox().account(LOGIN).sendLimit = 10;
        retryOnTheMailList();
        List<Mailbox.Message> sent = awaitSent();
        assertEquals(1, sent.size());
        assertEquals("Report", sent.get(0).subject);
    }

    @Test
    public void editFromTheErrorNotificationReopensTheMail() throws Exception {
        sendReportUnreachable();
        Notification error = awaitNotification(app.getString(R.string.sending_error));
        assertNotNull("an error notification", error);

        // The first action is expected to be cancel-and-edit.
        Notification.Action edit = error.actions[0];
        assertEquals(app.getString(R.string.notification_action_cancel_and_edit), String.valueOf(edit.title));
        // The action's pending intent is run through SendMailService; runService first asserts the
        // intent resolves to a declared service.
        runService(shadowOf(edit.actionIntent).getSavedIntent());
        // The service is expected to open the editor for the queued mail.
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertNotNull(reopened);
        SignedInApp.idle();
        // Polls for up to 60 seconds, 50 ms at a time, because the editor fills in the stored
        // subject asynchronously.
        WriteActivity editor = Robolectric.buildActivity(EditNewMailActivity.class, reopened).setup().get();
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !"Report".equals(subjectOf(editor)); ) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        assertEquals("Report", subjectOf(editor));

        // the queued mail was cancelled: only the edited one goes out
        server.pointApp(app);
        ((EditText) editor.findViewById(R.id.subject)).setText("Report v2");
        shadowOf(editor).clickMenuItem(R.id.toolbar_action_send);
        runService(SignedInApp.awaitStartedService(app, SendMailService.class));
        // Exactly one message, titled "Report v2", shows that the original queued "Report" was
        // cancelled and not sent as well.
        List<Mailbox.Message> sent = awaitSent();
        assertEquals(1, sent.size());
        assertEquals("Report v2", sent.get(0).subject);
    }

    /** A new mail "Report" sent while the mail server cannot be reached. */
    private void sendReportUnreachable() throws InterruptedException {
        // Builds the composer from the mail list's new-mail intent and idles so its views are
        // ready before the fields are filled.
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(mailList)).setup().get();
        SignedInApp.idle();
        ((CompoundLetterView) activity.findViewById(R.id.to)).getAutoCompleteView().setText("friend@example.test");
        ((EditText) activity.findViewById(R.id.subject)).setText("Report");
        // the mail server cannot be reached while the mail is sent
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ru.pelraro.preference_host_mail_api", "127.0.0.1:1").commit();
        // The host preference is overwritten only after the fields are filled, just before the
        // send, so the send itself is what fails.
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        // The send click starts SendMailService; awaitStartedService captures that intent and
        // runService runs it against the unreachable host.
        runService(SignedInApp.awaitStartedService(app, SendMailService.class));
    }

    /** Taps Retry on the mail list's sending snackbar; runs the service it starts. */
    private void retryOnTheMailList() throws InterruptedException {
        // Waits until the mail list shows the sending-error text, which is where the Retry button
        // appears.
        com.my.mail.Launch.awaitContaining(mailList, app.getString(R.string.sending_error));
        com.my.mail.SignedInApp.tap(mailList, app.getString(R.string.sending_error_btn));
        // Drains the started-services queue until the RETRY_MAIL intent turns up; if none is
        // found, retry ends as null and runService fails on its assertNotNull.
        Intent retry = shadowOf(app).getNextStartedService();
        while (retry != null && !"com.my.mail.RETRY_MAIL".equals(retry.getAction())) {
            retry = shadowOf(app).getNextStartedService();
        }
        runService(retry);
    }

    /**
     * Returns null while the editor has no subject view yet, so the polling loop keeps waiting
     * instead of throwing.
     */
    private static String subjectOf(WriteActivity activity) {
        EditText subject = activity.findViewById(R.id.subject);
        return subject == null ? null : subject.getText().toString();
    }

    /**
     * Whatever component the intent names, the command is delivered to a new SendMailService,
     * created and given one synchronous start with flags 0 and start id 1.
     */
    private void runService(Intent intent) {
        assertNotNull(intent);
        assertNotNull("the app's service takes " + intent.getAction(), app.getPackageManager().resolveService(intent, 0));
        Robolectric.buildService(SendMailService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Returns the first posted notification whose EXTRA_TITLE equals the title, checking every 50
     * ms for up to 60 seconds, or null on timeout.
     */
    private Notification awaitNotification(String title) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            SignedInApp.idle();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    return n;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Returns the sent list even when it is still empty after 60 seconds, so the callers' size
     * assertions report the timeout.
     */
    private List<Mailbox.Message> awaitSent() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && server.mailbox().account(LOGIN).sent().isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        return server.mailbox().account(LOGIN).sent();
    }
}
