/*
 * Loads the helpers configuration from a JSON file on disk and parses it into a map from string
 * keys to sparse arrays of helper statuses. Reading the file and returning null for empty text
 * come from the base file command. This class adds only the JSON parsing, which gives null for
 * malformed input.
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

@LogConfig(logLevel = Level.D, logTag = "ReadHelpersFromDiskCommand")
public class ReadHelpersCommand extends ReadFileCommand<Map<String, SparseArray<HelperStatus>>> {
    private final static Log log = Log.getLog(ReadHelpersCommand.class);

    public ReadHelpersCommand(String filePath) {
        super(filePath);
    }

    @Nullable
    @Override
    protected Map<String, SparseArray<HelperStatus>> parseContent(String json) {
        return parseHelpers(json);
    }

    @Nullable
    protected Map<String, SparseArray<HelperStatus>> parseHelpers(String json) {
        Map<String, SparseArray<HelperStatus>> result = null;
        try {
            result = HelpersJson.fromJson(json);
        } catch (JSONException e) {
            // A JSON error is logged and gives null, the same outcome as a missing or empty file.
            log.e("Unable to parse helpers configuration from disk", e);
        }
        return result;
    }

}
