/*
 * Criteria are filled in through the setters, then read out in one of three ways: the two
 * acceptVisitor overloads and createParams. All three rely on the same two checks, isSet and
 * hasDateRange, so they agree on which criteria count as given. A blank string, a false flag, a
 * null folder, or a range missing either end is skipped by each of them. Day bounds are cut to
 * local midnight when they are built, and the end bound only widens to the day's last millisecond
 * when it is read. Identity comes from equals and hashCode over the criteria, with the folder
 * compared by id, while compareTo ranks by the text of createParams.
 */
package ru.pelraro.mailbox;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.RequestParamsProvider;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * What a mail search looks for: free text, sender, recipient, subject, flags, one folder (else
 * every folder but spam, trash and archive), a range of days and a transaction category. The
 * database search, the cache index query and the server request each read it through their own
 * visitor or as request params. It also carries how many results the server and the local
 * database have for it; those counts are not part of its identity. As a container of loaded mails
 * its id is the text searched for, and searches are ordered by their criteria.
 */
public class MailboxSearch implements Serializable, RequestParamsProvider, Identifier<String>, Comparable<MailboxSearch> {

    /**
     * Changing the fields or their types breaks deserialization of searches already kept in
     * Serializable form, unless this number is kept in step.
     */
    private static final long serialVersionUID = -3218452305410981736L;

    private String mText;
    private String mFrom;
    private String mTo;
    private String mSubject;
    private boolean mFlagged;
    private boolean mUnread;
    private boolean mWithAttachments;
    private MailBoxFolder mFolder;
    private SearchBeginDate mBeginDate;
    private SearchEndDate mEndDate;
    private MailItemTransactionCategory mTransactionCategory;
    /**
     * Neither count takes part in equals, hashCode or compareTo. Setting them never changes where
     * a search lands in a set or map.
     */
    private int mServerItemsCount;
    private int mLoadedItemsCount;

    public MailboxSearch() {
    }

    /**
     * A copy of the criteria and counts of another search.
     */
    public MailboxSearch(MailboxSearch other) {
        // The folder and both date objects are shared with the other search rather than
        // duplicated. The two date types expose no setters, but a change made inside the folder
        // object shows in both searches.
        mText = other.mText;
        mFrom = other.mFrom;
        mTo = other.mTo;
        mSubject = other.mSubject;
        mFlagged = other.mFlagged;
        mUnread = other.mUnread;
        mWithAttachments = other.mWithAttachments;
        mFolder = other.mFolder;
        mBeginDate = other.mBeginDate;
        mEndDate = other.mEndDate;
        mTransactionCategory = other.mTransactionCategory;
        mServerItemsCount = other.mServerItemsCount;
        mLoadedItemsCount = other.mLoadedItemsCount;
    }

    /**
     * Visits the criteria that are set, in a fixed order, then calls complete().
     */
    public <V extends Visitor> V acceptVisitor(V visitor) {
        // The order of these calls is the order a visitor receives criteria in. A visitor that
        // builds text or a query from them gets the same output for equal searches.
        if (isSet(mText)) {
            visitor.visitText(mText);
        }
        if (isSet(mFrom)) {
            visitor.visitFrom(mFrom);
        }
        if (isSet(mTo)) {
            visitor.visitTo(mTo);
        }
        if (isSet(mSubject)) {
            visitor.visitTheme(mSubject);
        }
        if (mFlagged) {
            visitor.visitFlagged();
        }
        if (mUnread) {
            visitor.visitUnread();
        }
        if (mWithAttachments) {
            visitor.visitWithAttachments();
        }
        if (mFolder != null) {
            visitor.visitFolder(mFolder);
        }
        // If only one end of the range was set, the range is dropped silently instead of becoming
        // an open-ended bound.
        if (hasDateRange()) {
            visitor.visitDateRange(mBeginDate, mEndDate);
        }
        if (mTransactionCategory != null) {
            visitor.visitTransactionCategory(mTransactionCategory);
        }
        // complete() runs even when no criterion was visited, so the visitor always gets its
        // closing call.
        visitor.complete();
        return visitor;
    }

    /**
     * Visits the criteria that are set; without a folder the search covers the whole account.
     */
    public <V extends SearchVisitor> V acceptVisitor(V visitor) {
        // Unlike the Visitor pass, this one ends with no closing call, and it always makes exactly
        // one of filterFolder or filterAccount.
        if (isSet(mText)) {
            visitor.matchAnyField(mText);
        }
        if (isSet(mFrom)) {
            visitor.filterFrom(mFrom);
        }
        if (isSet(mTo)) {
            visitor.filterTo(mTo);
        }
        if (isSet(mSubject)) {
            visitor.filterSubject(mSubject);
        }
        if (mFlagged) {
            visitor.filterMarked();
        }
        if (mUnread) {
            visitor.filterNew();
        }
        if (mWithAttachments) {
            visitor.filterHasAttach();
        }
        if (mFolder != null) {
            visitor.filterFolder(mFolder);
        } else {
            // With no folder the visitor is told to cover the whole account. This keeps the query
            // from going unscoped.
            visitor.filterAccount();
        }
        if (hasDateRange()) {
            visitor.filterDateRange(mBeginDate, mEndDate);
        }
        if (mTransactionCategory != null) {
            visitor.filterTransactionCategory(mTransactionCategory);
        }
        return visitor;
    }

