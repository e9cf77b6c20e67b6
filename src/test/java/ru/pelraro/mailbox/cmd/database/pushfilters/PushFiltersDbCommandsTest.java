/*
 * Checks how local push filter changes are sent and then committed or rolled back. The setup
 * stores one SOCIALS group filter and one SOCIALS sender filter. In the first test the group is
 * switched off and loaded, so the loaded accessor's last action id marks what was sent. The sender
 * is then switched off, a commit is made up to that id and a rollback follows, so only the group
 * change survives. The second test commits for an empty profile list and expects both the change
 * and its action id to stay pending.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * Switched push filters show at once but count as the server's only once committed: a commit
 * takes the changes sent (up to their last action id), a rollback drops what is pending.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFiltersDbCommandsTest {

    /**
     * Both lookups return a new CommandGroupExecutor whatever type is asked for.
     */
    private static final CommandContext NOW = new CommandContext() {
        @Override
        public CommandExecutor getCommandGroupExecutor() {
            return new CommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String type) {
            return new CommandGroupExecutor();
        }
    };

    /**
     * Both filters are built with true as the last argument. The first test expects the sender
     * filter to read true again once its later change is rolled back.
     */
    private final PushFilter socials = new PushFilter(7, PushFilter.Type.SOCIALS, null, true);
    private final PushFilter sender = new PushFilter(70, PushFilter.Type.SOCIALS, "news@example.test", true);
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        MailContentProvider.<PushGroupFilterEntity, Long>getDao(context, PushGroupFilterEntity.class)
                .create(new PushGroupFilterEntity(socials));
        MailContentProvider.<PushFilterEntity, Long>getDao(context, PushFilterEntity.class)
                .create(new PushFilterEntity(sender));
    }

    @Test
    public void commitTakesTheSentChangesAndKeepsLaterOnesPending() throws Exception {
        new MarkGroupPushFilterDbCommand(context, new MarkPushFilterDbCommand.Params(socials, false)).execute(NOW).get();
        // This snapshot is taken after the group change only, so its last action id covers that
        // change and not the sender change made later.
        FilterAccessor sent = load();
        assertFalse(sent.getGroupFilter(PushFilter.Type.SOCIALS).getState());
        // The accessor stays enabled as a whole even with the SOCIALS group switched off.
        assertTrue(sent.isEnabled());

        new MarkPushFilterItemDbCommand(context, new MarkPushFilterDbCommand.Params(sender, false)).execute(NOW).get();
        // Only the changes up to the snapshot's action id are committed; the sender change made
        // after it is still pending.
        new CommitPushFiltersDbCommand(context, sent.getLastActionId()).execute(NOW).get();
        // The rollback drops the pending sender change, which restores its stored state.
        new RollbackPushFiltersDbCommand(context).execute(NOW).get();

        FilterAccessor stored = load();
        assertFalse(stored.getGroupFilter(PushFilter.Type.SOCIALS).getState());
        assertTrue(stored.get(PushFilter.Type.SOCIALS).get(0).getState());
        // With everything committed or rolled back, the last action id reads 0.
        assertEquals(0, stored.getLastActionId());
    }

    @Test
    public void commitForNoProfileKeepsTheChangesPending() throws Exception {
        new MarkPushFilterItemDbCommand(context, new MarkPushFilterDbCommand.Params(sender, false)).execute(NOW).get();
        // The action id of the single pending change, which is then handed to the commit.
        long lastActionId = load().getLastActionId();

        new CommitPushFiltersForProfilesDbCommand(context, new CommitPushFiltersForProfilesDbCommand.Params(
                lastActionId, Collections.<String>emptyList())).execute(NOW).get();

        FilterAccessor pending = load();
        assertEquals(lastActionId, pending.getLastActionId());
        // The sender filter still shows the local off state, which is still pending.
        assertFalse(pending.get(PushFilter.Type.SOCIALS).get(0).getState());
    }

    private FilterAccessor load() throws Exception {
        AsyncDbHandler.CommonResponse<?, ?> response = new LoadFiltersDbCommand(context).execute(NOW).get();
        // The load command returns the accessor through getObj, so the cast holds only while that
        // command keeps doing so.
        return (FilterAccessor) response.getObj();
    }
}
