/*
 * Base class for commands that run a single custom ORMLite request on the "DATABASE" executor.
 * onExecute resolves a Dao for the entity type and passes the command itself, as a CustomRequest,
 * to AsyncDbHandler.customRequestBlocking. It then records OK, or FAILED with the error message,
 * in the logger params. The Dao comes from the per-instance override if one is set; otherwise it
 * comes from a static provider that defaults to MailContentProvider and can be replaced or
 * restored process-wide. Subclasses can capture rows through saveUndo, which collects them in an
 * UndoParams.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.AttachmentsUploadCommand;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.DaoProvider;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.AsyncDbHandler.CustomRequest;
import ru.pelraro.mailbox.content.MailContentProvider;

public abstract class DatabaseCommand<P, T, ID> extends AttachmentsUploadCommand<P, CommonResponse<T, ID>>
		implements CustomRequest<T, ID> {
    /**
     * Shared by every DatabaseCommand, so replaceDaoProvider affects all instances that have no
     * override.
     */
    private static DaoProvider sDaoProvider = new DefaultDaoProvider();
    private final Context mContext;
    private DaoProvider mDaoProviderOverride = null;
	private final AsyncDbHandler mHandler = new AsyncDbHandler();
	private final Class<T> mEntityType;
	private UndoParams mUndoHolder;

    public DatabaseCommand(Context context, Class<T> entityType, P params) {
		super(params);
        // Stores the application context, so an Activity passed in is not held by the command.
        mContext = context.getApplicationContext();
		mEntityType = entityType;
		mUndoHolder = new UndoParams();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected CommonResponse<T, ID> onExecute(CommandContext context) {
		CommonResponse<T, ID> response;
		try {
			@SuppressWarnings("rawtypes")
			Dao dao = getDao(mEntityType);
			// Blocks the executor thread until the request finishes; this object supplies the
			// request body through the CustomRequest interface.
			response = mHandler.customRequestBlocking(dao, this);
			logResult(response);
		} catch (InterruptedException e) {
			e.printStackTrace();
			logError(e);
			response = new CommonResponse<T, ID>(e);
		}
		return response;
	}

    @NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor(//
				"DATABASE");
	}

    /**
     * The method's own T and ID shadow the class's type parameters, so a Dao for any entity can be
     * obtained, not just for mEntityType.
     */
    protected final <T,ID> Dao<T, ID> getDao(Class<T> clazz) {
		return selectDaoProvider().provideDao(mContext, clazz);
	}

    private DaoProvider selectDaoProvider() {
        // The per-instance override takes precedence over the shared static provider.
        return (mDaoProviderOverride != null) ? mDaoProviderOverride : sDaoProvider;
    }

    public Context getContext() {
        return mContext;
    }

    public void overrideDaoProvider(DaoProvider daoProvider) {
        mDaoProviderOverride = daoProvider;
    }

    public static void replaceDaoProvider(DaoProvider daoProvider) {
        sDaoProvider = daoProvider;
    }

    public static void restoreDefaultDaoProvider() {
        sDaoProvider = new DefaultDaoProvider();
    }

	/**
	 * @return {@code true} if response contains no error; {@code false} otherwise
	 */
	public static boolean statusOK(Object resultHolder) {
		// Any object that is not a CommonResponse, including null, counts as not OK.
		return resultHolder instanceof CommonResponse
				&& ((CommonResponse) resultHolder).getError() == null;
	}

	@Override
	public String getLoggerParamName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getLoggerEventName() {
		return getClass().getCanonicalName();
	}

	private void logResult(CommonResponse<T, ID> response) {
		if (statusOK(response)) {
			getParamsForLogger().put("result", "OK");
		} else {
			logError(response.getError());
		}
	}

	protected Class<T> getEntityType() {
		return mEntityType;
	}

    private void logError(Throwable e) {
    	getParamsForLogger().put("result", "FAILED");
    	if (e != null) {
    		getParamsForLogger().put("error", e.getMessage());
    	}
	}

    protected <V> void saveUndo(String explanation,  Class<V> clazz, QueryBuilder<V,?> builder) throws SQLException {
        // Runs the builder's query raw and stores the column names and string rows. Rows are
        // captured as they are at call time, so this call must come before the change it backs up.
        // An empty result adds no entry.
        GenericRawResults<String[]> result = builder.queryRaw();
        List<String[]> data = result.getResults();
        if(!data.isEmpty()) {
            UndoEntry<V> entry = new UndoEntry<V>(clazz, explanation, result.getColumnNames(), data);
            mUndoHolder.addEntry(entry);
        }
    }

    protected UndoParams getUndoInfo() {
        return mUndoHolder;
    }

    private static class DefaultDaoProvider implements DaoProvider {
        @Override
        public <T, ID> Dao<T, ID> provideDao(Context context, Class<T> clazz) {
            // Default provider: delegates straight to MailContentProvider.getDao.
            return MailContentProvider.<T, ID>getDao(context, clazz);
        }
    }
}
