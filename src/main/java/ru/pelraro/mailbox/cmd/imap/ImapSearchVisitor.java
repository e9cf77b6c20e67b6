package ru.pelraro.mailbox.cmd.imap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * Turns a mailbox search into an IMAP SEARCH term (all criteria must hold) and the folder it is
 * limited to, if any. Transaction categories exist only on the mail service, so over IMAP they do
 * not narrow the search.
 */
class ImapSearchVisitor implements MailboxSearch.SearchVisitor {

    private final List<SearchTerm> terms = new ArrayList<>();
    private MailBoxFolder folder;

    @Override
    public void matchAnyField(String rawQuery) {
        terms.add(new OrTerm(new SearchTerm[]{
                new FromStringTerm(rawQuery),
                new RecipientStringTerm(Message.RecipientType.TO, rawQuery),
                new SubjectTerm(rawQuery),
                new BodyTerm(rawQuery)}));
    }

    @Override
    public void filterFrom(String from) {
        terms.add(new FromStringTerm(from));
    }

    @Override
    public void filterTo(String to) {
        terms.add(new RecipientStringTerm(Message.RecipientType.TO, to));
    }

    @Override
    public void filterSubject(String subject) {
        terms.add(new SubjectTerm(subject));
    }

    @Override
    public void filterMarked() {
        terms.add(new FlagTerm(new Flags(Flags.Flag.FLAGGED), true));
    }

    @Override
    public void filterNew() {
        terms.add(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
    }

    /**
     * Messages with attachments are sent as multipart/mixed.
     */
    @Override
    public void filterHasAttach() {
        terms.add(new HeaderTerm("Content-Type", "multipart/mixed"));
    }

    @Override
    public void filterFolder(MailBoxFolder folder) {
        this.folder = folder;
    }

    @Override
    public void filterAccount() {
        this.folder = null;
    }

    /**
     * The end date is inclusive: the bound is the start of the next day.
     */
    @Override
    public void filterDateRange(MailboxSearch.SearchBeginDate begin, MailboxSearch.SearchEndDate end) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(end.getDate());
        calendar.add(Calendar.DATE, 1);
        Date endBound = calendar.getTime();
        terms.add(new ReceivedDateTerm(ComparisonTerm.GE, begin.getDate()));
        terms.add(new ReceivedDateTerm(ComparisonTerm.LT, endBound));
    }

    @Override
    public void filterTransactionCategory(MailItemTransactionCategory category) {
    }

    /**
     * Null when the search sets no criterion.
     */
    @Nullable
    SearchTerm getSearchTerm() {
        if (terms.isEmpty()) {
            return null;
        }
        return terms.size() == 1 ? terms.get(0) : new AndTerm(terms.toArray(new SearchTerm[0]));
    }

    boolean isSingleFolder() {
        return folder != null;
    }

    MailBoxFolder getFolder() {
        return folder;
    }
}
