/*
 * Fetches body.filters and builds one Filter per entry, tagging each with the current login. An
 * entry must have id and folder, and read counts as false when it is absent. Conditions come from
 * the optional from array (one FROM per sender), then at most one SUBJECT and one TO when those
 * strings are non-empty. A missing required key fails the whole list as a PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the account's mail filters from the server: each with its id, destination folder,
 * whether it marks mail read, and its conditions (the senders, subject and recipient it looks
 * for). The destination folder's name is left for the caller to fill in.
 */
@UrlPath(segments = {"api", "v1", "filters"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "ServerFolderSyncCommand", logLevel = Level.D)
public class ServerFolderSyncCommand extends BaseServerCommand<ServerCommandEmailParams, List<Filter>> {

    public ServerFolderSyncCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected List<Filter> parseStatus(JSONObject response) throws PostExecuteException {
        try {
            JSONArray filters = response.getJSONObject("body").getJSONArray("filters");
            List<Filter> result = new ArrayList<>();
            for (int i = 0; i < filters.length(); i++) {
                result.add(parseFilter(filters.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    private Filter parseFilter(JSONObject json) throws JSONException {
        Filter filter = new Filter();
        filter.setId(json.getString("id"));
        filter.setAccountName(getLogin());
        // The destination is stored as a numeric folder id, and only that id is set here.
        filter.setDestFolder(json.getLong("folder"));
        filter.setRead(json.optBoolean("read"));
        List<FilterCondition> conditions = new ArrayList<>();
        JSONArray froms = json.optJSONArray("from");
        // The null check in the loop condition makes a missing from array add nothing instead of
        // throwing. A two-element from array adds two FROM conditions.
        for (int i = 0; froms != null && i < froms.length(); i++) {
            conditions.add(new FilterCondition(FilterCondition.Field.FROM, froms.getString(i)));
        }
        // optString returns an empty string for a missing key, which addCondition skips, so an
        // absent subject or to adds no condition.
        addCondition(conditions, FilterCondition.Field.SUBJECT, json.optString("subject"));
        addCondition(conditions, FilterCondition.Field.TO, json.optString("to"));
        // Conditions end up in a fixed order: every FROM first, then SUBJECT, then TO.
        filter.setConditions(conditions);
        return filter;
    }

    private static void addCondition(List<FilterCondition> conditions, FilterCondition.Field field, String value) {
        if (!TextUtils.isEmpty(value)) {
            conditions.add(new FilterCondition(field, value));
        }
    }
}
