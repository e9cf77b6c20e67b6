/*
 * Saves helper statuses, keyed by string and then by int through SparseArray, to a named file
 * using SaveOnDiskCommand, converting them to text with HelpersJson.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.Map;

import org.json.JSONException;

import ru.pelraro.helpers.HelperStatus;
import ru.pelraro.helpers.HelpersJson;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdateHelpersOnDiskCommand")
public class UpdateHelpersOnDiskCommand extends SaveOnDiskCommand<Map<String, SparseArray<HelperStatus>>> {

    private final static Log LOG = Log.getLog(UpdateHelpersOnDiskCommand.class);

    public UpdateHelpersOnDiskCommand(Map<String, SparseArray<HelperStatus>> config, String fileName) {
        super(fileName, config);
    }

    @Nullable
    @Override
    protected String serialize(Map<String, SparseArray<HelperStatus>> config) {
        // A JSONException is logged and null is returned instead of throwing; how null is handled
        // is left to SaveOnDiskCommand.
        String serializedConfig = null;
        try {
            serializedConfig = HelpersJson.toJson(config);
        } catch (JSONException e) {
            LOG.e("Unable to save helpers configuration", e);
        }
        return serializedConfig;
    }
}