    /**
     * The search request's params; the dates are sent in seconds, the end date up to its last
     * second.
     */
    @Override
    public List<NameValuePair> createParams() {
        // The params follow the text, from, to, subject, folder, unread, flagged, attach, dates
        // order. compareTo depends on that order, because the text comes first and so ranks
        // searches before anything else.
        List<NameValuePair> params = new ArrayList<>();
        addIfSet(params, "text", mText);
        addIfSet(params, "from", mFrom);
        addIfSet(params, "to", mTo);
        addIfSet(params, "subject", mSubject);
        if (mFolder != null) {
            // The folder goes out as its id's text. A folder whose id is null is sent as "null".
            params.add(new BasicNameValuePair("folder", String.valueOf(mFolder.getId())));
        }
        if (mUnread) {
            params.add(new BasicNameValuePair("unread", "1"));
        }
        if (mFlagged) {
            params.add(new BasicNameValuePair("flagged", "1"));
        }
        if (mWithAttachments) {
            params.add(new BasicNameValuePair("attach", "1"));
        }
        if (hasDateRange()) {
            // The begin date is already a local midnight, so integer division by 1000 loses
            // nothing.
            params.add(new BasicNameValuePair("date_from", String.valueOf(mBeginDate.getDate().getTime() / 1000)));
            // The last millisecond of the end day is divided down to its last second, 23:59:59. A
            // range of a single day therefore spans from that day's 00:00:00 to its 23:59:59.
            params.add(new BasicNameValuePair("date_to", String.valueOf(mEndDate.getLastDateMillisecondTime() / 1000)));
        }
        return params;
    }

    private static void addIfSet(List<NameValuePair> params, String name, String value) {
        // Text sent is the value as entered, not trimmed, even though only its trimmed form
        // decides whether it is sent.
        if (isSet(value)) {
            params.add(new BasicNameValuePair(name, value));
        }
    }

    private static boolean isSet(String value) {
        // Whitespace-only values count as unset. For example, "  " gives a length of 0 after trim,
        // so it is neither visited nor sent.
        return value != null && value.trim().length() > 0;
    }

    private boolean hasDateRange() {
        return mBeginDate != null && mEndDate != null;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String getId() {
        // The id and the search text are one field. Calling setId replaces the text, and with it
        // the search's identity in equals, hashCode and compareTo.
        return mText;
    }

    @Override
    public void setId(String id) {
        mText = id;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public boolean isFlagged() {
        return mFlagged;
    }

    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }

    public boolean isUnread() {
        return mUnread;
    }

    public void setUnread(boolean unread) {
        mUnread = unread;
    }

    public boolean isWithAttachments() {
        return mWithAttachments;
    }

    public void setWithAttachments(boolean withAttachments) {
        mWithAttachments = withAttachments;
    }

    public MailBoxFolder getFolder() {
        return mFolder;
    }

    public void setFolder(MailBoxFolder folder) {
        mFolder = folder;
    }

    public SearchBeginDate getBeginDate() {
        return mBeginDate;
    }

    public SearchEndDate getEndDate() {
        return mEndDate;
    }

    /**
     * Both ends are set in one call. A null for either one turns the whole range off in all three
     * readers.
     */
    public void setDateRange(SearchBeginDate beginDate, SearchEndDate endDate) {
        mBeginDate = beginDate;
        mEndDate = endDate;
    }

    public MailItemTransactionCategory getTransactionCategory() {
        return mTransactionCategory;
    }

    public void setTransactionCategory(MailItemTransactionCategory transactionCategory) {
        mTransactionCategory = transactionCategory;
    }

    public int getServerItemsCount() {
        return mServerItemsCount;
    }

    public void setServerItemsCount(int serverItemsCount) {
        mServerItemsCount = serverItemsCount;
    }

    public int getLoadedItemsCount() {
        return mLoadedItemsCount;
    }

    public void setLoadedItemsCount(int loadedItemsCount) {
        mLoadedItemsCount = loadedItemsCount;
    }

    /**
     * Searches are equal when they look for the same things, whatever their counts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class must match exactly, so an instance of a subclass is never equal to a plain
        // search.
        if (o == null || getClass() != o.getClass()) return false;
        MailboxSearch that = (MailboxSearch) o;
        return mFlagged == that.mFlagged
                && mUnread == that.mUnread
                && mWithAttachments == that.mWithAttachments
                && same(mText, that.mText)
                && same(mFrom, that.mFrom)
                && same(mTo, that.mTo)
                && same(mSubject, that.mSubject)
                && (mFolder == null ? that.mFolder == null : that.mFolder != null && same(mFolder.getId(), that.mFolder.getId()))
                && same(mBeginDate, that.mBeginDate)
                && same(mEndDate, that.mEndDate)
                && mTransactionCategory == that.mTransactionCategory;
    }

    /**
     * Orders by the criteria as the request params name them, then by transaction category; 0
     * exactly when the searches are equal.
     */
    @Override
    public int compareTo(MailboxSearch another) {
        // The key is the text of the params list, so ordering runs character by character over
        // names and values. Searches with the same text then rank by the criteria that follow it.
        int result = criteriaKey().compareTo(another.criteriaKey());
        if (result == 0) {
            // String.valueOf turns a null category into "null", so a search with no category sorts
            // against the others by that word.
            result = String.valueOf(mTransactionCategory).compareTo(String.valueOf(another.mTransactionCategory));
        }
        return result;
    }

    private String criteriaKey() {
        return String.valueOf(createParams());
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = mText != null ? mText.hashCode() : 0;
        result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mFlagged ? 1 : 0);
        result = 31 * result + (mUnread ? 1 : 0);
        result = 31 * result + (mWithAttachments ? 1 : 0);
        // Only the folder id feeds the hash, matching equals, which compares folders by id. A
        // folder with a null id adds 0, as a missing folder does.
        result = 31 * result + (mFolder != null && mFolder.getId() != null ? mFolder.getId().hashCode() : 0);
        result = 31 * result + (mBeginDate != null ? mBeginDate.hashCode() : 0);
        result = 31 * result + (mEndDate != null ? mEndDate.hashCode() : 0);
        result = 31 * result + (mTransactionCategory != null ? mTransactionCategory.hashCode() : 0);
        return result;
    }

