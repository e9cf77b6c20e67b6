/*
 * Sets or clears one mark, such as unread or flagged, on a set of messages of the current account.
 * A single filter picks the given message ids whose mark column does not yet hold the target
 * value. Undo data is saved and the matching rows are read, recording per thread and folder what
 * changed. Only after that are the changes bit and the mark column updated, and messages already
 * at the target value are left out of every step.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.MessageChanges;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "UpdateMailMessageFlag")
public class UpdateMailMessageFlag extends UpdateMailMessageBase<UpdateMailMessageFlag.Params> {

	private static final Log log = Log.getLog(UpdateMailMessageFlag.class);

	public UpdateMailMessageFlag(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected MessageChanges buildUpdateResult(Dao<MailMessage, Integer> dao) throws SQLException {
		MessageChanges result = new MessageChanges();
		QueryBuilder<MailMessage, Integer> flagSelect = dao.queryBuilder();
		applyMailFilter(flagSelect);
		saveUndo("mail_message", MailMessage.class, flagSelect);
		// Rows are read before either update, because afterwards the filter would no longer match
		// them.
		List<MailMessage> updatedMails = flagSelect.query();
		for (MailMessage m : updatedMails) {
			applyOperationToThread(result, m);
		}
		// The changes column is updated first because its filter still requires the mark column to
		// differ from the target; updating the mark first would leave no rows for this statement.
		updateChangesColumn(dao);
		updateFlagColumn(dao);

		return result;
	}

	private int updateFlagColumn(Dao<MailMessage, Integer> dao)
			throws SQLException {
		UpdateBuilder<MailMessage, Integer> updateBuilder = dao.updateBuilder();
		String flagField = getParams().operation.getMarkableFieldName(MailMessage.stub());
		applyMailFilter(updateBuilder);

		updateBuilder.updateColumnValue(flagField, getParams().operation.getOperationResult());
		return updateBuilder.update();
	}

	private int updateChangesColumn(Dao<MailMessage, Integer> dao)
			throws SQLException {
		UpdateBuilder<MailMessage, Integer> updateChangesBuilder = dao
				.updateBuilder();
		applyMailFilter(updateChangesBuilder);
		// The column is set to an expression built from "changes", the operation's bit index and
		// true, applied in SQL to each matched row.
		updateChangesBuilder.updateColumnExpression("changes",
				BaseThreadsAndMailsDbCmd.buildBitExpression("changes",
						getParams().operation.getBitIndex(), true));
		log.d("updateStatement : " + updateChangesBuilder.prepareStatementString());
		return updateChangesBuilder.update();
	}

	/**
	 * Shared by the select and both updates, so all three see the same rows: ids in mails, the
	 * current login's account, and a mark column not equal to the operation's result value.
	 */
	private void applyMailFilter(StatementBuilder<MailMessage, Integer> queryBuilder) throws SQLException {
		String flagField = getParams().operation.getMarkableFieldName(MailMessage.stub());
		queryBuilder
				.where()
				.in("_id", (Object[]) getParams().mails)
				.and()
				.eq("account",
						getParams().getMailboxContext().getProfile().getLogin())
				.and().ne(flagField, getParams().operation.getOperationResult());
	}

	/**
	 * Records the message's thread and folder in the unread or the flag change set according to
	 * the operation; any other operation adds nothing.
	 */
	private void applyOperationToThread(MessageChanges result, MailMessage m) {
		switch (getParams().operation) {
		case UNREAD_UNSET:
			result.getUnreadChanges().markUnset(m.getMailThreadId(), m.getFolderId());
			break;
		case UNREAD_SET:
			result.getUnreadChanges().markSet(m.getMailThreadId(), m.getFolderId());
			break;
		case FLAG_UNSET:
			result.getFlagChanges().markUnset(m.getMailThreadId(), m.getFolderId());
			break;
		case FLAG_SET:
			result.getFlagChanges().markSet(m.getMailThreadId(), m.getFolderId());
			break;

		default:
			break;
		}
	}

    public static class Params extends BaseParams {

        final MarkOperation operation;
        final String[] mails;

        public Params(MailboxContext mailboxContext, MarkOperation operation, String[] mails) {
            super(mailboxContext);
            this.operation = operation;
            // The ids are copied, so later changes to the caller's array do not alter the params.
            this.mails = Arrays.copyOf(mails, mails.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return Arrays.equals(mails, params.mails) && operation == params.operation;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (operation != null ? operation.hashCode() : 0);
            result = 31 * result + (mails != null ? Arrays.hashCode(mails) : 0);
            return result;
        }
    }
}
