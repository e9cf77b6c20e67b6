/*
 * Keeps a parcelable header state across activity recreation and passes a mail view fragment's
 * analytics events through a collector that sends each event name once per message id. The
 * collector is attached to the fragment in onResume and detached in onPause, so events reach it
 * only while the activity is resumed. sendMessageViewAnalytics resets the scroll and smart-reply
 * entries for the current message and reattaches the collector. It then builds two ordered
 * attribute maps and logs "Message_View" unless the activity implements AnalyticsExempt or the
 * header checker found no header. Subclasses supply the current header through
 * getCurrentHeaderInfo, which every getter here reads.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.AnalyticEvent;
import ru.pelraro.fragments.mailbox.AnalyticsEventListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;

public abstract class ReadAnalyticsActivity extends AccessActivity implements ActivityScreenCallbacks {

    /**
     * One key serves both the saved instance state bundle and the launching intent's extra.
     */
    private static final String CURRENT_HEADER_STATE = "current_header_state";
    private final AnalyticsEventCollector analyticsCollector = new AnalyticsEventCollector();
    /**
     * Stays null when neither the saved bundle nor the intent carried a value under the key.
     */
    private HeaderInfoState headerState;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // A saved bundle exists only after recreation and takes priority; on first launch the
        // value comes from the intent extra instead.
        if (savedState != null)
            setHeaderState((HeaderInfoState)savedState.getParcelable(CURRENT_HEADER_STATE));
        else
            setHeaderState((HeaderInfoState)getIntent().getParcelableExtra(CURRENT_HEADER_STATE));

        // Until this runs, the collector's activity reference is null and onAnalyticsEvent drops
        // every event.
        analyticsCollector.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MailViewFragment mailViewFragment = getMailViewFragment();
        // The listener is cleared again in onPause, so the fragment reports events only while this
        // activity is resumed.
        if(mailViewFragment != null)
            mailViewFragment.setAnalyticsEventListener(analyticsCollector);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MailViewFragment mailViewFragment = getMailViewFragment();
        if(mailViewFragment != null)
            mailViewFragment.setAnalyticsEventListener(null);
    }

    public HeaderInfoState getHeaderState() {
        return headerState;
    }

    public void setHeaderState(HeaderInfoState headerState) {
        this.headerState = headerState;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back; a null header state is stored as
        // null.
        outState.putParcelable(CURRENT_HEADER_STATE, headerState);
    }

    /**
     * May return null; the null-checking getters below then fall back to false, null or an empty
     * string.
     */
    protected abstract MailViewFragment.HeaderInfo getCurrentHeaderInfo();

    @Keep
    protected boolean isCurrentHeaderRead() {
        MailViewFragment.HeaderInfo headerInfo = getCurrentHeaderInfo();
        // A missing header counts as not read, so this yields false both for a new message and for
        // no header.
        return headerInfo != null && !headerInfo.isNew();
    }

    @Keep
    public String getCurrentMailIdOrEmpty() {
        String mailIdOrNull = getCurrentMailId();
        // Mapping null to "" matters because String.valueOf on a null String gives "null", which
        // would otherwise reach the message_id attribute.
        return mailIdOrNull == null? "" : mailIdOrNull;
    }

    public String getCurrentMailId() {
        MailViewFragment.HeaderInfo headerInfo = getCurrentHeaderInfo();
        return headerInfo == null? null : headerInfo.getMailMessageId();
    }

    @Keep
    public String getCurrentAccount() {
        MailViewFragment.HeaderInfo headerInfo = getCurrentHeaderInfo();
        return headerInfo == null? "" : headerInfo.getAccountName();
    }

    /**
     * Remembers, per event name, the message id the event was last sent for, and sends a repeat
     * only when the id changes.
     */
    private static class AnalyticsEventCollector implements AnalyticsEventListener {

        private static final long serialVersionUID = -6841933225888606617L;

        /**
         * transient keeps the activity out of any Java serialization of the collector; after
         * deserialization it is null until setActivity runs again.
         */
        private transient ReadAnalyticsActivity activity;

        /**
         * Maps event name to the message id of its last send; a null id is a valid stored value.
         */
        private Map<String, String> mHandledAnalyticsEvents = new HashMap<>();

        @Override
        public void onAnalyticsEvent(AnalyticEvent event, Map<String, String> attributes) {
            String name = event.getName();
            String messageId = attributes.get("message_id");
            // An event goes out when its name is unseen or was last sent for a different message.
            // A null message_id is stored as-is and compared null-safely on later events.
            if(activity != null && (!mHandledAnalyticsEvents.containsKey(name) || !TextUtils.equals(mHandledAnalyticsEvents.get(name), messageId))) {
                // Example: a scroll event for message "a" is sent and stored; a second scroll for
                // "a" is dropped; a scroll for "b" is sent and replaces "a".
                mHandledAnalyticsEvents.put(name, messageId);
                event.sendEvent(activity);
            }
        }

        @Override
        public void resetAnalyticsEventState(AnalyticEvent event, Map<String, String> attributes) {
            String name = event.getName();
            // Removes the entry only when the stored id differs from the given one, so reopening
            // the same message keeps its events suppressed. After a reset with "b" while "a" is
            // stored, even an event for "a" is sent again.
            if(mHandledAnalyticsEvents.containsKey(name) && !TextUtils.equals(mHandledAnalyticsEvents.get(name), attributes.get("message_id"))) {
                mHandledAnalyticsEvents.remove(name);
            }
        }

        @Override
        public Map<String, String> getHandledAnalyticsEvents() {
            // Returns the live map rather than a copy, so changes made by a caller alter the
            // deduplication.
            return mHandledAnalyticsEvents;
        }

        public ReadAnalyticsActivity getActivity() {
            return activity;
        }

        public void setActivity(ReadAnalyticsActivity activity) {
            this.activity = activity;
        }

        public void setHandledAnalyticsEvents(Map<String, String> handledAnalyticsEvents) {
            // Replaces the map reference outright; later lookups use the supplied map.
            mHandledAnalyticsEvents = handledAnalyticsEvents;
        }

    }

    // Describes the current header for analytics and remembers whether it was missing.
    public static class HeaderStateChecker {
        private boolean headerMissing;

        public String describeHeader(MailViewFragment.HeaderInfo<?> mailMessageHeaderInfo) {
            if(mailMessageHeaderInfo == null) {
                // The flag is never cleared, so one null header marks the checker as missing for
                // good.
                headerMissing = true;
                return "";
            } else
                return "currentHeaderNotNull";
        }

        public boolean isHeaderMissing() {
            return headerMissing;
        }
    }

    @Analytics
    protected void sendMessageViewAnalytics() {
        Map<String, String> eventAttrs = new HashMap<>();
        // The id is read directly from the header; this same id decides which stored scroll and
        // smart-reply entries are removed.
        eventAttrs.put("message_id", getCurrentHeaderInfo().getMailMessageId());
        analyticsCollector.resetAnalyticsEventState(AnalyticEvent.MESSAGE_VIEW_SCROLL, eventAttrs);
        analyticsCollector.resetAnalyticsEventState(AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN, eventAttrs);

        // Reattaches the collector just as onResume does.
        getMailViewFragment().setAnalyticsEventListener(analyticsCollector);

        // Both maps are LinkedHashMaps, so keys keep insertion order; the old map gets every key
        // except message_id and account.
        Map<String, String> old = new LinkedHashMap<>();
        Map<String, String> attributes = new LinkedHashMap<>();
        String fromPush = String.valueOf(isLaunchFromPush());
        attributes.put("fromPush", fromPush);
        old.put("fromPush", fromPush);
        HeaderStateChecker s = new HeaderStateChecker();
        // Yields "currentHeaderNotNull" for a header and "" when none, and also sets the checker's
        // missing flag.
        String currentHeader = String.valueOf(s.describeHeader(getCurrentHeaderInfo()));
        attributes.put("currentHeader", currentHeader);
        old.put("currentHeader", currentHeader);
        boolean sent = s.isHeaderMissing();
        String read = String.valueOf(isCurrentHeaderRead());
        attributes.put("read", read);
        old.put("read", read);
        sent = sent || false;
        // A null trusted URL name becomes the string "null" here.
        String trustedUrlName = String.valueOf(getTrustedUrlName());
        attributes.put("messageType", trustedUrlName);
        old.put("messageType", trustedUrlName);
        sent = sent || false;
        attributes.put("message_id", String.valueOf(getCurrentMailIdOrEmpty()));
        sent = sent || false;
        attributes.put("account", String.valueOf(getCurrentAccount()));
        sent = sent || false;
        String mailFolderCategory = String.valueOf(getMailFolderCategory());
        attributes.put("folder", mailFolderCategory);
        old.put("folder", mailFolderCategory);
        sent = sent || false;
        String mailCategory = String.valueOf(getMailCategory());
        attributes.put("category", mailCategory);
        old.put("category", mailCategory);
        sent = sent || false;
        String currentMessageCategory = String.valueOf(getCurrentMessageCategory());
        attributes.put("mail_category", currentMessageCategory);
        old.put("mail_category", currentMessageCategory);
        // Only the header check can make this true; each "|| false" step leaves the value
        // unchanged.
        boolean asyncOperationStarted = sent || false;
        // Logging is skipped for activities implementing AnalyticsExempt and whenever the header
        // was missing.
        if(!((Object) this instanceof AnalyticsExempt) && !asyncOperationStarted) {
            AnalyticsListener analytics = AnalyticsTracker.from(this);
            // The reduced map goes to the plain event and the full map, with message_id and
            // account, to the detailed event.
            analytics.logEvent("Message_View", old);
            analytics.logDetailedEvent("Message_View", attributes);
        }

    }

    @Keep
    private String getMailFolderCategory() {
        long folderId = getCurrentHeaderInfo().getFolderId();
        String folderCategory = "other";
        // Thread mode is checked first, so with threads enabled "inbox" is never reported: a meta
        // folder gives "threadmetathread", any other folder "thread".
        if(ThreadPreferenceActivity.isThreadsEnabledForLogin(this.getContext(), getDataManager().getMailboxContext().getProfile().getLogin())) {
            folderCategory = MailBoxFolder.isMetaFolder(folderId) ? "threadmetathread" : "thread";
        } else if(MailBoxFolder.isIncoming(folderId)) {
            folderCategory = "inbox";
        } else if(MailBoxFolder.isMetaFolder(folderId)) {
            folderCategory = "metathread";
        }

        return folderCategory;
    }

    @Keep
    private String getMailCategory() {
        long folderId = getCurrentHeaderInfo().getFolderId();
        String categoryAlias = "notSpecified";
        // The checks run in the order social, discounts and mailings, so the first match wins; a
        // folder matching none stays "notSpecified".
        if(MailBoxFolder.isSocials(folderId)) {
            categoryAlias = "social";
        } else if(MailBoxFolder.isDiscounts(folderId)) {
            categoryAlias = "discounts";
        } else if(MailBoxFolder.isMailings(folderId)) {
            categoryAlias = "lists";
        }

        return categoryAlias;
    }

    @Keep
    private String getCurrentMessageCategory() {
        MailViewFragment.HeaderInfo headerInfo = getCurrentHeaderInfo();
        // Empty when there is no header; otherwise the message category's analytics name.
        return headerInfo == null? "" : headerInfo.getMailCategory().getAnalyticsName();
    }

    @Keep
    private String getTrustedUrlName() {
        MailViewFragment mailViewFragment = getMailViewFragment();
        // Null when there is no fragment or it has no loaded content.
        return mailViewFragment != null && mailViewFragment.getMailContent() != null? mailViewFragment.getMailContent().getTrustedUrlName() : null;
    }

}
