package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.helpers.HelperRecord;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the state the server keeps of each helper (hint) of the account: on or off, when it last
 * changed, how often it was shown and closed.
 */
@UrlPath(segments = {"api", "v1", "helpers"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "LoadHelpersOnServerCommand", logLevel = Level.D)
public class LoadHelpersOnServerCommand extends BaseServerCommand<ServerCommandEmailParams, List<HelperRecord>> {

    public LoadHelpersOnServerCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected List<HelperRecord> parseStatus(JSONObject response) throws PostExecuteException {
        try {
            return parseHelpers(response);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * The helpers of a reply ({"body": {"helpers": [{id, state, time, show_count, close_count}]}}).
     */
    static List<HelperRecord> parseHelpers(JSONObject response) throws JSONException {
        JSONArray helpers = response.getJSONObject("body").getJSONArray("helpers");
        List<HelperRecord> records = new ArrayList<>();
        for (int i = 0; i < helpers.length(); i++) {
            JSONObject helper = helpers.getJSONObject(i);
            records.add(new HelperRecord(helper.getInt("id"), helper.optBoolean("state", true), helper.optLong("time"),
                    helper.optInt("show_count"), helper.optInt("close_count")));
        }
        return records;
    }
}
