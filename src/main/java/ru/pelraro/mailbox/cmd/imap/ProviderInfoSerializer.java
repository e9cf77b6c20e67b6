/*
 * Converts one provider entry between ProviderInfo and JSON. deserialize parses a string and
 * passes the object to fromJson, which ProviderInfoMatcher also calls directly on the entry it
 * matched; serialize writes the same four keys back. Missing keys read as defaults: "supported"
 * becomes true, an absent "imap" or "smtp" array becomes an empty list, and an absent "folders"
 * object becomes an empty map. So an entry listing only domains gives a supported provider with no
 * endpoints. Each endpoint is read and written by Endpoint.fromJson and toJson.
 */
package ru.pelraro.mailbox.cmd.imap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one provider entry in the configuration's JSON form:
 * {"supported": true, "imap": [endpoint...], "smtp": [endpoint...], "folders": {full name: folder id}}
 * (see {@link Endpoint}).
 */
public class ProviderInfoSerializer {

    public static ProviderInfo deserialize(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    static ProviderInfo fromJson(JSONObject entry) throws JSONException {
        return new ProviderInfo(entry.optBoolean("supported", true),
                readEndpoints(entry.optJSONArray("imap")), readEndpoints(entry.optJSONArray("smtp")),
                readFolders(entry.optJSONObject("folders")));
    }

    public static String serialize(ProviderInfo info) {
        try {
            return new JSONObject().put("supported", info.isSupported())
                    .put("imap", writeEndpoints(info.getImapEndpoints()))
                    .put("smtp", writeEndpoints(info.getSmtpEndpoints()))
                    .put("folders", new JSONObject(info.getFolderIds())).toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so serialize declares nothing and a
            // failure ends the call instead of returning a partial string.
            throw new IllegalStateException(e);
        }
    }

    private static List<Endpoint> readEndpoints(JSONArray array) throws JSONException {
        List<Endpoint> endpoints = new ArrayList<>();
        // The null check sits in the loop condition, so a missing array gives an empty list; an
        // element that is not an object makes getJSONObject throw and fails the whole entry.
        for (int i = 0; array != null && i < array.length(); i++) {
            endpoints.add(Endpoint.fromJson(array.getJSONObject(i)));
        }
        return endpoints;
    }

    private static Map<String, Long> readFolders(JSONObject folders) throws JSONException {
        Map<String, Long> ids = new HashMap<>();
        if (folders != null) {
            for (Iterator<String> names = folders.keys(); names.hasNext(); ) {
                String name = names.next();
                // getLong throws when a value cannot be read as a long, which fails the whole
                // entry rather than skipping that folder.
                ids.put(name, folders.getLong(name));
            }
        }
        return ids;
    }

    private static JSONArray writeEndpoints(List<Endpoint> endpoints) throws JSONException {
        JSONArray array = new JSONArray();
        for (Endpoint endpoint : endpoints) {
            array.put(endpoint.toJson());
        }
        return array;
    }
}
