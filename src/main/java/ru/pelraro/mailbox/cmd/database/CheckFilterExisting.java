/*
 * Reads every filter of the login and collects the lower-cased values of their from-conditions
 * into one set. It then walks the senders of the new parameters and keeps those already in the
 * set. Matching ignores case, but the result keeps the caller's spelling: a stored ABC matches a
 * requested abc, and abc is returned.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;

/**
 * Finds which senders of a new or edited filter another filter of the account already handles
 * (the edited filter itself aside). The response's object is the list of those senders, in the
 * order the parameters give them.
 */
public class CheckFilterExisting extends DatabaseCommand<CheckFilterExisting.Params, Filter, Integer> {

    public CheckFilterExisting(Context context, Params params) {
        super(context, Filter.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        // The set drops values that several filters share. Only conditions for which isFrom holds
        // are gathered, and the other conditions of a filter are ignored.
        Set<String> handled = new LinkedHashSet<>();
        for (Filter filter : dao.queryForEq(Filter.COL_NAME_ACCOUNT, getParams().mLogin)) {
            if (getParams().mFilterExclude != null && getParams().mFilterExclude.equals(filter.getId())) {
                continue;
            }
            for (FilterCondition condition : filter.getFrom()) {
                if (condition.isFrom()) {
                    handled.add(condition.getValue().toLowerCase());
                }
            }
        }
        List<String> existing = new ArrayList<>();
        // A sender listed twice in the parameters is returned twice.
        for (String from : getParams().mParameters.getFroms()) {
            if (handled.contains(from.toLowerCase())) {
                existing.add(from);
            }
        }
        // The cast to Object picks the constructor that takes a result object rather than a count.
        return new AsyncDbHandler.CommonResponse<Filter, Integer>((Object) existing);
    }

    public static class Params {
        private final String mLogin;
        private final FilterParameters mParameters;
        private final String mFilterExclude;

        /**
         * @param filterExclude id of the filter being edited, or null for a new filter
         */
        public Params(String login, FilterParameters parameters, String filterExclude) {
            mLogin = login;
            mParameters = parameters;
            mFilterExclude = filterExclude;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            // mParameters is dereferenced without a check, so it must not be null for equals and
            // hashCode to work.
            return (mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null)
                    && mParameters.getFroms().equals(that.mParameters.getFroms())
                    && (mFilterExclude != null ? mFilterExclude.equals(that.mFilterExclude) : that.mFilterExclude == null);
        }

        @Override
        public int hashCode() {
            // mFilterExclude is left out of the hash. Equal Params still hash alike; only
            // collisions become more likely.
            int result = mLogin != null ? mLogin.hashCode() : 0;
            return 31 * result + mParameters.getFroms().hashCode();
        }
    }
}
