/*
 * Drives FilteredMessagesLoader the way a sync does: beginUpdate, then letters added, changed or
 * deleted, then endUpdate. The test then reads the new-mail notification posted for the account.
 * The test application registers the channel helper and the notification handler in its Locator,
 * and setUp creates the account's new-message channel. Background syncs are checked against the
 * push filters in FilterAccessor, and a manual sync is expected to post nothing.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.Date;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.util.push.NotificationChannelsCompat;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.utils.Locator;

/**
 * The local polling for new mail: what a background sync merged turns into new-mail notifications
 * through the push filters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FilteredMessagesLoaderTest.NotificationsApplication.class)
public class FilteredMessagesLoaderTest {

    /**
     * The account name keys both the channel created in setUp and the notification id that newMail
     * reads back.
     */
    private static final String ACCOUNT = "user@example.test";

    public static class NotificationsApplication extends Application implements Locator.Host {

        private final Locator locator = new Locator();

        @Override
        public void onCreate() {
            super.onCreate();
            locator.register(NotificationChannelsCompat.class, new NotificationChannelsCompat(this));
            locator.register(NotificationHandler.class, new NotificationHandler(this));
        }

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Creates the account's new-message channel before each test, ahead of any sync.
        NotificationChannelsCompat.from(context).initNewMessageUserChannel(ACCOUNT);
    }

    /**
     * Each loader gets a fresh BaseMailboxContext for ACCOUNT and the same remaining
     * LoadMailsParams arguments. Only the initiator differs between the tests.
     */
    private FilteredMessagesLoader loader(RequestInitiator initiator) {
        return new FilteredMessagesLoader(context, initiator,
                new LoadMailsParams<>(new BaseMailboxContext(new MailboxProfile(ACCOUNT)), 0L, 0, 10));
    }

    private static MailMessage letter(String id, long folderId, boolean unread, String from) {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setFolderId(folderId);
        message.setUnread(unread);
        message.setFrom(from);
        message.setSubject("Subject " + id);
        message.setDate(new Date(1000L));
        return message;
    }

    /**
     * Looks the notification up by the tag new_mail and by the hashCode of the account name as its
     * id. A null result means no new-mail notification is showing.
     */
    private Notification newMail() {
        return notifications.getNotification("new_mail", ACCOUNT.hashCode());
    }

    @Test
    public void backgroundSyncAnnouncesNewUnreadLettersThePushFiltersLetThrough() {
        // Group filters come first, sender filters second, then 7. The socials group and the shop
        // sender are both given with false.
        FilterAccessor filters = new FilterAccessor(
                Collections.singletonList(new PushFilter(1, PushFilter.Type.SOCIALS, null, false)),
                Collections.singletonList(new PushFilter(2, PushFilter.Type.MAILINGS, "news@shop.test", false)),
                7);
        FilteredMessagesLoader sync = loader(RequestInitiator.BACKGROUND);
        sync.withFilters(filters);

        sync.beginUpdate();
        sync.onItemAdded(letter("1", MailBoxFolder.FOLDER_ID_INBOX, true, "Ann <ann@example.test>"));
        sync.onItemAdded(letter("2", MailBoxFolder.FOLDER_ID_SOCIALS, true, "net@social.test"));
        sync.onItemAdded(letter("3", MailBoxFolder.FOLDER_ID_MAILINGS, true, "Shop <News@Shop.test>"));
        // This mailings letter comes from a sender with no filter of its own, and it is expected
        // not to be counted.
        sync.onItemAdded(letter("4", MailBoxFolder.FOLDER_ID_MAILINGS, true, "other@list.test"));
        sync.onItemAdded(letter("5", MailBoxFolder.FOLDER_ID_INBOX, false, "bob@example.test"));
        sync.endUpdate();

        // the inbox letter and the mailing list whose sender is on; not the switched-off group or
        // sender, nor the letter already read
        assertEquals(2, newMail().number);

        // A fresh loader plays a later background sync that reports letter 1 as read and letter 4
        // as deleted. After it, no new-mail notification is expected.
        FilteredMessagesLoader next = loader(RequestInitiator.BACKGROUND);
        next.beginUpdate();
        next.onItemChanged(letter("1", MailBoxFolder.FOLDER_ID_INBOX, false, "Ann <ann@example.test>"));
        next.onItemDeleted(letter("4", MailBoxFolder.FOLDER_ID_MAILINGS, true, "other@list.test"));
        next.endUpdate();
        assertNull("read and removed letters leave the notification", newMail());
    }

    @Test
    public void syncsTheUserStartedAnnounceNothing() {
        // The letter is the kind a background sync would announce, but with
        // RequestInitiator.MANUAL nothing should be posted.
        FilteredMessagesLoader sync = loader(RequestInitiator.MANUAL);
        sync.beginUpdate();
        sync.onItemAdded(letter("1", MailBoxFolder.FOLDER_ID_INBOX, true, "ann@example.test"));
        sync.endUpdate();
        assertNull(newMail());
    }
}
