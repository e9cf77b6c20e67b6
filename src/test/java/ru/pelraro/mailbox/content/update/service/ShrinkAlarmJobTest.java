package ru.pelraro.mailbox.content.update.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.scheduling.ScheduledJobs;

/**
 * The app sets its nightly shrink alarm when it starts; when the alarm goes off, the shrink
 * job is scheduled (once) and runs the shrink command, which shrinks as the configuration allows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ShrinkAlarmJobTest {

    private SignedInApp signedIn;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signedIn = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    private static Dao<MailMessage, Integer> messages(Context context) throws Exception {
        return MailContentProvider.getDataBaseHelper(context, MailContentProvider.AUTHORITY).getDao(MailMessage.class);
    }

    @Test
    public void shrinkAlarmRunsTheShrinkJobAsTheConfigurationAllows() throws Exception {
        signedIn.signIn();
        Dao<MailMessage, Integer> dao = messages(app);
        MailMessage kept = new MailMessage();
        kept.setId("kept");
        kept.setAccountName(SignedInApp.LOGIN);
        kept.setSubject("Kept letter");
        dao.create(kept);

        // started, the app set its alarm: every second day, from the next 4 o'clock
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if (intent.getComponent() != null && ShrinkAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                alarm = scheduled;
            }
        }
        assertNotNull("the shrink alarm is set", alarm);
        assertEquals(2 * 24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(4, start.get(Calendar.HOUR_OF_DAY));

        // the alarm goes off: the system delivers its broadcast to the receiver, which schedules
        // the shrink job; the job scheduler runs it
        new ShrinkAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ScheduledJobs.awaitAndRun(ShrinkJob.class));
        // a second alarm while the job waits schedules it once (a unique job)
        new ShrinkAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        new ShrinkAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(1, ScheduledJobs.find(ShrinkJob.class).size());

        // the shipped configuration does not allow the shrink: the mail stays as it was
        assertEquals(1, messages(app).queryForEq(MailMessage.COL_NAME_ACCOUNT, SignedInApp.LOGIN).stream()
                .filter(m -> "Kept letter".equals(m.getSubject())).count());
    }
}
