package ru.pelraro.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Lists kept as one text column (one item a line), and optional JSON arrays.
 */
public final class ListUtils {

    private static final String SEPARATOR = "\n";

    private ListUtils() {
    }

    /**
     * The items one a line; {@link #split} reads them back. Items must not contain line breaks.
     */
    public static String join(List<String> items) {
        return TextUtils.join(SEPARATOR, items);
    }

    /**
     * The items of a {@link #join}ed text; empty for an empty text.
     */
    public static List<String> split(String joined) {
        return joined.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(joined.split(SEPARATOR, -1)));
    }

    /**
     * The object's array under the name, or null when it has none.
     */
    @Nullable
    public static JSONArray getJsonArrayOrNull(JSONObject object, String name) {
        return object.optJSONArray(name);
    }
}
