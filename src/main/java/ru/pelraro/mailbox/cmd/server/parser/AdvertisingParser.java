/*
 * Walks the answer top down. parse reads the top-level parameters and each content item.
 * parseContent splits interstitials from banner groups. parseMediation turns each provider entry
 * into an AdsProvider with its extras and statistics. An unknown content type or location aborts
 * the whole parse with JSONException, while an unknown provider source or statistic action is only
 * skipped, with no report. When nothing usable is left, the caller gets NoBannersException
 * carrying the parameters instead of a response.
 */
package ru.pelraro.mailbox.cmd.server.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.cmd.server.AdsServerResponse;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Reads the ad server's answer:
 * <pre>
 * {"name": "...", "ttl": seconds, "segment": "...", "contents": [
 *   {"type": "banners", "location": "folder",
 *    "settings": {"first_position", "interval", "letter_injection_min", "prefetch_distance",
 *                 "foreground_reload", "folders": [ids]},
 *    "banners": [{"closable": bool, "mediation": [provider, ...]}, ...]},
 *   {"type": "interstitial", "location": "splash", "timeout": millis, "mediation": [provider, ...]}]}
 * provider: {"source": "rb_server" | "facebook_big" | ... (an AdsProvider type), "placement_id",
 *            "bid", "delay_timeout", "banner_type": "native" | "native_web",
 *            "extras": {"title", "description", "icon_url", "track_link", "extern_id", "rating",
 *                       "cta_color", "url_scheme", "ad_label_highlighted"},
 *            "statistics": [{"action": "click" | "shownonscroll" | "closedbyuser", "url"}]}
 * </pre>
 * Providers of an unknown source, and own-server providers without extras, are left out; so is a
 * banner or interstitial left with no provider. Each is reported.
 */
public class AdvertisingParser {

    /**
     * Receives one report for each banner or interstitial left with no providers, and one for each
     * own-server provider without extras.
     */
    private final AdvertisingResponse.Handler.Reporter reporter;

    public AdvertisingParser(AdvertisingResponse.Handler.Reporter reporter) {
        this.reporter = reporter;
    }

    /**
     * @throws NoBannersException when the answer holds no usable advertising
     * @throws JSONException      when a required field is missing or of the wrong kind
     */
    public AdsServerResponse parse(JSONObject json) throws JSONException, NoBannersException {
        // ttl is required, so a missing one fails the parse. The current time is stored with it,
        // and segment falls back to null.
        AdvertisingParameters parameters = new AdvertisingParameters(json.getLong("ttl"),
                System.currentTimeMillis(), json.optString("segment", null));
        List<AdvertisingContent> contents = new ArrayList<>();
        JSONArray items = json.optJSONArray("contents");
        // A missing contents array counts as empty and ends in NoBannersException.
        for (int i = 0; items != null && i < items.length(); i++) {
            AdvertisingContent content = parseContent(items.getJSONObject(i));
            if (content != null) {
                contents.add(content);
            }
        }
        if (contents.isEmpty()) {
            // Carries an empty response with the parameters so the caller can still use ttl and
            // segment; name may be null.
            throw new NoBannersException(json.optString("name", null),
                    new AdsServerResponse(Collections.<AdvertisingContent>emptyList(), parameters));
        }
        return new AdsServerResponse(contents, parameters);
    }

