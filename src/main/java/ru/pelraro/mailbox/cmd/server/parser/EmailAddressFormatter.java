/*
 * Turns a JSON array of address objects into one header-style string of quoted names and
 * angle-bracketed emails, joined by commas. Each name passes through StringCodec.decode, loses one
 * enclosing pair of double quotes if it has one, and is then run through StringCodec.escape.
 */
package ru.pelraro.mailbox.cmd.server.parser;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.utils.StringCodec;

public class EmailAddressFormatter {
    public static String formatAddresses(JSONArray addresses) throws JSONException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < addresses.length(); i++) {
            // Each element must be a JSONObject or the cast throws; a missing "email" makes
            // getString throw JSONException, while a missing "name" falls back to optString's
            // empty string.
            JSONObject addressObj = (JSONObject) addresses.get(i);
            builder.append("\"")
                    .append(formatName(addressObj.optString("name")))
                    .append("\" <")
                    .append(addressObj.getString("email"))
                    .append(">");
            // The comma goes only between entries and with no space, so two entries give "A"
            // <a>,"B" <b> and an empty array gives an empty string.
            if (i < addresses.length() - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    private static String formatName(String name) {
        return unquoteName(StringCodec.decode(name));
    }

    private static String unquoteName(String name) {
        // TextUtils.isEmpty covers both null and empty, which are returned unchanged. The length
        // check keeps a lone quote character from matching both ends, where substring(1, 0) would
        // throw, so it is escaped whole instead.
        return (!TextUtils.isEmpty(name)) ?
                    (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) ?
                        StringCodec.escape(name.substring(1, name.length() - 1)) :
                        StringCodec.escape(name)
                :
                    name;
    }
}
