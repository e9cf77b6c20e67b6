/*
 * Searches stored messages locally. A MailboxSearchVisitor turns the search into a where clause
 * and query builder. That clause is narrowed to the account and to its searchable folders, then
 * used twice: once for one page ordered by descending id, and once for the total count of matches.
 * normalizeSearchQuery is a separate static helper that rewrites query text with regular
 * expressions.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MailboxSearchVisitor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchLocalCommand extends DatabaseCommand<LoadMailsParams<MailboxSearch>, MailMessage, Integer> {

    /**
     * Captures the text after an "@" up to the next space or the end of input; group 1 is that
     * text without the "@".
     */
    private static Pattern MENTION_PATTERN = Pattern.compile("@(.*?)( |$)");
    private static Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");
    /**
     * Runs of these punctuation characters are collapsed to a single space during normalization.
     */
    private static Pattern PUNCTUATION_PATTERN = Pattern.compile("[()?:!.,;{}#\"&=<>]+");
    private static Pattern AT_PATTERN = Pattern.compile("[@]+");



    public SearchLocalCommand(Context context, LoadMailsParams<MailboxSearch> params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        final MailboxSearchVisitor visitor = new MailboxSearchVisitor(dao);
        // The container id of the params is the MailboxSearch; visiting it fills the visitor's
        // where clause and query builder, which are used together below.
        getParams().getContainerId().acceptVisitor(visitor);
        // The account and folder conditions are appended to the visitor's own where object, so
        // both the page query and the count share them.
        visitor.getWhere()
                .and().eq("account", getParams().getAccount())
                .and().in("mFolder", getFolderIds());
        // Newest ids come first. With limit 20 and offset 40 the page holds the 41st to 60th
        // matching rows.
        visitor.getQueryBuilder()
                .orderBy("_id", false)
                .limit((long) getParams().getLimit())
                .offset((long) getParams().getOffset());
        List<MailMessage> messages = dao.query(visitor.getQueryBuilder().prepare());
        // The count reuses the same where without limit or offset, so it is the total number of
        // matches, not the page size.
        int count = countItems(dao, visitor.getWhere());
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(messages, count, null);
    }

    private int countItems(Dao<MailMessage, Integer> dao, Where<MailMessage, Integer> where) throws SQLException {
        final QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.setCountOf(true);
        queryBuilder.setWhere(where);
        // setCountOf makes the prepared statement a COUNT query, which countOf runs; the long
        // result is narrowed to int.
        return (int) dao.countOf(queryBuilder.prepare());
    }

    private List<Long> getFolderIds() throws SQLException {
        final Dao<MailBoxFolder, Integer> foldersDao = getDao(MailBoxFolder.class);
        final QueryBuilder<MailBoxFolder, Integer> queryBuilder = foldersDao.queryBuilder();
        // folders of the account with access type 0, leaving out three fixed folder ids
        queryBuilder.where()
                .eq("account", getParams().getAccount()).and()
                .eq("access_type", 0).and()
                .ne("_id", MailBoxFolder.FOLDER_ID_SPAM).and()
                .ne("_id", MailBoxFolder.FOLDER_ID_TRASH).and()
                .ne("_id", MailBoxFolder.FOLDER_ID_ARCHIVE);
        // Only folder ids are kept; they feed the "mFolder" in-clause of the message query.
        final List<MailBoxFolder> mailboxFolders = foldersDao.query(queryBuilder.prepare());
        final List<Long> folderIds = new ArrayList<Long>();
        for (MailBoxFolder folder : mailboxFolders) {
            folderIds.add(folder.getId());
        }
        return folderIds;
    }

    public static String normalizeSearchQuery(String query) {
        String normalizedSearchQuery = "";
        if (!TextUtils.isEmpty(query)) {
            normalizedSearchQuery = PUNCTUATION_PATTERN.matcher(query).replaceAll(" ");
            normalizedSearchQuery = AT_PATTERN.matcher(normalizedSearchQuery).replaceAll(" @");
            final Matcher mentionMatcher = MENTION_PATTERN.matcher(normalizedSearchQuery);
            final StringBuilder sb = new StringBuilder(normalizedSearchQuery);
            while (mentionMatcher.find()) {
                sb.append(" ").append(mentionMatcher.group(1));
            }
            final Matcher emailMatcher = EMAIL_PATTERN.matcher(query);
            while (emailMatcher.find()) {
                sb.append(" ").append(emailMatcher.group());
            }
            normalizedSearchQuery = sb.toString().trim().toLowerCase();
        }
        return normalizedSearchQuery;
    }
}
