/*
 * Converts between the login-to-type-to-HelperStatus map and JSON, and builds statuses from server
 * HelperRecords. The JSON nests objects: logins at the top, helper types as decimal string keys
 * below them, and each status as an object with state, time, show_count and close_count, e.g.
 * {"user": {"63": {"state": true, "time": 0, "show_count": 1, "close_count": 0}}}. The decoder
 * mirrors the encoder, so output from toJson reads back through fromJson.
 */
package ru.pelraro.helpers;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Сериализация/десериализация json'а с информацией по хелперам
 */

public class HelpersJson {

    public static String toJson(Map<String, SparseArray<HelperStatus>> states) throws JSONException {
        return toJsonObject(states).toString();
    }

    private static JSONObject toJsonObject(Map<String, SparseArray<HelperStatus>> states) throws JSONException {
        JSONObject mapJson = new JSONObject();
        for (Map.Entry<String, SparseArray<HelperStatus>> entry : states.entrySet()) {
            mapJson.put(entry.getKey(), stateArrayToJson(entry.getValue()));
        }
        return mapJson;
    }

    private static JSONObject stateArrayToJson(SparseArray<HelperStatus> array) throws JSONException {
        JSONObject stateArrayJson = new JSONObject();
        for (int i = 0; i < array.size(); i++) {
            // SparseArray keys are ints but JSON keys are strings, hence Integer.toString here and
            // Integer.parseInt when reading back.
            stateArrayJson.put(Integer.toString(array.keyAt(i)), stateToJson(array.valueAt(i)));
        }
        return stateArrayJson;
    }

    private static JSONObject stateToJson(HelperStatus state) throws JSONException {
        JSONObject stateJson = new JSONObject();
        stateJson.put("state", state.getState());
        stateJson.put("time", state.getTime());
        stateJson.put("show_count", state.getShowCount());
        stateJson.put("close_count", state.getCloseCount());
        return stateJson;
    }

    public static Map<String, SparseArray<HelperStatus>> fromJson(String json) throws JSONException {
        return mapFromJson(new JSONObject(json));
    }

    private static Map<String, SparseArray<HelperStatus>> mapFromJson(JSONObject mapJson) throws JSONException {
        Map<String, SparseArray<HelperStatus>> map = new HashMap<>();
        for (Iterator<String> i = mapJson.keys(); i.hasNext(); ) {
            String login = i.next();
            map.put(login, stateArrayFromJson(mapJson.getJSONObject(login)));
        }
        return map;
    }

    private static SparseArray<HelperStatus> stateArrayFromJson(JSONObject stateArrayJson) throws JSONException {
        SparseArray<HelperStatus> array = new SparseArray<>();
        for (Iterator<String> i = stateArrayJson.keys(); i.hasNext(); ) {
            String sType = i.next();
            // A non-numeric type key throws NumberFormatException, which is not a JSONException.
            array.put(Integer.parseInt(sType), stateFromJson(stateArrayJson.getJSONObject(sType)));
        }
        return array;
    }

    /**
     * Every field is required: getBoolean, getLong and getInt throw JSONException when a key is
     * missing or cannot be converted.
     */
    private static HelperStatus stateFromJson(JSONObject stateJson) throws JSONException {
        return new HelperStatus(
                stateJson.getBoolean("state"),
                stateJson.getLong("time"),
                stateJson.getInt("show_count"),
                stateJson.getInt("close_count")
        );
    }

    /**
     * If several records share an id, the later record overwrites the earlier one in the array.
     */
    public static SparseArray<HelperStatus> statesFromList(List<HelperRecord> helperList) {
        SparseArray<HelperStatus> states = new SparseArray<>();
        for (HelperRecord h : helperList) {
            states.put(h.getId(), stateFromRecord(h));
        }
        return states;
    }

    public static HelperStatus stateFromRecord(HelperRecord record) {
        return new HelperStatus(record.getState(), record.getTime(), record.getShowCount(), record.getCloseCount());
    }
}