    private AdvertisingContent parseContent(JSONObject json) throws JSONException {
        // Both are required and must match a constant name, ignoring case; for example,
        // "interstitial" matches INTERSTITIAL. Anything else throws JSONException and stops the
        // whole parse.
        Advertising.Type type = enumOf(Advertising.Type.class, json.getString("type"));
        Advertising.Location location = enumOf(Advertising.Location.class, json.getString("location"));
        if (type == Advertising.Type.INTERSTITIAL) {
            List<AdsProvider> providers = parseMediation(json.getJSONArray("mediation"), type);
            if (providers.isEmpty()) {
                // Reports index 0 and the number of mediation entries, since an interstitial has a
                // single provider list.
                reporter.reportNoAdSource(0, json.getJSONArray("mediation").length(), type);
                return null;
            }
            // timeout defaults to 0 when absent.
            return new Interstitial(location, json.optLong("timeout"), providers);
        }
        // Every type other than interstitial is read as a banner group, and it needs a banners
        // array.
        List<AdvertisingBanner> banners = new ArrayList<>();
        JSONArray items = json.getJSONArray("banners");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray mediation = item.getJSONArray("mediation");
            List<AdsProvider> providers = parseMediation(mediation, type);
            if (providers.isEmpty()) {
                // Reports the banner's index and how many mediation entries it had; the other
                // banners are still kept.
                reporter.reportNoAdSource(i, mediation.length(), type);
            } else {
                banners.add(new AdvertisingBanner(item.optBoolean("closable"), providers));
            }
        }
        // A group with no banner left is dropped as a whole, so settings are read only for groups
        // that survive.
        return banners.isEmpty() ? null : new BannersContent(location, parseSettings(json.optJSONObject("settings")), banners);
    }

    private AdvertisingSettingsImpl parseSettings(JSONObject json) throws JSONException {
        if (json == null) {
            // No settings gives all zeros, no foreground reload and no folders.
            return new AdvertisingSettingsImpl(0, 0, 0, 0, false, Collections.<Long>emptyList());
        }
        List<Long> folders = new ArrayList<>();
        JSONArray ids = json.optJSONArray("folders");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            // Throws JSONException for an entry that cannot be read as a number, failing the whole
            // parse.
            folders.add(ids.getLong(i));
        }
        return new AdvertisingSettingsImpl(json.optInt("first_position"), json.optInt("interval"),
                json.optInt("letter_injection_min"), json.optInt("prefetch_distance"),
                json.optBoolean("foreground_reload"), folders);
    }

    private List<AdsProvider> parseMediation(JSONArray mediation, Advertising.Type type) throws JSONException {
        List<AdsProvider> providers = new ArrayList<>();
        for (int i = 0; i < mediation.length(); i++) {
            JSONObject json = mediation.getJSONObject(i);
            // A missing source reads as "", which matches no constant, so such entries are dropped
            // like unknown ones, with no report.
            AdsProvider.Type source = enumOrNull(AdsProvider.Type.class, json.optString("source"));
            if (source == null) {
                continue;
            }
            AdsProvider provider = new AdsProvider(source, json.optString("placement_id", null));
            provider.setBid(json.optString("bid", null));
            provider.setDelayTimeout(json.optLong("delay_timeout"));
            // An unknown or absent banner_type leaves the banner type null.
            provider.setBannerType(enumOrNull(AdsProvider.BannerType.class, json.optString("banner_type")));
            JSONObject extras = json.optJSONObject("extras");
            if (extras != null) {
                // Absent string fields become null, and rating defaults to 0 and is narrowed to
                // float.
                provider.setContent(extras.optString("title", null), extras.optString("description", null),
                        extras.optString("icon_url", null), extras.optString("track_link", null),
                        extras.optString("extern_id", null), (float) extras.optDouble("rating", 0),
                        extras.optString("cta_color", null), extras.optString("url_scheme", null),
                        extras.optBoolean("ad_label_highlighted"));
            } else if (source == AdsProvider.Type.RB_SERVER || source == AdsProvider.Type.RB_SERVER_BIG) {
                // An own-server provider without extras is reported by its index in this mediation
                // list and dropped; other sources without extras are kept with no content set.
                reporter.reportNoExtras(i, type);
                continue;
            }
            // Statistics are set only on providers that are kept.
            provider.setStatistics(parseStatistics(json.optJSONArray("statistics")));
            providers.add(provider);
        }
        return providers;
    }

    private List<AdsStatistic> parseStatistics(JSONArray items) throws JSONException {
        List<AdsStatistic> statistics = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Entries whose action maps to no type are skipped. The url is required only for kept
            // entries, and a missing one throws JSONException.
            AdsStatistic.ActionType action = AdsStatistic.ActionType.from(item.optString("action"));
            if (action != null) {
                AdsStatistic statistic = new AdsStatistic();
                statistic.setActionType(action);
                statistic.setUrl(item.getString("url"));
                statistics.add(statistic);
            }
        }
        return statistics;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) throws JSONException {
        E value = enumOrNull(type, name);
        if (value == null) {
            // Example message: "unknown Type: video".
            throw new JSONException("unknown " + type.getSimpleName() + ": " + name);
        }
        return value;
    }

    private static <E extends Enum<E>> E enumOrNull(Class<E> type, String name) {
        // A linear scan by name, ignoring case; a null name matches nothing, because
        // equalsIgnoreCase(null) is false.
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The answer held no usable advertising; it still carries the parameters.
     */
    public static class NoBannersException extends Exception {

        private static final long serialVersionUID = 1L;

        private final String name;
        /**
         * Transient, so it is not serialized and is null after deserialization, while name
         * survives.
         */
        private final transient AdsServerResponse response;

        NoBannersException(String name, AdsServerResponse response) {
            // A missing name gives the message "no banners in null".
            super("no banners in " + name);
            this.name = name;
            this.response = response;
        }

        public String getName() {
            return name;
        }

        public AdsServerResponse getResponse() {
            return response;
        }
    }
}
