/*
 * Turns a MailboxSearch into an ORMLite where clause over MailMessage. Each visit method wraps its
 * criterion in a Condition that pushes clauses onto the shared Where, and each success increases a
 * counter. complete() then ANDs the counted clauses together or, when there are none, adds raw
 * "0", which matches no rows. An SQLException from any condition is kept, with a later one
 * replacing an earlier one, and rethrown from getWhere or getQueryBuilder. complete() therefore
 * has to run before the builder is used, and errors surface only at that point.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;

public class MailboxSearchVisitor implements MailboxSearch.Visitor {

    /**
     * Splits on any single whitespace character.
     */
    private static Pattern WHITESPACE = Pattern.compile("[\\s]");
    /**
     * The number of top-level clauses left on the Where stack, one per successful condition;
     * complete() combines exactly this many.
     */
    private int conditionCount;
    private SQLException error;
    private final Where<MailMessage, Integer> where;
    private final QueryBuilder<MailMessage, Integer> queryBuilder;

    public MailboxSearchVisitor(Dao<MailMessage, Integer> dao) {
        queryBuilder = dao.queryBuilder();
        where = queryBuilder.where();
    }

    @Override
    public void visitText(String text) {
        applyCondition(new TextCondition(text));
    }

    @Override
    public void visitFrom(String from) {
        applyCondition(new FieldLikeCondition("from_full_index", from));
    }

    @Override
    public void visitTo(String whom) {
        applyCondition(new FieldLikeCondition("to_full_index", whom));
    }

    @Override
    public void visitTheme(String theme) {
        applyCondition(new FieldLikeCondition("theme_index", theme));
    }

    @Override
    public void visitFlagged() {
        applyCondition(new FieldEqCondition("is_flagged", true));
    }

    @Override
    public void visitUnread() {
        applyCondition(new FieldEqCondition("is_new", true));
    }

    @Override
    public void visitWithAttachments() {
        applyCondition(new FieldEqCondition("has_attach", true));
    }

    @Override
    public void visitFolder(MailBoxFolder folder) {
        applyCondition(new FieldEqCondition("mFolder", folder.getId()));
    }

    @Override
    public void visitDateRange(MailboxSearch.SearchBeginDate from, MailboxSearch.SearchEndDate to) {
        applyCondition(new DateRangeCondition(from, to));
    }

    @Override
    public void visitTransactionCategory(MailItemTransactionCategory category) {
        applyCondition(new FieldEqCondition("transaction_category", category));
    }

    @Override
    public void complete() {
        // ORMLite's and(n) joins the last n clauses. For example, visitFrom plus visitUnread leave
        // 2 clauses, and and(2) makes both required.
        if (conditionCount > 0) {
            where.and(conditionCount);
        } else {
            where.raw("0");
        }
    }

    private void applyCondition(Condition condition) {
        try {
            condition.apply();
            conditionCount++;
        } catch (SQLException e) {
            this.error = e;
        }
    }

    /**
     * Each word produces one clause that matches the word between spaces, at the end, at the
     * start, or as the whole value, so only whole words in the space-separated index match. The
     * word clauses are then ANDed together, leaving a single clause. For example, "john smith"
     * requires both words in the same field.
     */
    private Where<MailMessage, Integer> addLikeConditions(Where<MailMessage, Integer> where, String field, String text) throws SQLException {
        String normalizedText = SearchLocalCommand.normalizeSearchQuery(text);
        String[] platforms = WHITESPACE.split(normalizedText);
        for (int i = 0; i < platforms.length; i++) {
            Where<MailMessage, Integer> w = where.like(field, "% " + platforms[i] + " %");
            w.or().like(field, "% " + platforms[i]);
            w.or().like(field, platforms[i] + " %");
            w.or().like(field, platforms[i]);
        }
        where.and(platforms.length);
        return where;
    }

    /**
     * Throws the last stored SQLException instead of returning a partially built clause.
     */
    public Where<MailMessage, Integer> getWhere() throws SQLException {
        checkError();
        return where;
    }

    public QueryBuilder<MailMessage, Integer> getQueryBuilder() throws SQLException {
        checkError();
        return queryBuilder;
    }

    private void checkError() throws SQLException {
        if (error != null) {
            throw error;
        }
    }

    private interface Condition {
        void apply() throws SQLException;
    }

    private class TextCondition implements Condition {

        private final String text;

        public TextCondition(String text) {
            this.text = text;
        }

        @Override
        public void apply() throws SQLException {
            // Each of the four fields leaves one clause requiring every word, and or(4) joins
            // them, so the text matches when all its words appear within any one of these fields.
            addLikeConditions(where, "from_full_index", text);
            addLikeConditions(where, "to_full_index", text);
            addLikeConditions(where, "theme_index", text);
            addLikeConditions(where, "snippet_index", text);
            where.or(4);
        }
    }

    private class FieldEqCondition implements Condition {

        private final String column;
        /**
         * Compared for equality; visitFolder passes the folder id and visitTransactionCategory
         * passes the category object itself.
         */
        private final Object value;

        private FieldEqCondition(String column, Object value) {
            this.column = column;
            this.value = value;
        }

        @Override
        public void apply() throws SQLException {
            where.eq(column, value);
        }
    }

    private class FieldLikeCondition implements Condition {
        private final String column;
        private final String value;

        private FieldLikeCondition(String column, String value) {
            this.column = column;
            this.value = value;
        }

        @Override
        public void apply() throws SQLException {
            addLikeConditions(where, column, value);
        }
    }

    private class DateRangeCondition implements Condition {
        private final MailboxSearch.SearchBeginDate from;
        private final MailboxSearch.SearchEndDate to;

        public DateRangeCondition(MailboxSearch.SearchBeginDate from, MailboxSearch.SearchEndDate to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Bounds run from the start date to the last millisecond of the end date, so the whole end
         * day is included.
         */
        @Override
        public void apply() throws SQLException {
            where.between("date", from.getDate(), to.getLastDateMillisecondTime());
        }
    }
}
