package ru.pelraro;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.FilterMessageLoader;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.NotificationHandler;

/**
 * Turns what a sync of a folder changed into new-mail notifications. A background sync (the local
 * polling for new mail) announces each letter that arrived unread, unless the push filters switch
 * off the group of its meta folder or its sender; any sync takes away the notification of a
 * letter that was read or removed meanwhile. The filters may arrive after the sync started; until
 * they do, no letter is held back.
 */
public class FilteredMessagesLoader implements FilterMessageLoader<MailMessage>, NavigationHost {

    private final Context mContext;
    private final RequestInitiator mInitiator;
    private final String mAccount;
    private volatile FilterAccessor mFilters;
    private final List<NewMailPush> mArrived = new ArrayList<>();
    private final List<String> mGone = new ArrayList<>();

    public FilteredMessagesLoader(Context context, RequestInitiator initiator, LoadMailsParams<Long> params) {
        mContext = context.getApplicationContext();
        mInitiator = initiator;
        mAccount = params.getAccount();
    }

    public FilterMessageLoader<MailMessage> withFilters(FilterAccessor filters) {
        setFilterAccessor(filters);
        return this;
    }

    @Override
    public void setFilterAccessor(FilterAccessor accessor) {
        mFilters = accessor;
    }

    @Override
    public synchronized void beginUpdate() {
        mArrived.clear();
        mGone.clear();
    }

    @Override
    public synchronized void onItemAdded(MailMessage item) {
        if (item.isUnread() && isAccepted(item)) {
            // the sync lists newest first; the notification takes the last one handed as the latest
            mArrived.add(0, new NewMailPush(mAccount, item.getId(), item.getFolderId(), item.getMailThreadId(),
                    item.getFrom(), item.getSubject(), item.getDate() != null ? item.getDate().getTime() : 0L));
        }
    }

    @Override
    public synchronized void onItemChanged(MailMessage item) {
        if (!item.isUnread()) {
            mGone.add(item.getId());
        }
    }

    @Override
    public synchronized void onItemDeleted(MailMessage item) {
        mGone.add(item.getId());
    }

    @Override
    public synchronized void endUpdate() {
        NotificationHandler notifications = NotificationHandler.from(mContext);
        if (!mGone.isEmpty()) {
            notifications.clearNotification(new ClearNotificationParams.Builder(mAccount)
                    .setMessageIds(mGone.toArray(new String[0])).build());
        }
        if (mInitiator == RequestInitiator.BACKGROUND && !mArrived.isEmpty()) {
            notifications.showNewMail(new ArrayList<>(mArrived));
        }
        mArrived.clear();
        mGone.clear();
    }

    /**
     * A letter in a meta folder is announced only while its group is switched on and its sender is
     * not switched off; letters elsewhere are always announced.
     */
    private boolean isAccepted(MailMessage message) {
        FilterAccessor filters = mFilters;
        PushFilter.Type group = groupOf(message.getFolderId());
        if (filters == null || group == null) {
            return true;
        }
        if (!filters.getGroupFilter(group).getState()) {
            return false;
        }
        String sender = emailOf(message.getFrom());
        for (PushFilter filter : filters.get(group)) {
            if (!filter.getState() && !TextUtils.isEmpty(filter.getName())
                    && filter.getName().toLowerCase(Locale.ROOT).equals(sender)) {
                return false;
            }
        }
        return true;
    }

    private static PushFilter.Type groupOf(long folderId) {
        if (MailBoxFolder.isSocials(folderId)) {
            return PushFilter.Type.SOCIALS;
        } else if (MailBoxFolder.isMailings(folderId)) {
            return PushFilter.Type.MAILINGS;
        } else if (MailBoxFolder.isDiscounts(folderId)) {
            return PushFilter.Type.DISCOUNTS;
        }
        return null;
    }

    /**
     * The address of a "Name &lt;address&gt;" sender, or the sender as it is, in lower case.
     */
    private static String emailOf(String from) {
        if (from == null) {
            return "";
        }
        int start = from.lastIndexOf('<');
        int end = from.lastIndexOf('>');
        String email = start >= 0 && end > start ? from.substring(start + 1, end) : from;
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