    /**
     * The database-side reader of a search; complete() comes after every criterion.
     */
    public interface Visitor {
        void visitText(String text);

        void visitFrom(String from);

        void visitTo(String to);

        void visitTheme(String theme);

        void visitFlagged();

        void visitUnread();

        void visitWithAttachments();

        void visitFolder(MailBoxFolder folder);

        void visitDateRange(SearchBeginDate from, SearchEndDate to);

        void visitTransactionCategory(MailItemTransactionCategory category);

        void complete();
    }

    /**
     * The reader of a search that builds a query over all of an account's mail or one folder.
     */
    public interface SearchVisitor {
        void matchAnyField(String rawQuery);

        void filterFrom(String from);

        void filterTo(String to);

        void filterSubject(String subject);

        void filterMarked();

        void filterNew();

        void filterHasAttach();

        void filterFolder(MailBoxFolder folder);

        void filterAccount();

        void filterDateRange(SearchBeginDate begin, SearchEndDate end);

        void filterTransactionCategory(MailItemTransactionCategory category);
    }

    /**
     * The first day of a search range, from its start.
     */
    public static class SearchBeginDate implements Serializable {
        private static final long serialVersionUID = 2984370619574622319L;

        private final long mTime;

        public SearchBeginDate(Date date) {
            // Any time within a day gives the same begin date. The value is local midnight in the
            // device's default time zone at the moment of construction, stored as milliseconds.
            mTime = startOfDay(date).getTimeInMillis();
        }

        public Date getDate() {
            return new Date(mTime);
        }

        @Override
        public boolean equals(Object o) {
            // Two begin dates are equal exactly when they hold the same midnight instant. Dates
            // built in different time zones can therefore differ for the same calendar day.
            return o instanceof SearchBeginDate && ((SearchBeginDate) o).mTime == mTime;
        }

        @Override
        public int hashCode() {
            return Long.valueOf(mTime).hashCode();
        }
    }

    /**
     * The last day of a search range, up to its end.
     */
    public static class SearchEndDate implements Serializable {
        private static final long serialVersionUID = -6127771386041958326L;

        private final long mTime;

        public SearchEndDate(Date date) {
            // Only the start of the day is stored. The end of the day is worked out on demand in
            // getLastDateMillisecondTime.
            mTime = startOfDay(date).getTimeInMillis();
        }

        /**
         * The start of the day.
         */
        public Date getDate() {
            return new Date(mTime);
        }

        /**
         * The last millisecond of the day.
         */
        public long getLastDateMillisecondTime() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mTime);
            // Adding one calendar day, rather than a fixed 24 hours, lands on the next local
            // midnight even on days of 23 or 25 hours. Subtracting 1 then gives 23:59:59.999 of
            // the stored day.
            calendar.add(Calendar.DATE, 1);
            return calendar.getTimeInMillis() - 1;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SearchEndDate && ((SearchEndDate) o).mTime == mTime;
        }

        @Override
        public int hashCode() {
            return Long.valueOf(mTime).hashCode();
        }
    }

    /**
     * This uses the default time zone and locale. The resulting midnight depends on the device
     * settings in effect when a date object is made.
     */
    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
