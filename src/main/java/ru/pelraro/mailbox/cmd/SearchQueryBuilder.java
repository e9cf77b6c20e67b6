/*
 * Acts as a search visitor that turns search criteria into one index query on a shared builder.
 * Free-text tokens become OR terms across five text fields, while field filters and flags become
 * AND terms. The account filter also excludes the spam, trash and archive folders. Tokenizing
 * lowercases the input, splits on single whitespace characters, keeps an address found inside a
 * token whole, and otherwise normalizes and re-splits the token. Callers apply visitor methods and
 * then read getQuery. The builder keeps growing, so one instance serves one query.
 */
package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;

public class SearchQueryBuilder implements MailboxSearch.SearchVisitor {

    /**
     * Splits on each single whitespace character, so two adjacent spaces yield an empty token
     * between them. A leading space yields an empty first token, and trailing empty tokens are
     * dropped by split.
     */
    private static Pattern SPLIT_PATTERN = Pattern.compile("[\\s]");
    /**
     * Matches an address-like substring: a local part, @, one domain label without dots, a dot,
     * then the rest.
     */
    private static Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");
    private final IndexQuery.Builder builder = new IndexQuery.Builder();
    private final String login;

    public SearchQueryBuilder(String login) {
        this.login = login;
    }

    @Override
    public void matchAnyField(String rawQuery) {
        // Each token adds five OR terms, so a two-word query adds ten.
        List<String> tokens = tokenize(rawQuery);
        for (String token : tokens) {
            builder.or(CacheIndexField.FROM, token).or(CacheIndexField.TO, token).
                or(CacheIndexField.SUBJECT, token).or(CacheIndexField.SNIPPET, token).
                or(CacheIndexField.BODY, token);
        }
    }

    @Override
    public void filterFrom(String from) {
        // Every sender token must match, since each one is ANDed.
        List<String> ls = tokenize(from);
        for (String token : ls) {
            builder.and(CacheIndexField.FROM, token);
        }
    }

    @Override
    public void filterTo(String to) {
        List<String> ls = tokenize(to);
        for (String token : ls) {
            builder.and(CacheIndexField.TO, token);
        }
    }

    @Override
    public void filterSubject(String subject) {
        List<String> ls = tokenize(subject);
        for (String token : ls) {
            builder.and(CacheIndexField.SUBJECT, token);
        }
    }

    @Override
    public void filterMarked() {
        builder.and(CacheIndexField.IS_MARKED, true);
    }

    @Override
    public void filterNew() {
        builder.and(CacheIndexField.IS_NEW, true);
    }

    @Override
    public void filterHasAttach() {
        builder.and(CacheIndexField.HAS_ATTACH, true);
    }

    @Override
    public void filterFolder(MailBoxFolder folder) {
        // Filters by the folder's id, not the folder object.
        builder.and(CacheIndexField.FOLDER, folder.getId());
    }

    @Override
    public void filterAccount() {
        // Limits results to this login and drops mail in the spam, trash and archive folders.
        builder.and(CacheIndexField.ACCOUNT, login)
                .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_SPAM)
                .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_TRASH)
                .andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_ARCHIVE);
    }

    public IndexQuery.Builder getQuery() {
        // Returns the live builder, so later visitor calls still change the query.
        return builder;
    }

    /**
     * include both dates into the search range
     */
    @Override
    public void filterDateRange(MailboxSearch.SearchBeginDate searchBeginDate, MailboxSearch.SearchEndDate searchEndDate) {
        // Shifts the upper bound one calendar day past the given end date in the default time
        // zone. For example, an end of the 5th at 00:00 becomes the 6th at 00:00, so mail from
        // anywhere on the 5th is covered.
        Date endDate = searchEndDate.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.add(Calendar.DATE, 1);
        endDate = calendar.getTime();
        builder.andBetween(CacheIndexField.DATE, searchBeginDate.getDate(), endDate);
    }

    @Override
    public void filterTransactionCategory(MailItemTransactionCategory category) {
        builder.and(CacheIndexField.TRANSACTION_CATEGORY, category);
    }

    private List<String> tokenize(String str) {
        List<String> ls = new ArrayList<>();
        // toLowerCase uses the default locale.
        str = str.toLowerCase();
        String[] tokens = SPLIT_PATTERN.split(str);
        for (int i = 0; i < tokens.length; i++) {
            Matcher matcher = EMAIL_PATTERN.matcher(tokens[i]);
            // find searches inside the token, so characters around an address, such as angle
            // brackets or a trailing comma, are dropped, along with any second address in the same
            // token.
            if (matcher.find()) {
                ls.add(matcher.group());
            } else {
                // Tokens without an address are normalized and may split into several subtokens.
                // Empty strings from that split are added unchanged.
                String subSrc = SearchLocalCommand.normalizeSearchQuery(tokens[i]);
                String[] subTokens = SPLIT_PATTERN.split(subSrc);
                for (int j = 0; j < subTokens.length; j++) {
                    ls.add(subTokens[j]);
                }
            }
        }
        return ls;
    }
}
