/*
 * Turns one configuration JSON object into an AppSettingsImpl tree by recursive descent.
 * parseConfiguration reads the top-level keys and passes each nested object or array to a private
 * parse method, which builds one settings node and returns it to the caller's setter. Every
 * problem goes to the one ErrorListener as a field name, a problem kind and a resolution. Optional
 * fields with a wrong type, or with a value outside an allowed set, are reported and left unset,
 * and parsing goes on. A required field that is missing or unreadable is reported and then aborts
 * the whole parse with RequiredFieldException.
 */
package ru.pelraro.mailapp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each parse method allocates its own result node and reads only its argument and the listener.
 * Nothing carries over from one parseConfiguration call to the next, so the same instance can be
 * reused for another document.
 */
public class DTOConfigurationJsonParser {
    /**
     * Receives every report made while parsing. Nothing here checks it for null, so a null
     * listener turns the first report into a NullPointerException. Callers need a non-null
     * listener whenever the input can hold a bad field.
     */
    private DTOConfigurationJsonParser.ErrorListener errorListener;

    public DTOConfigurationJsonParser(DTOConfigurationJsonParser.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Entry point; every top-level key is optional. An empty object yields a new AppSettingsImpl
     * with no setter called, and {"jsonname":"x"} yields one whose only set value is the name.
     * Nested sections are fetched with getJSONObject or getJSONArray outside any try, so a section
     * of the wrong kind, such as "promo": [], escapes as JSONException with no listener report. A
     * RequiredFieldException thrown anywhere below also propagates unchanged, and the partly
     * filled settings object is lost with it.
     */
    public AppSettingsImpl parseConfiguration(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl settings = new AppSettingsImpl();
        if(object.has("jsonname")) {
            try {
                // A getString failure is caught here, so a bad name costs only this one field: the
                // report says default_substituted and setName is not called.
                settings.setName(object.getString("jsonname"));
            } catch (JSONException ex) {
                this.errorListener.reportError("jsonname", "bad_type", "default_substituted");
            }
        }

        if(object.has("trusted_urls")) {
            // A JSONException from any value inside trusted_urls is not caught on the way up, so
            // one unreadable value rejects the whole configuration, not just this map.
            settings.setProperties(this.parseTrustedUrls(object.getJSONObject("trusted_urls")));
        }

        if(object.has("auth_flow")) {
            settings.setAuthFlow(this.parseAuthFlow(object.getJSONObject("auth_flow")));
        }

        if(object.has("promo")) {
            settings.setPromo(this.parsePromo(object.getJSONObject("promo")));
        }

        if(object.has("resources")) {
            settings.setResources(this.parseResources(object.getJSONObject("resources")));
        }

        if(object.has("stickers")) {
            // Every sticker pack has required fields, so one malformed pack throws
            // RequiredFieldException and fails the entire configuration, not just the stickers
            // list.
            settings.setStickers(this.parseStickers(object.getJSONArray("stickers")));
        }

        if(object.has("config")) {
            settings.setConfig(this.parseConfig(object.getJSONObject("config")));
        }

        if(object.has("imap_redirect")) {
            try {
                // Same optional-string pattern as jsonname, but the value is stored through
                // setTag.
                settings.setTag(object.getString("imap_redirect"));
            } catch (JSONException ex) {
                this.errorListener.reportError("imap_redirect", "bad_type", "default_substituted");
            }
        }

        // Sections are parsed in the fixed order above. When several sections are bad, the
        // listener sees reports in this order, and the first required-field failure stops every
        // later section from being read.
        return settings;
    }

    /**
     * Copies each key of the object, with its string value, into a new HashMap; for
     * {"a":"x","b":"y"} the result holds two entries. JSON key order is not kept, and an empty
     * object gives an empty map. getString runs without a local catch, so a value that cannot be
     * read as a string throws JSONException to the caller and no report is made. JSONObject keys
     * are unique, so no entry is overwritten.
     */
    private Map<String, String> parseTrustedUrls(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        HashMap map = new HashMap();
        for (Iterator iterator = object.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String value = object.getString(key);
            map.put(key, value);
        }

        return map;
    }

    /**
     * Both sub-sections are optional. A present but empty auth_flow object still yields a new,
     * non-null node in the settings.
     */
    private AuthInfo.SessionInfo parseAuthFlow(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.SyncSettingsImpl authFlow = new AppSettingsImpl.SyncSettingsImpl();
        if(object.has("smartlock")) {
            authFlow.setSmartLock(this.parseSmartLock(object.getJSONObject("smartlock")));
        }

        if(object.has("account_manager")) {
            authFlow.setAccountManager(this.parseAccountManager(object.getJSONObject("account_manager")));
        }

        return authFlow;
    }

    /**
     * Reads only the "enable" flag and ignores any other key. A bad type is reported and the flag
     * is left unset, so the node keeps its initial value.
     */
    private AuthInfo.SessionInfo.SessionFlags parseSmartLock(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.SyncSettingsImpl.SyncFlagsImpl smartLock = new AppSettingsImpl.SyncSettingsImpl.SyncFlagsImpl();
        if(object.has("enable")) {
            try {
                smartLock.setActive(Boolean.valueOf(object.getBoolean("enable")));
            } catch (JSONException ex) {
                // The report names the bare key "enable", the same string parseAccountManager
                // uses. A listener cannot tell from the field name which of the two sections held
                // the bad value.
                this.errorListener.reportError("enable", "bad_type", "default_substituted");
            }
        }

        return smartLock;
    }

    /**
     * Reads three optional parts: the enable flag, a domain list checked against a pattern and an
     * account-type list with no checks. Both list helpers return partial lists rather than
     * throwing.
     */
    private AuthInfo.SessionInfo.SessionDetails parseAccountManager(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.SyncSettingsImpl.SyncOptionsImpl accountManager = new AppSettingsImpl.SyncSettingsImpl.SyncOptionsImpl();
        if(object.has("enable")) {
            try {
                accountManager.setEnabled(Boolean.valueOf(object.getBoolean("enable")));
            } catch (JSONException ex) {
                this.errorListener.reportError("enable", "bad_type", "default_substituted");
            }
        }

        if(object.has("domains")) {
            accountManager.setAllowed(this.parseAccountDomains(object.getJSONArray("domains")));
        }

        if(object.has("account_types")) {
            accountManager.setBlocked(this.parseAccountTypes(object.getJSONArray("account_types")));
        }

        return accountManager;
    }

    /**
     * Keeps each element that matches the whole pattern ([^.]+?)\.[a-zA-Z]{2,11}: one run of
     * non-dot characters, one dot, then 2 to 11 ASCII letters. "example.com" is kept. "a.b.com" is
     * dropped because the first part may not contain a dot, and "example.c" because one letter is
     * too few. A dropped element is reported as bad_value and the loop moves on, so
     * ["example.com","bad","x.org"] returns two entries and makes one report.
     */
    private List<String> parseAccountDomains(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        // The matcher is built once over an empty string and reset with each element below, so the
        // pattern is compiled once per call instead of once per element.
        Matcher matcher = Pattern.compile("([^.]+?)\\.[a-zA-Z]{2,11}").matcher("");
        ArrayList list = new ArrayList();

        try {
            for (int i = 0; i < array.length(); ++i) {
                String domain = array.getString(i);
                if (matcher.reset(domain).matches()) {
                    list.add(domain);
                } else {
                    this.errorListener.reportError("domains", "bad_value", "configuration_not_accepted");
                }
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("domains", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * Accepts any strings without checking them; for ["a","b"] the list is ["a","b"], and an empty
     * array gives an empty list. As with the domain list, an unreadable element stops the loop,
     * keeps what was collected so far and reports once.
     */
    private List<String> parseAccountTypes(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();

        try {
            for (int i = 0; i < array.length(); ++i) {
                String accountType = array.getString(i);
                list.add(accountType);
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("account_types", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * Both parts of promo are optional. common_rules and plates go through two separate rule
     * families that accept the same JSON rule shapes but build different node types.
     * parseCommonRule and parseRule must be kept in step for the two formats to stay the same.
     */
    private AuthInfo.MailboxInfo parsePromo(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl promo = new AppSettingsImpl.MailboxSettingsImpl();
        if(object.has("common_rules")) {
            promo.setElements(this.parseCommonRules(object.getJSONArray("common_rules")));
        }

        if(object.has("plates")) {
            promo.setConfigs(this.parsePlates(object.getJSONArray("plates")));
        }

        return promo;
    }

    /**
     * Each element must be a JSON object; array.getJSONObject throws JSONException for anything
     * else, and it escapes unreported. Each element goes through parseCommonRule, and any
     * RequiredFieldException from it aborts the list and the configuration. Output order matches
     * array order.
     */
    private List<AuthInfo.MailboxInfo.MailboxBase> parseCommonRules(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseCommonRule(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Builds one plate per array element, in order. A non-object element throws JSONException, and
     * a plate without a valid id throws RequiredFieldException, so one bad plate fails the whole
     * configuration.
     */
    private List<AuthInfo.MailboxInfo.MailboxDetails> parsePlates(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parsePlate(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Builds the rule list of a single plate. Entries go through parseRule, the plate-level twin
     * of parseCommonRule, and keep their array order.
     */
    private List<AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsVisitor> parseRules(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseRule(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Same pattern and the same partial-list behaviour as parseAccountDomains, including reports
     * under the bare key "domains". Reports from a plate's domains and from account_manager
     * therefore look identical to the listener.
     */
    private List<String> parsePromoDomains(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        Matcher matcher = Pattern.compile("([^.]+?)\\.[a-zA-Z]{2,11}").matcher("");
        ArrayList list = new ArrayList();

        try {
            for (int i = 0; i < array.length(); ++i) {
                String domain = array.getString(i);
                if (matcher.reset(domain).matches()) {
                    list.add(domain);
                } else {
                    this.errorListener.reportError("domains", "bad_value", "configuration_not_accepted");
                }
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("domains", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * Each element becomes one text node through parseText, where color is required. One text
     * without a usable color fails the plate and the configuration.
     */
    private List<AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsStats> parseTexts(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseText(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Each element becomes one button through parseButton, which requires type, fill-color and
     * text-color. Any button missing one of them aborts the whole parse.
     */
    private List<AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsRecord> parseButtons(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseButton(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * All three keys are optional. action is checked against an allowed set and url is stored as
     * given. intent, when present, must carry a usable "action" string of its own or the whole
     * parse fails.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsRecord.FilterRuleDetails parsePayload(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.FilterRuleImpl.FilterRuleDetailsImpl payload = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.FilterRuleImpl.FilterRuleDetailsImpl();
        if(object.has("action")) {
            try {
                // The allowed set is rebuilt on every call. The test lowercases with
                // Locale.ENGLISH, so matching ignores letter case and does not depend on the
                // device locale, but the original string is stored. "Postpone" passes and is saved
                // as "Postpone". "snooze" is reported as bad_value and left unset, and parsing
                // continues.
                HashSet allowed = new HashSet(Arrays.asList(new String[]{"mark_all_as_read", "postpone"}));
                String action = object.getString("action");
                if(allowed.contains(action.toLowerCase(Locale.ENGLISH))) {
                    payload.setAction(action);
                } else {
                    this.errorListener.reportError("action", "bad_value", "configuration_not_accepted");
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("action", "bad_type", "default_substituted");
            }
        }

        if(object.has("url")) {
            try {
                payload.setDescription(object.getString("url"));
            } catch (JSONException ex) {
                this.errorListener.reportError("url", "bad_type", "default_substituted");
            }
        }

        if(object.has("intent")) {
            // getJSONObject throws JSONException when intent is not an object. Unlike the string
            // fields here it is not caught, so such a value fails the whole configuration.
            payload.setOptions(this.parseIntent(object.getJSONObject("intent")));
        }

        return payload;
    }

    /**
     * action is the only required key. uri, category, mime-type, class-name and package are
     * optional strings, and extras is an optional array of string maps. Each optional string that
     * fails is reported as bad_type and skipped on its own, so one bad key does not affect the
     * others.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsRecord.FilterRuleDetails.FilterRuleOptions parseIntent(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.FilterRuleImpl.FilterRuleDetailsImpl.FilterRuleOptionsImpl intent = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.FilterRuleImpl.FilterRuleDetailsImpl.FilterRuleOptionsImpl();
        // A missing key and an unreadable value take the same path: a bad_value report followed by
        // RequiredFieldException carrying the key. The listener always sees the report before the
        // exception unwinds.
        if(!object.has("action")) {
            this.errorListener.reportError("action", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("action");
        } else {
            try {
                intent.setId(object.getString("action"));
            } catch (JSONException ex) {
                this.errorListener.reportError("action", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("action");
            }

            if(object.has("uri")) {
                try {
                    intent.setLabel(object.getString("uri"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("uri", "bad_type", "default_substituted");
                }
            }

            if(object.has("category")) {
                try {
                    intent.setHint(object.getString("category"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("category", "bad_type", "default_substituted");
                }
            }

            if(object.has("mime-type")) {
                try {
                    intent.setIcon(object.getString("mime-type"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("mime-type", "bad_type", "default_substituted");
                }
            }

            if(object.has("class-name")) {
                try {
                    intent.setColor(object.getString("class-name"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("class-name", "bad_type", "default_substituted");
                }
            }

            if(object.has("package")) {
                try {
                    intent.setBadge(object.getString("package"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("package", "bad_type", "default_substituted");
                }
            }

            if(object.has("extras")) {
                // Every extras element must be an object whose values can all be read as strings.
                // parseStringMap has no local catch, so one bad value throws JSONException out of
                // the whole parse.
                intent.setExtras(this.parseExtras(object.getJSONArray("extras")));
            }

            return intent;
        }
    }

    /**
     * Produces one map per array element, in array order; for [{"k":"v"},{}] the result is a
     * one-entry map followed by an empty map.
     */
    private List<Map<String, String>> parseExtras(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseStringMap(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Same conversion as parseTrustedUrls: every value is read with getString into a HashMap that
     * does not keep key order. Any read failure escapes as JSONException with no report.
     */
    private Map<String, String> parseStringMap(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        HashMap map = new HashMap();
        for (Iterator iterator = object.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String value = object.getString(key);
            map.put(key, value);
        }

        return map;
    }

    /**
     * Every element goes through parseStatistic, which requires url and a type from a fixed set.
     * One unusable entry fails the plate and the configuration.
     */
    private List<AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsLabel> parseStatistics(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseStatistic(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Chooses the rule builder from the exact, case-sensitive value of "type": counter,
     * calendar_range, day_sequence, condition or helper. A rule with "type":"Counter" is rejected,
     * unlike fields checked against the lowercase sets elsewhere. A missing type is not checked
     * with has, so getString throws JSONException without a report. An unknown type is reported
     * under "rules" and aborts with RequiredFieldException.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsVisitor parseRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        String type = object.getString("type");
        AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsVisitor rule;
        if("counter".equals(type)) {
            rule = this.parseCounterRule(object);
        } else if("calendar_range".equals(type)) {
            rule = this.parseCalendarRangeRule(object);
        } else if("day_sequence".equals(type)) {
            rule = this.parseDaySequenceRule(object);
        } else if("condition".equals(type)) {
            rule = this.parseConditionRule(object);
        } else {
            // helper is tested last, inside the else branch, so any value outside the five names
            // reaches the report and the throw before a builder is chosen.
            if(!"helper".equals(type)) {
                this.errorListener.reportError("rules", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("rules");
            }

            rule = this.parseHelperRule(object);
        }

        return rule;
    }

    /**
     * Requires event and period, and reads optional min and max.
     * {"type":"counter","event":"launch","period":"3d"} builds a node. An event outside the
     * allowed set, such as "install", throws RequiredFieldException("event").
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsPermissions parseCounterRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigRangeImpl counter = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigRangeImpl();
        if(!object.has("event")) {
            this.errorListener.reportError("event", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("event");
        } else {
            try {
                HashSet allowed = new HashSet(Arrays.asList(new String[]{"launch", "calendarday", "usageday", "impression", "abandoned", "postponed", "action"}));
                String event = object.getString("event");
                if(allowed.contains(event.toLowerCase(Locale.ENGLISH))) {
                    counter.setFrom(event);
                } else {
                    this.errorListener.reportError("event", "bad_value", "configuration_not_accepted");
                    // RequiredFieldException is not a JSONException, so this throw passes through
                    // the catch below. The listener receives exactly one report for the bad event,
                    // not two.
                    throw new DTOConfigurationJsonParser.RequiredFieldException("event");
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("event", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("event");
            }

            if(!object.has("period")) {
                this.errorListener.reportError("period", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("period");
            } else {
                try {
                    // The period must match one whole alternative: session, version, ever, or one
                    // or two groups of digits each followed by m or d. "3d", "15m" and "1m15d"
                    // match. "3h" and "Session" do not, and neither does "1m2d3d", which has three
                    // groups.
                    Matcher matcher = Pattern.compile("session|version|ever|((\\d+m)|(\\d+d)){1,2}").matcher("");
                    String period = object.getString("period");
                    // A string that fails the pattern leaves the value unset and produces no
                    // report. Only a missing period or a getString failure is handled as a
                    // required-field failure.
                    if(matcher.reset(period).matches()) {
                        counter.setTo(period);
                    }
                } catch (JSONException ex) {
                    this.errorListener.reportError("period", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("period");
                }

                // min and max are optional ints read separately; each is reported as bad_type and
                // skipped when getInt throws. The code does not compare the two.
                if(object.has("min")) {
                    try {
                        counter.setOffset(Integer.valueOf(object.getInt("min")));
                    } catch (JSONException ex) {
                        this.errorListener.reportError("min", "bad_type", "default_substituted");
                    }
                }

                if(object.has("max")) {
                    try {
                        counter.setLimit(Integer.valueOf(object.getInt("max")));
                    } catch (JSONException ex) {
                        this.errorListener.reportError("max", "bad_type", "default_substituted");
                    }
                }

                return counter;
            }
        }
    }

    /**
     * Requires begin and end, each a string expected in the form dd.dd.dddd. begin is handled
     * fully before end is looked at, so a rule missing both is reported only for begin.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsOwner parseCalendarRangeRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigLabelImpl range = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigLabelImpl();
        if(!object.has("begin")) {
            this.errorListener.reportError("begin", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("begin");
        } else {
            try {
                // The pattern checks shape only: two digits, a dot, two digits, a dot, four
                // digits. "99.99.9999" matches, while "1.22.3333" fails because its first part has
                // one digit. A non-matching string leaves the value unset and is not reported.
                Matcher matcher = Pattern.compile("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d").matcher("");
                String begin = object.getString("begin");
                if(matcher.reset(begin).matches()) {
                    range.setKey(begin);
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("begin", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("begin");
            }

            if(!object.has("end")) {
                this.errorListener.reportError("end", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("end");
            } else {
                try {
                    Matcher matcher = Pattern.compile("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d").matcher("");
                    String end = object.getString("end");
                    if(matcher.reset(end).matches()) {
                        range.setText(end);
                    }

                    // The return sits inside the try, so it runs only after end was read without a
                    // JSONException.
                    return range;
                } catch (JSONException ex) {
                    this.errorListener.reportError("end", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("end");
                }
            }
        }
    }

    /**
     * Requires begin as an array of ints, then step and end as ints, in that order. The first
     * missing or unreadable one is reported and thrown, and later keys are not examined. For
     * {"begin":[1,3],"step":2,"end":9} all three values are stored.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsQuota parseDaySequenceRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigIntListImpl sequence = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigIntListImpl();
        if(!object.has("begin")) {
            this.errorListener.reportError("begin", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("begin");
        } else {
            // getJSONArray runs outside a try, so a begin that is not an array throws
            // JSONException with no report. A non-integer element inside the array is instead
            // turned into RequiredFieldException by parseSequenceBegin.
            sequence.setValues(this.parseSequenceBegin(object.getJSONArray("begin")));
            if(!object.has("step")) {
                this.errorListener.reportError("step", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("step");
            } else {
                try {
                    sequence.setFirst(Integer.valueOf(object.getInt("step")));
                } catch (JSONException ex) {
                    this.errorListener.reportError("step", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("step");
                }

                if(!object.has("end")) {
                    this.errorListener.reportError("end", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("end");
                } else {
                    try {
                        sequence.setLast(Integer.valueOf(object.getInt("end")));
                        return sequence;
                    } catch (JSONException ex) {
                        this.errorListener.reportError("end", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("end");
                    }
                }
            }
        }
    }

    /**
     * All-or-nothing, unlike the string-list helpers: the first element getInt cannot read fails
     * the whole rule with a report and RequiredFieldException("begin"). For [1, 2, 5] the list is
     * [1, 2, 5]. An empty array is accepted and gives an empty list.
     */
    private List<Integer> parseSequenceBegin(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        try {
            for (int i = 0; i < array.length(); ++i) {
                Integer day = Integer.valueOf(array.getInt(i));
                list.add(day);
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("begin", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("begin");
        }

        return list;
    }

    /**
     * conditions is optional, so a condition rule without it still yields an empty node. When
     * present, every entry must pass parseCondition.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsSync parseConditionRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigItemGroupImpl conditionRule = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigItemGroupImpl();
        if(object.has("conditions")) {
            conditionRule.setConditions(this.parseConditions(object.getJSONArray("conditions")));
        }

        return conditionRule;
    }

    /**
     * Keeps array order. Each element must be an object, or JSONException escapes unreported.
     */
    private List<AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsSync.ConfigItemGroupEntry> parseConditions(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseCondition(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * variable, clause and value are all required strings, read in that order and stored through
     * setLabel, setValue and setHint. The first failure is reported and thrown, so later keys are
     * not checked.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsSync.ConfigItemGroupEntry parseCondition(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigItemGroupImpl.ConfigItemGroupEntryImpl condition = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigItemGroupImpl.ConfigItemGroupEntryImpl();
        if(!object.has("variable")) {
            this.errorListener.reportError("variable", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("variable");
        } else {
            try {
                condition.setLabel(object.getString("variable"));
            } catch (JSONException ex) {
                this.errorListener.reportError("variable", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("variable");
            }

            if(!object.has("clause")) {
                this.errorListener.reportError("clause", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("clause");
            } else {
                try {
                    // Lowercasing only affects "match"; the symbol operators stay as they are.
                    // "MATCH" passes and is stored as "MATCH", and "==" passes. "=<" or "=" is
                    // reported and aborts the parse with RequiredFieldException("clause").
                    HashSet allowed = new HashSet(Arrays.asList(new String[]{">", "<", "==", "!=", "<=", ">=", "match"}));
                    String clause = object.getString("clause");
                    if(allowed.contains(clause.toLowerCase(Locale.ENGLISH))) {
                        condition.setValue(clause);
                    } else {
                        this.errorListener.reportError("clause", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("clause");
                    }
                } catch (JSONException ex) {
                    this.errorListener.reportError("clause", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("clause");
                }

                if(!object.has("value")) {
                    this.errorListener.reportError("value", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("value");
                } else {
                    try {
                        // The value is stored as a string even when the clause is a numeric
                        // comparison; no number conversion happens here.
                        condition.setHint(object.getString("value"));
                        return condition;
                    } catch (JSONException ex) {
                        this.errorListener.reportError("value", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("value");
                    }
                }
            }
        }
    }

    /**
     * All three keys are required ints, read in the order index, show_interval_seconds,
     * max_show_count_inclusive and stored through setTotal, setActive and setPending. The first
     * missing or non-int key is reported and thrown. No range check is applied, so zero or
     * negative values are stored as given.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsFull parseHelperRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigCountersImpl helper = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigCountersImpl();
        if(!object.has("index")) {
            this.errorListener.reportError("index", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("index");
        } else {
            try {
                helper.setTotal(Integer.valueOf(object.getInt("index")));
            } catch (JSONException ex) {
                this.errorListener.reportError("index", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("index");
            }

            if(!object.has("show_interval_seconds")) {
                this.errorListener.reportError("show_interval_seconds", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("show_interval_seconds");
            } else {
                try {
                    helper.setActive(Integer.valueOf(object.getInt("show_interval_seconds")));
                } catch (JSONException ex) {
                    this.errorListener.reportError("show_interval_seconds", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("show_interval_seconds");
                }

                if(!object.has("max_show_count_inclusive")) {
                    this.errorListener.reportError("max_show_count_inclusive", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("max_show_count_inclusive");
                } else {
                    try {
                        helper.setPending(Integer.valueOf(object.getInt("max_show_count_inclusive")));
                        return helper;
                    } catch (JSONException ex) {
                        this.errorListener.reportError("max_show_count_inclusive", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("max_show_count_inclusive");
                    }
                }
            }
        }
    }

    /**
     * body is optional and read before the required color, so a text with a body but no color
     * still fails. size and alignment are optional and are read only once color has been stored.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsStats parseText(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigTextImpl text = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigTextImpl();
        if(object.has("body")) {
            try {
                text.setBody(object.getString("body"));
            } catch (JSONException ex) {
                this.errorListener.reportError("body", "bad_type", "default_substituted");
            }
        }

        if(!object.has("color")) {
            this.errorListener.reportError("color", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("color");
        } else {
            try {
                text.setColor(object.getString("color"));
            } catch (JSONException ex) {
                this.errorListener.reportError("color", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("color");
            }

            if(object.has("size")) {
                try {
                    text.setSize(Integer.valueOf(object.getInt("size")));
                } catch (JSONException ex) {
                    this.errorListener.reportError("size", "bad_type", "default_substituted");
                }
            }

            if(object.has("alignment")) {
                try {
                    // Only the integers 0, 1, 3 and 5 are kept. An alignment of 2 is reported as
                    // bad_value and left unset, and a non-integer value is reported as bad_type;
                    // neither stops the parse.
                    HashSet allowed = new HashSet(Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(3), Integer.valueOf(5), Integer.valueOf(0)}));
                    Integer alignment = Integer.valueOf(object.getInt("alignment"));
                    if(allowed.contains(alignment)) {
                        text.setAlignment(alignment);
                    } else {
                        this.errorListener.reportError("alignment", "bad_value", "configuration_not_accepted");
                    }
                } catch (JSONException ex) {
                    this.errorListener.reportError("alignment", "bad_type", "default_substituted");
                }
            }

            return text;
        }
    }

    /**
     * The type is required and must be url, android-intent or action in any letter case. payload
     * and title are optional, fill-color and text-color are required, and stroke-color is
     * optional. Keys are handled in this order, so a bad payload throws before the color fields
     * are checked.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsRecord parseButton(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.FilterRuleImpl button = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.FilterRuleImpl();
        if(!object.has("type")) {
            this.errorListener.reportError("type", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("type");
        } else {
            try {
                HashSet allowed = new HashSet(Arrays.asList(new String[]{"url", "android-intent", "action"}));
                String type = object.getString("type");
                if(allowed.contains(type.toLowerCase(Locale.ENGLISH))) {
                    button.setName(type);
                } else {
                    this.errorListener.reportError("type", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("type");
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("type", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("type");
            }

            if(object.has("payload")) {
                // The payload is parsed the same way whatever the button type is.
                button.setDetails(this.parsePayload(object.getJSONObject("payload")));
            }

            if(object.has("title")) {
                try {
                    button.setTitle(object.getString("title"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("title", "bad_type", "default_substituted");
                }
            }

            // Both colors are kept as raw strings with no format check and are stored through
            // setCondition and setAction.
            if(!object.has("fill-color")) {
                this.errorListener.reportError("fill-color", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("fill-color");
            } else {
                try {
                    button.setCondition(object.getString("fill-color"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("fill-color", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("fill-color");
                }

                if(!object.has("text-color")) {
                    this.errorListener.reportError("text-color", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("text-color");
                } else {
                    try {
                        button.setAction(object.getString("text-color"));
                    } catch (JSONException ex) {
                        this.errorListener.reportError("text-color", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("text-color");
                    }

                    if(object.has("stroke-color")) {
                        try {
                            button.setNotes(object.getString("stroke-color"));
                        } catch (JSONException ex) {
                            this.errorListener.reportError("stroke-color", "bad_type", "default_substituted");
                        }
                    }

                    return button;
                }
            }
        }
    }

    /**
     * url and type are both required. type must be closedbyuser, click or shownonscroll in any
     * letter case, and the original casing is stored. The return sits inside the type branch, so
     * every path either returns a filled node or throws.
     */
    private AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsLabel parseStatistic(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigPairImpl statistic = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl.ConfigPairImpl();
        if(!object.has("url")) {
            this.errorListener.reportError("url", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("url");
        } else {
            try {
                statistic.setName(object.getString("url"));
            } catch (JSONException ex) {
                this.errorListener.reportError("url", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("url");
            }

            if(!object.has("type")) {
                this.errorListener.reportError("type", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("type");
            } else {
                try {
                    HashSet allowed = new HashSet(Arrays.asList(new String[]{"closedbyuser", "click", "shownonscroll"}));
                    String type = object.getString("type");
                    if(allowed.contains(type.toLowerCase(Locale.ENGLISH))) {
                        statistic.setValue(type);
                        return statistic;
                    } else {
                        this.errorListener.reportError("type", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("type");
                    }
                } catch (JSONException ex) {
                    this.errorListener.reportError("type", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("type");
                }
            }
        }
    }

    /**
     * Twin of parseRule for promo common_rules, with the same exact-case dispatch on type and the
     * same missing-type behaviour. It builds the promo-level node types and reports an unknown
     * type under "common_rules" instead of "rules".
     */
    private AuthInfo.MailboxInfo.MailboxBase parseCommonRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        String type = object.getString("type");
        AuthInfo.MailboxInfo.MailboxBase rule;
        if("counter".equals(type)) {
            rule = this.parseCounterCommonRule(object);
        } else if("calendar_range".equals(type)) {
            rule = this.parseCalendarRangeCommonRule(object);
        } else if("day_sequence".equals(type)) {
            rule = this.parseDaySequenceCommonRule(object);
        } else if("condition".equals(type)) {
            rule = this.parseConditionCommonRule(object);
        } else {
            if(!"helper".equals(type)) {
                this.errorListener.reportError("common_rules", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("common_rules");
            }

            rule = this.parseHelperCommonRule(object);
        }

        return rule;
    }

    /**
     * Same checks as parseCounterRule, including the event set, the period pattern and optional
     * min and max. The event is stored with setCursor and the period with setToken.
     */
    private AuthInfo.MailboxInfo.MailboxCounters parseCounterCommonRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.PagingSettingsImpl counter = new AppSettingsImpl.MailboxSettingsImpl.PagingSettingsImpl();
        if(!object.has("event")) {
            this.errorListener.reportError("event", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("event");
        } else {
            try {
                HashSet allowed = new HashSet(Arrays.asList(new String[]{"launch", "calendarday", "usageday", "impression", "abandoned", "postponed", "action"}));
                String event = object.getString("event");
                if(allowed.contains(event.toLowerCase(Locale.ENGLISH))) {
                    counter.setCursor(event);
                } else {
                    this.errorListener.reportError("event", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("event");
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("event", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("event");
            }

            if(!object.has("period")) {
                this.errorListener.reportError("period", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("period");
            } else {
                try {
                    Matcher matcher = Pattern.compile("session|version|ever|((\\d+m)|(\\d+d)){1,2}").matcher("");
                    String period = object.getString("period");
                    if(matcher.reset(period).matches()) {
                        counter.setToken(period);
                    }
                } catch (JSONException ex) {
                    this.errorListener.reportError("period", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("period");
                }

                if(object.has("min")) {
                    try {
                        counter.setOffset(Integer.valueOf(object.getInt("min")));
                    } catch (JSONException ex) {
                        this.errorListener.reportError("min", "bad_type", "default_substituted");
                    }
                }

                if(object.has("max")) {
                    try {
                        counter.setLimit(Integer.valueOf(object.getInt("max")));
                    } catch (JSONException ex) {
                        this.errorListener.reportError("max", "bad_type", "default_substituted");
                    }
                }

                return counter;
            }
        }
    }

    /**
     * Mirrors parseCalendarRangeRule and stores begin and end through setBegin and setEnd. Strings
     * of the wrong shape are left unset without a report, while missing keys abort the parse.
     */
    private AuthInfo.MailboxInfo.MailboxDateRange parseCalendarRangeCommonRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.DateRangeImpl range = new AppSettingsImpl.MailboxSettingsImpl.DateRangeImpl();
        if(!object.has("begin")) {
            this.errorListener.reportError("begin", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("begin");
        } else {
            try {
                Matcher matcher = Pattern.compile("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d").matcher("");
                String begin = object.getString("begin");
                if(matcher.reset(begin).matches()) {
                    range.setBegin(begin);
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("begin", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("begin");
            }

            if(!object.has("end")) {
                this.errorListener.reportError("end", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("end");
            } else {
                try {
                    Matcher matcher = Pattern.compile("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d").matcher("");
                    String end = object.getString("end");
                    if(matcher.reset(end).matches()) {
                        range.setEnd(end);
                    }

                    return range;
                } catch (JSONException ex) {
                    this.errorListener.reportError("end", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("end");
                }
            }
        }
    }

    /**
     * Mirrors parseDaySequenceRule: begin goes through parseCommonSequenceBegin into setIds, and
     * step and end are required ints stored with setFirst and setLast.
     */
    private AuthInfo.MailboxInfo.MailboxEntry parseDaySequenceCommonRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.IdGroupImpl sequence = new AppSettingsImpl.MailboxSettingsImpl.IdGroupImpl();
        if(!object.has("begin")) {
            this.errorListener.reportError("begin", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("begin");
        } else {
            sequence.setIds(this.parseCommonSequenceBegin(object.getJSONArray("begin")));
            if(!object.has("step")) {
                this.errorListener.reportError("step", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("step");
            } else {
                try {
                    sequence.setFirst(Integer.valueOf(object.getInt("step")));
                } catch (JSONException ex) {
                    this.errorListener.reportError("step", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("step");
                }

                if(!object.has("end")) {
                    this.errorListener.reportError("end", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("end");
                } else {
                    try {
                        sequence.setLast(Integer.valueOf(object.getInt("end")));
                        return sequence;
                    } catch (JSONException ex) {
                        this.errorListener.reportError("end", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("end");
                    }
                }
            }
        }
    }

    /**
     * Same all-or-nothing integer reading as parseSequenceBegin. It reports and throws under
     * "begin" for the first element getInt cannot read.
     */
    private List<Integer> parseCommonSequenceBegin(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        try {
            for (int i = 0; i < array.length(); ++i) {
                Integer day = Integer.valueOf(array.getInt(i));
                list.add(day);
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("begin", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("begin");
        }

        return list;
    }

    /**
     * conditions is optional here too; entries go through parseCommonCondition and are stored with
     * setSections.
     */
    private AuthInfo.MailboxInfo.MailboxSpecial parseConditionCommonRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.SectionListImpl conditionRule = new AppSettingsImpl.MailboxSettingsImpl.SectionListImpl();
        if(object.has("conditions")) {
            conditionRule.setSections(this.parseCommonConditions(object.getJSONArray("conditions")));
        }

        return conditionRule;
    }

    private List<AuthInfo.MailboxInfo.MailboxSpecial.MailboxSpecialInfo> parseCommonConditions(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseCommonCondition(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Same required variable, clause and value as parseCondition, with the same operator set,
     * stored through setTitle, setSubtitle and setLink.
     */
    private AuthInfo.MailboxInfo.MailboxSpecial.MailboxSpecialInfo parseCommonCondition(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.SectionListImpl.SectionItemImpl condition = new AppSettingsImpl.MailboxSettingsImpl.SectionListImpl.SectionItemImpl();
        if(!object.has("variable")) {
            this.errorListener.reportError("variable", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("variable");
        } else {
            try {
                condition.setTitle(object.getString("variable"));
            } catch (JSONException ex) {
                this.errorListener.reportError("variable", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("variable");
            }

            if(!object.has("clause")) {
                this.errorListener.reportError("clause", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("clause");
            } else {
                try {
                    HashSet allowed = new HashSet(Arrays.asList(new String[]{">", "<", "==", "!=", "<=", ">=", "match"}));
                    String clause = object.getString("clause");
                    if(allowed.contains(clause.toLowerCase(Locale.ENGLISH))) {
                        condition.setSubtitle(clause);
                    } else {
                        this.errorListener.reportError("clause", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("clause");
                    }
                } catch (JSONException ex) {
                    this.errorListener.reportError("clause", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("clause");
                }

                if(!object.has("value")) {
                    this.errorListener.reportError("value", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("value");
                } else {
                    try {
                        condition.setLink(object.getString("value"));
                        return condition;
                    } catch (JSONException ex) {
                        this.errorListener.reportError("value", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("value");
                    }
                }
            }
        }
    }

    /**
     * Same three required ints as parseHelperRule, stored through setIndex, setShowInterval and
     * setMaxShowCount.
     */
    private AuthInfo.MailboxInfo.MailboxFolder parseHelperCommonRule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.HelperRuleImpl helper = new AppSettingsImpl.MailboxSettingsImpl.HelperRuleImpl();
        if(!object.has("index")) {
            this.errorListener.reportError("index", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("index");
        } else {
            try {
                helper.setIndex(Integer.valueOf(object.getInt("index")));
            } catch (JSONException ex) {
                this.errorListener.reportError("index", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("index");
            }

            if(!object.has("show_interval_seconds")) {
                this.errorListener.reportError("show_interval_seconds", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("show_interval_seconds");
            } else {
                try {
                    helper.setShowInterval(Integer.valueOf(object.getInt("show_interval_seconds")));
                } catch (JSONException ex) {
                    this.errorListener.reportError("show_interval_seconds", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("show_interval_seconds");
                }

                if(!object.has("max_show_count_inclusive")) {
                    this.errorListener.reportError("max_show_count_inclusive", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("max_show_count_inclusive");
                } else {
                    try {
                        helper.setMaxShowCount(Integer.valueOf(object.getInt("max_show_count_inclusive")));
                        return helper;
                    } catch (JSONException ex) {
                        this.errorListener.reportError("max_show_count_inclusive", "bad_value", "configuration_not_accepted");
                        throw new DTOConfigurationJsonParser.RequiredFieldException("max_show_count_inclusive");
                    }
                }
            }
        }
    }

    /**
     * Only id is required, and it is handled first, so a plate without a usable id is rejected
     * before any other key is read. Every other key is optional. String and boolean fields of the
     * wrong type are reported and skipped, and so are values outside the type and network sets.
     * Nested lists of texts, buttons, rules and statistics carry their own required fields, which
     * can still abort the parse.
     */
    private AuthInfo.MailboxInfo.MailboxDetails parsePlate(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl plate = new AppSettingsImpl.MailboxSettingsImpl.MailboxConfigImpl();
        if(!object.has("id")) {
            this.errorListener.reportError("id", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("id");
        } else {
            try {
                plate.setId(object.getString("id"));
            } catch (JSONException ex) {
                this.errorListener.reportError("id", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("id");
            }

            if(object.has("type")) {
                try {
                    // Eleven plate types are accepted, compared without regard to letter case. An
                    // unknown type is reported as bad_value, but the plate is still built with no
                    // type set.
                    HashSet allowed = new HashSet(Arrays.asList(new String[]{"rate_app", "permission_contacts", "custom", "permission_external_storage", "threads", "add_mailbox", "add_google", "try_beta", "invite_fb", "invite_android", "share_unified"}));
                    String type = object.getString("type");
                    if(allowed.contains(type.toLowerCase(Locale.ENGLISH))) {
                        plate.setType(type);
                    } else {
                        this.errorListener.reportError("type", "bad_value", "configuration_not_accepted");
                    }
                } catch (JSONException ex) {
                    this.errorListener.reportError("type", "bad_type", "default_substituted");
                }
            }

            if(object.has("rules")) {
                // Each rule here is dispatched by parseRule, so an unknown rule type inside a
                // plate fails the whole configuration, even though the plate's own type field is
                // optional.
                plate.setRules(this.parseRules(object.getJSONArray("rules")));
            }

            if(object.has("appendGet")) {
                try {
                    plate.setAppendGet(Boolean.valueOf(object.getBoolean("appendGet")));
                } catch (JSONException ex) {
                    this.errorListener.reportError("appendGet", "bad_type", "default_substituted");
                }
            }

            if(object.has("domains")) {
                // Domain strings go through the same whole-string pattern as account domains.
                // Non-matching ones are dropped with a report and the rest are kept.
                plate.setDomains(this.parsePromoDomains(object.getJSONArray("domains")));
            }

            if(object.has("image")) {
                try {
                    plate.setImage(object.getString("image"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("image", "bad_type", "default_substituted");
                }
            }

            if(object.has("visible-close-button")) {
                try {
                    plate.setCloseButtonVisible(Boolean.valueOf(object.getBoolean("visible-close-button")));
                } catch (JSONException ex) {
                    this.errorListener.reportError("visible-close-button", "bad_type", "default_substituted");
                }
            }

            if(object.has("texts")) {
                plate.setTexts(this.parseTexts(object.getJSONArray("texts")));
            }

            if(object.has("buttons")) {
                plate.setButtons(this.parseButtons(object.getJSONArray("buttons")));
            }

            if(object.has("text")) {
                try {
                    plate.setText(object.getString("text"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("text", "bad_type", "default_substituted");
                }
            }

            if(object.has("btnText")) {
                try {
                    plate.setButtonText(object.getString("btnText"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("btnText", "bad_type", "default_substituted");
                }
            }

            if(object.has("imgUrl")) {
                try {
                    plate.setImageUrl(object.getString("imgUrl"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("imgUrl", "bad_type", "default_substituted");
                }
            }

            if(object.has("network")) {
                try {
                    // Five network codes are accepted in any letter case. Anything else is
                    // reported and left unset without stopping the plate.
                    HashSet allowed = new HashSet(Arrays.asList(new String[]{"vk", "fb", "ok", "gp", "unified"}));
                    String network = object.getString("network");
                    if(allowed.contains(network.toLowerCase(Locale.ENGLISH))) {
                        plate.setNetwork(network);
                    } else {
                        this.errorListener.reportError("network", "bad_value", "configuration_not_accepted");
                    }
                } catch (JSONException ex) {
                    this.errorListener.reportError("network", "bad_type", "default_substituted");
                }
            }

            if(object.has("trackUrl")) {
                try {
                    plate.setTrackUrl(object.getString("trackUrl"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("trackUrl", "bad_type", "default_substituted");
                }
            }

            if(object.has("statistics")) {
                plate.setStatistics(this.parseStatistics(object.getJSONArray("statistics")));
            }

            return plate;
        }
    }

    /**
     * overridden is an optional boolean. drawable and strings are optional arrays whose entries
     * have required fields, so one bad entry in either list aborts the whole parse.
     */
    private AuthInfo.ResourcesInfo parseResources(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.ResourcesImpl resources = new AppSettingsImpl.ResourcesImpl();
        if(object.has("overridden")) {
            try {
                resources.setOverridden(Boolean.valueOf(object.getBoolean("overridden")));
            } catch (JSONException ex) {
                this.errorListener.reportError("overridden", "bad_type", "default_substituted");
            }
        }

        if(object.has("drawable")) {
            // The key read is the singular "drawable"; an input that uses any other spelling of
            // this section is ignored.
            resources.setDrawables(this.parseDrawables(object.getJSONArray("drawable")));
        }

        if(object.has("strings")) {
            resources.setStrings(this.parseStringTables(object.getJSONArray("strings")));
        }

        return resources;
    }

    /**
     * Keeps array order. Each element must be an object with a valid size, so one drawable without
     * one fails the whole configuration.
     */
    private List<AuthInfo.ResourcesInfo.Drawable> parseDrawables(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseDrawable(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Every entry must be an object with a string key and a string value; any failure there aborts
     * the parse.
     */
    private List<AuthInfo.ResourcesInfo.Drawable.Entry> parseDrawableEntries(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseDrawableEntry(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Reads key, then value; both are required strings. The return sits inside the try after value
     * is stored, so a returned entry has both set.
     */
    private AuthInfo.ResourcesInfo.Drawable.Entry parseDrawableEntry(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.ResourcesImpl.DrawableImpl.EntryImpl entry = new AppSettingsImpl.ResourcesImpl.DrawableImpl.EntryImpl();
        if(!object.has("key")) {
            this.errorListener.reportError("key", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("key");
        } else {
            try {
                entry.setKey(object.getString("key"));
            } catch (JSONException ex) {
                this.errorListener.reportError("key", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("key");
            }

            if(!object.has("value")) {
                this.errorListener.reportError("value", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("value");
            } else {
                try {
                    entry.setValue(object.getString("value"));
                    return entry;
                } catch (JSONException ex) {
                    this.errorListener.reportError("value", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("value");
                }
            }
        }
    }

    /**
     * Keeps array order. Each element goes through parseStringTable, whose own fields are
     * optional, so only non-object elements or bad entries in its values list abort.
     */
    private List<AuthInfo.ResourcesInfo.StringTable> parseStringTables(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseStringTable(array.getJSONObject(i)));
        }

        return list;
    }

    private List<AuthInfo.ResourcesInfo.StringTable.Entry> parseStringTableEntries(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseStringTableEntry(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Same rule as parseDrawableEntry: key, then value, both required strings, and the first
     * failure is reported and thrown.
     */
    private AuthInfo.ResourcesInfo.StringTable.Entry parseStringTableEntry(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.ResourcesImpl.StringTableImpl.EntryImpl entry = new AppSettingsImpl.ResourcesImpl.StringTableImpl.EntryImpl();
        if(!object.has("key")) {
            this.errorListener.reportError("key", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("key");
        } else {
            try {
                entry.setKey(object.getString("key"));
            } catch (JSONException ex) {
                this.errorListener.reportError("key", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("key");
            }

            if(!object.has("value")) {
                this.errorListener.reportError("value", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("value");
            } else {
                try {
                    entry.setValue(object.getString("value"));
                    return entry;
                } catch (JSONException ex) {
                    this.errorListener.reportError("value", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("value");
                }
            }
        }
    }

    /**
     * values is parsed before size is checked, so a drawable whose entries are fine but whose size
     * is missing still fails. size must be small, normal, large or xlarge in any letter case, and
     * the original string is stored.
     */
    private AuthInfo.ResourcesInfo.Drawable parseDrawable(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.ResourcesImpl.DrawableImpl drawable = new AppSettingsImpl.ResourcesImpl.DrawableImpl();
        if(object.has("values")) {
            drawable.setValues(this.parseDrawableEntries(object.getJSONArray("values")));
        }

        if(!object.has("size")) {
            this.errorListener.reportError("size", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("size");
        } else {
            try {
                HashSet allowed = new HashSet(Arrays.asList(new String[]{"small", "normal", "large", "xlarge"}));
                String size = object.getString("size");
                if(allowed.contains(size.toLowerCase(Locale.ENGLISH))) {
                    drawable.setSize(size);
                    return drawable;
                } else {
                    this.errorListener.reportError("size", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("size");
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("size", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("size");
            }
        }
    }

    /**
     * Every key is optional. locale must be four ASCII letters and orientation landscape or
     * portrait in any case. width and height are taken as strings, and values is a list of
     * required key-value entries.
     */
    private AuthInfo.ResourcesInfo.StringTable parseStringTable(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.ResourcesImpl.StringTableImpl strings = new AppSettingsImpl.ResourcesImpl.StringTableImpl();
        if(object.has("locale")) {
            try {
                // Whole-string match of exactly four ASCII letters: "enUS" passes. "en" and
                // "en_US" fail and are left unset without a report, as with the date and period
                // patterns.
                Matcher matcher = Pattern.compile("[a-zA-Z]{4}").matcher("");
                String locale = object.getString("locale");
                if(matcher.reset(locale).matches()) {
                    strings.setLocale(locale);
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("locale", "bad_type", "default_substituted");
            }
        }

        if(object.has("orientation")) {
            try {
                HashSet allowed = new HashSet(Arrays.asList(new String[]{"landscape", "portrait"}));
                String orientation = object.getString("orientation");
                if(allowed.contains(orientation.toLowerCase(Locale.ENGLISH))) {
                    strings.setOrientation(orientation);
                } else {
                    this.errorListener.reportError("orientation", "bad_value", "configuration_not_accepted");
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("orientation", "bad_type", "default_substituted");
            }
        }

        if(object.has("width")) {
            try {
                // width and height are read with getString and stored without any numeric check or
                // conversion here.
                strings.setWidth(object.getString("width"));
            } catch (JSONException ex) {
                this.errorListener.reportError("width", "bad_type", "default_substituted");
            }
        }

        if(object.has("height")) {
            try {
                strings.setHeight(object.getString("height"));
            } catch (JSONException ex) {
                this.errorListener.reportError("height", "bad_type", "default_substituted");
            }
        }

        if(object.has("values")) {
            strings.setValues(this.parseStringTableEntries(object.getJSONArray("values")));
        }

        return strings;
    }

    /**
     * Each element goes through parseStickerPack, which requires name, thumbnailUrl and stickers.
     * Packs keep their array order.
     */
    private List<AuthInfo.StickerPack> parseStickers(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseStickerPack(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Each item must be an object with an imageUrl string. One item without it fails the pack and
     * the configuration.
     */
    private List<AuthInfo.StickerPack.Sticker> parseStickerItems(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseSticker(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * imageUrl is the only field read. The return is inside the try, so a returned sticker has it
     * set.
     */
    private AuthInfo.StickerPack.Sticker parseSticker(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.StickerPackImpl.StickerImpl sticker = new AppSettingsImpl.StickerPackImpl.StickerImpl();
        if(!object.has("imageUrl")) {
            this.errorListener.reportError("imageUrl", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("imageUrl");
        } else {
            try {
                sticker.setImageUrl(object.getString("imageUrl"));
                return sticker;
            } catch (JSONException ex) {
                this.errorListener.reportError("imageUrl", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("imageUrl");
            }
        }
    }

    /**
     * Keeps only messages_send and messages_search, compared without regard to letter case. Other
     * strings are reported one by one and dropped while the loop continues;
     * ["messages_send","other"] gives ["messages_send"] and one bad_value report. A string read
     * failure ends the loop and keeps what was collected.
     */
    private List<String> parseTornadoApiRequests(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        HashSet allowed = new HashSet(Arrays.asList(new String[]{"messages_send", "messages_search"}));
        ArrayList list = new ArrayList();

        try {
            for (int i = 0; i < array.length(); ++i) {
                String request = array.getString(i);
                if(allowed.contains(request.toLowerCase(Locale.ENGLISH))) {
                    list.add(request);
                } else {
                    this.errorListener.reportError("tornado_api_requests", "bad_value", "configuration_not_accepted");
                }
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("tornado_api_requests", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * Same filter pattern with six allowed categories: ["Travel","misc"] keeps "Travel" in its
     * original case and reports "misc".
     */
    private List<String> parseSearchTransactionCategories(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        HashSet allowed = new HashSet(Arrays.asList(new String[]{"order", "travel", "finance", "registration", "event", "fees"}));
        ArrayList list = new ArrayList();

        try {
            for (int i = 0; i < array.length(); ++i) {
                String category = array.getString(i);
                if(allowed.contains(category.toLowerCase(Locale.ENGLISH))) {
                    list.add(category);
                } else {
                    this.errorListener.reportError("search_transaction_categories", "bad_value", "configuration_not_accepted");
                }
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("search_transaction_categories", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * Same filter pattern with five allowed sound names. Unknown names are reported and dropped,
     * and a read failure stops the loop but keeps earlier entries.
     */
    private List<String> parseEnabledSounds(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        HashSet allowed = new HashSet(Arrays.asList(new String[]{"error", "send", "spam", "remove", "select"}));
        ArrayList list = new ArrayList();

        try {
            for (int i = 0; i < array.length(); ++i) {
                String sound = array.getString(i);
                if(allowed.contains(sound.toLowerCase(Locale.ENGLISH))) {
                    list.add(sound);
                } else {
                    this.errorListener.reportError("enabled_sounds", "bad_value", "configuration_not_accepted");
                }
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("enabled_sounds", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * All three keys are optional: schedule_send is a boolean, default_tab must be time or date in
     * any case, and delay is an int. No range check is made on delay, so 0 or a negative number is
     * stored.
     */
    private AuthInfo.SettingsInfo.Schedule parseSchedule(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.ReminderSettingsImpl schedule = new AppSettingsImpl.NotificationSettingsImpl.ReminderSettingsImpl();
        if(object.has("schedule_send")) {
            try {
                schedule.setEnabled(Boolean.valueOf(object.getBoolean("schedule_send")));
            } catch (JSONException ex) {
                this.errorListener.reportError("schedule_send", "bad_type", "default_substituted");
            }
        }

        if(object.has("default_tab")) {
            try {
                HashSet allowed = new HashSet(Arrays.asList(new String[]{"time", "date"}));
                String defaultTab = object.getString("default_tab");
                if(allowed.contains(defaultTab.toLowerCase(Locale.ENGLISH))) {
                    schedule.setType(defaultTab);
                } else {
                    this.errorListener.reportError("default_tab", "bad_value", "configuration_not_accepted");
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("default_tab", "bad_type", "default_substituted");
            }
        }

        if(object.has("delay")) {
            try {
                schedule.setInterval(Integer.valueOf(object.getInt("delay")));
            } catch (JSONException ex) {
                this.errorListener.reportError("delay", "bad_type", "default_substituted");
            }
        }

        return schedule;
    }

    /**
     * Accepts any strings. An unreadable element stops the loop, leaving the entries before it and
     * one bad_type report.
     */
    private List<String> parseEnabledAssertions(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        try {
            for (int i = 0; i < array.length(); ++i) {
                String assertion = array.getString(i);
                list.add(assertion);
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("enabled_assertions", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * Same unchecked string-list behaviour as parseEnabledAssertions, reported under
     * "ads_subscriptions".
     */
    private List<String> parseAdsSubscriptions(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        try {
            for (int i = 0; i < array.length(); ++i) {
                String subscription = array.getString(i);
                list.add(subscription);
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("ads_subscriptions", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * Each element must be an object with a name. One anchor without it fails the configuration.
     */
    private List<AuthInfo.SettingsInfo.DistributorAnchor> parseDistributorAnchors(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseDistributorAnchor(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Reads eleven optional string keys, each on its own, so a bad value for one is reported and
     * skipped without touching the others. An empty object yields a node with nothing set.
     */
    private AuthInfo.SettingsInfo.DistributorAnchor.BuildInfo parseBuildInfo(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.DistributorAnchorImpl.BuildInfoImpl buildInfo = new AppSettingsImpl.NotificationSettingsImpl.DistributorAnchorImpl.BuildInfoImpl();
        if(object.has("board")) {
            try {
                buildInfo.setBoard(object.getString("board"));
            } catch (JSONException ex) {
                this.errorListener.reportError("board", "bad_type", "default_substituted");
            }
        }

        if(object.has("bootloader")) {
            try {
                buildInfo.setBootloader(object.getString("bootloader"));
            } catch (JSONException ex) {
                this.errorListener.reportError("bootloader", "bad_type", "default_substituted");
            }
        }

        if(object.has("brand")) {
            try {
                buildInfo.setBrand(object.getString("brand"));
            } catch (JSONException ex) {
                this.errorListener.reportError("brand", "bad_type", "default_substituted");
            }
        }

        if(object.has("device")) {
            try {
                buildInfo.setDevice(object.getString("device"));
            } catch (JSONException ex) {
                this.errorListener.reportError("device", "bad_type", "default_substituted");
            }
        }

        if(object.has("fingerprint")) {
            try {
                buildInfo.setFingerprint(object.getString("fingerprint"));
            } catch (JSONException ex) {
                this.errorListener.reportError("fingerprint", "bad_type", "default_substituted");
            }
        }

        if(object.has("hardware")) {
            try {
                buildInfo.setHardware(object.getString("hardware"));
            } catch (JSONException ex) {
                this.errorListener.reportError("hardware", "bad_type", "default_substituted");
            }
        }

        if(object.has("manufacturer")) {
            try {
                buildInfo.setManufacturer(object.getString("manufacturer"));
            } catch (JSONException ex) {
                this.errorListener.reportError("manufacturer", "bad_type", "default_substituted");
            }
        }

        if(object.has("model")) {
            try {
                buildInfo.setModel(object.getString("model"));
            } catch (JSONException ex) {
                this.errorListener.reportError("model", "bad_type", "default_substituted");
            }
        }

        if(object.has("product")) {
            try {
                buildInfo.setProduct(object.getString("product"));
            } catch (JSONException ex) {
                this.errorListener.reportError("product", "bad_type", "default_substituted");
            }
        }

        if(object.has("tags")) {
            try {
                buildInfo.setTags(object.getString("tags"));
            } catch (JSONException ex) {
                this.errorListener.reportError("tags", "bad_type", "default_substituted");
            }
        }

        if(object.has("time")) {
            try {
                buildInfo.setTime(object.getString("time"));
            } catch (JSONException ex) {
                this.errorListener.reportError("time", "bad_type", "default_substituted");
            }
        }

        return buildInfo;
    }

    /**
     * Each element goes through parseVariable, which requires name and pattern.
     */
    private List<AuthInfo.SettingsInfo.DistributorAnchor.Variable> parseVariables(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            list.add(this.parseVariable(array.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Reads name, then pattern; both are required strings. The pattern text is only stored, not
     * compiled here, so an invalid regular expression is not detected at this point.
     */
    private AuthInfo.SettingsInfo.DistributorAnchor.Variable parseVariable(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.DistributorAnchorImpl.VariableImpl variable = new AppSettingsImpl.NotificationSettingsImpl.DistributorAnchorImpl.VariableImpl();
        if(!object.has("name")) {
            this.errorListener.reportError("name", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("name");
        } else {
            try {
                variable.setName(object.getString("name"));
            } catch (JSONException ex) {
                this.errorListener.reportError("name", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("name");
            }

            if(!object.has("pattern")) {
                this.errorListener.reportError("pattern", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("pattern");
            } else {
                try {
                    variable.setPattern(object.getString("pattern"));
                    return variable;
                } catch (JSONException ex) {
                    this.errorListener.reportError("pattern", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("pattern");
                }
            }
        }
    }

    /**
     * All four keys are optional. folders keeps the ids read before a bad one. colors fetches each
     * entry with getJSONObject outside any catch, so an entry that is not an object throws
     * JSONException out of the parse.
     */
    private AuthInfo.SettingsInfo.Metathreads parseMetathreads(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.ColorSettingsImpl metathreads = new AppSettingsImpl.NotificationSettingsImpl.ColorSettingsImpl();
        if(object.has("folders")) {
            metathreads.setColorIds(this.parseFolderIds(object.getJSONArray("folders")));
        }

        if(object.has("status")) {
            metathreads.setTheme(this.parseStatus(object.getJSONObject("status")));
        }

        if(object.has("colors")) {
            metathreads.setColors(this.parseColors(object.getJSONObject("colors")));
        }

        if(object.has("show_new_counter")) {
            try {
                metathreads.setCustomEnabled(Boolean.valueOf(object.getBoolean("show_new_counter")));
            } catch (JSONException ex) {
                this.errorListener.reportError("show_new_counter", "bad_type", "default_substituted");
            }
        }

        return metathreads;
    }

    /**
     * Reads each element as a long, and the first element getLong cannot read ends the loop. For
     * [1, "x", 3] the list is [1], with one bad_type report under "folders".
     */
    private List<Long> parseFolderIds(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        try {
            for (int i = 0; i < array.length(); ++i) {
                Long folderId = Long.valueOf(array.getLong(i));
                list.add(folderId);
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("folders", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * All four keys are read as strings, including force_enabled and force_disabled; none is
     * converted to a boolean here. Each failure is reported and skipped separately.
     */
    private AuthInfo.SettingsInfo.Metathreads.Status parseStatus(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.ColorSettingsImpl.ColorThemeImpl status = new AppSettingsImpl.NotificationSettingsImpl.ColorSettingsImpl.ColorThemeImpl();
        if(object.has("force_enabled")) {
            try {
                status.setPrimary(object.getString("force_enabled"));
            } catch (JSONException ex) {
                this.errorListener.reportError("force_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("force_disabled")) {
            try {
                status.setSecondary(object.getString("force_disabled"));
            } catch (JSONException ex) {
                this.errorListener.reportError("force_disabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("use_ui_flag")) {
            try {
                status.setText(object.getString("use_ui_flag"));
            } catch (JSONException ex) {
                this.errorListener.reportError("use_ui_flag", "bad_type", "default_substituted");
            }
        }

        if(object.has("default_policy")) {
            try {
                status.setMode(object.getString("default_policy"));
            } catch (JSONException ex) {
                this.errorListener.reportError("default_policy", "bad_type", "default_substituted");
            }
        }

        return status;
    }

    /**
     * Maps each key to its parseColor result in a HashMap, so JSON key order is lost. A value that
     * is not an object makes getJSONObject throw JSONException, which escapes unreported.
     */
    private Map<String, AuthInfo.SettingsInfo.Metathreads.Color> parseColors(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        HashMap map = new HashMap();
        for (Iterator iterator = object.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            AuthInfo.SettingsInfo.Metathreads.Color color = this.parseColor(object.getJSONObject(key));
            map.put(key, color);
        }

        return map;
    }

    /**
     * fg and bg are optional strings stored through setBackground and setAccent. A missing key
     * leaves that value unset with no report.
     */
    private AuthInfo.SettingsInfo.Metathreads.Color parseColor(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.ColorSettingsImpl.ColorEntryImpl color = new AppSettingsImpl.NotificationSettingsImpl.ColorSettingsImpl.ColorEntryImpl();
        if(object.has("fg")) {
            try {
                color.setBackground(object.getString("fg"));
            } catch (JSONException ex) {
                this.errorListener.reportError("fg", "bad_type", "default_substituted");
            }
        }

        if(object.has("bg")) {
            try {
                color.setAccent(object.getString("bg"));
            } catch (JSONException ex) {
                this.errorListener.reportError("bg", "bad_type", "default_substituted");
            }
        }

        return color;
    }

    /**
     * enabled is an optional boolean, folders is a list of long ids read as in parseFolderIds, and
     * actions is an object with two optional menus.
     */
    private AuthInfo.SettingsInfo.MassOperations parseMassOperations(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.ChannelSettingsImpl massOperations = new AppSettingsImpl.NotificationSettingsImpl.ChannelSettingsImpl();
        if(object.has("enabled")) {
            try {
                massOperations.setEnabled(Boolean.valueOf(object.getBoolean("enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("folders")) {
            massOperations.setChannelIds(this.parseMassFolderIds(object.getJSONArray("folders")));
        }

        if(object.has("actions")) {
            massOperations.setOptions(this.parseMassActions(object.getJSONObject("actions")));
        }

        return massOperations;
    }

    /**
     * Same long reading as parseFolderIds. It also reports under "folders", so the listener cannot
     * tell metathreads from mass_operations by field name.
     */
    private List<Long> parseMassFolderIds(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        try {
            for (int i = 0; i < array.length(); ++i) {
                Long folderId = Long.valueOf(array.getLong(i));
                list.add(folderId);
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("folders", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * Both menus are optional. A present key whose value is not an object throws JSONException
     * from getJSONObject.
     */
    private AuthInfo.SettingsInfo.MassOperations.Actions parseMassActions(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.ChannelSettingsImpl.ChannelOptionsImpl actions = new AppSettingsImpl.NotificationSettingsImpl.ChannelSettingsImpl.ChannelOptionsImpl();
        if(object.has("has_unread_mail")) {
            actions.setActionBar(this.parseHasUnreadMail(object.getJSONObject("has_unread_mail")));
        }

        if(object.has("no_unread_mail")) {
            actions.setOverflow(this.parseNoUnreadMail(object.getJSONObject("no_unread_mail")));
        }

        return actions;
    }

    /**
     * main is an optional string and overflow an optional string list. parseNoUnreadMail reads the
     * same keys, so reports from the two menus carry identical field names.
     */
    private AuthInfo.SettingsInfo.MassOperations.Actions.UnreadActions parseHasUnreadMail(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.ChannelSettingsImpl.ChannelOptionsImpl.EditMenuImpl menu = new AppSettingsImpl.NotificationSettingsImpl.ChannelSettingsImpl.ChannelOptionsImpl.EditMenuImpl();
        if(object.has("main")) {
            try {
                menu.setMode(object.getString("main"));
            } catch (JSONException ex) {
                this.errorListener.reportError("main", "bad_type", "default_substituted");
            }
        }

        if(object.has("overflow")) {
            menu.setItems(this.parseUnreadOverflow(object.getJSONArray("overflow")));
        }

        return menu;
    }

    /**
     * Accepts any strings. An unreadable element stops the loop and keeps earlier entries.
     */
    private List<String> parseUnreadOverflow(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        try {
            for (int i = 0; i < array.length(); ++i) {
                String action = array.getString(i);
                list.add(action);
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("overflow", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * Same shape as parseHasUnreadMail, but builds a different menu node type.
     */
    private AuthInfo.SettingsInfo.MassOperations.Actions.NoUnreadActions parseNoUnreadMail(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.ChannelSettingsImpl.ChannelOptionsImpl.TextMenuImpl menu = new AppSettingsImpl.NotificationSettingsImpl.ChannelSettingsImpl.ChannelOptionsImpl.TextMenuImpl();
        if(object.has("main")) {
            try {
                menu.setMode(object.getString("main"));
            } catch (JSONException ex) {
                this.errorListener.reportError("main", "bad_type", "default_substituted");
            }
        }

        if(object.has("overflow")) {
            menu.setItems(this.parseNoUnreadOverflow(object.getJSONArray("overflow")));
        }

        return menu;
    }

    private List<String> parseNoUnreadOverflow(JSONArray array) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        ArrayList list = new ArrayList();
        try {
            for (int i = 0; i < array.length(); ++i) {
                String action = array.getString(i);
                list.add(action);
            }
        } catch (JSONException ex) {
            this.errorListener.reportError("overflow", "bad_type", "default_substituted");
        }

        return list;
    }

    /**
     * name is required and read first. build_info and variables are optional, but variables
     * carries required fields that can still abort the parse.
     */
    private AuthInfo.SettingsInfo.DistributorAnchor parseDistributorAnchor(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl.DistributorAnchorImpl anchor = new AppSettingsImpl.NotificationSettingsImpl.DistributorAnchorImpl();
        if(!object.has("name")) {
            this.errorListener.reportError("name", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("name");
        } else {
            try {
                anchor.setName(object.getString("name"));
            } catch (JSONException ex) {
                this.errorListener.reportError("name", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("name");
            }

            if(object.has("build_info")) {
                anchor.setBuildInfo(this.parseBuildInfo(object.getJSONObject("build_info")));
            }

            if(object.has("variables")) {
                anchor.setVariables(this.parseVariables(object.getJSONArray("variables")));
            }

            return anchor;
        }
    }

    /**
     * name, thumbnailUrl and stickers are all required, checked in that order. stickers is fetched
     * with getJSONArray outside a try, so a non-array value throws JSONException with no report
     * instead of RequiredFieldException.
     */
    private AuthInfo.StickerPack parseStickerPack(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.StickerPackImpl stickerPack = new AppSettingsImpl.StickerPackImpl();
        if(!object.has("name")) {
            this.errorListener.reportError("name", "bad_value", "configuration_not_accepted");
            throw new DTOConfigurationJsonParser.RequiredFieldException("name");
        } else {
            try {
                stickerPack.setName(object.getString("name"));
            } catch (JSONException ex) {
                this.errorListener.reportError("name", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("name");
            }

            if(!object.has("thumbnailUrl")) {
                this.errorListener.reportError("thumbnailUrl", "bad_value", "configuration_not_accepted");
                throw new DTOConfigurationJsonParser.RequiredFieldException("thumbnailUrl");
            } else {
                try {
                    stickerPack.setThumbnailUrl(object.getString("thumbnailUrl"));
                } catch (JSONException ex) {
                    this.errorListener.reportError("thumbnailUrl", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("thumbnailUrl");
                }

                if(!object.has("stickers")) {
                    this.errorListener.reportError("stickers", "bad_value", "configuration_not_accepted");
                    throw new DTOConfigurationJsonParser.RequiredFieldException("stickers");
                } else {
                    stickerPack.setStickers(this.parseStickerItems(object.getJSONArray("stickers")));
                    return stickerPack;
                }
            }
        }
    }

    /**
     * Every key is optional, and each scalar follows the same rule. A wrong type is reported as
     * bad_type and skipped, and a string outside its allowed set is reported as bad_value and
     * skipped. Only nested lists and objects can abort the parse: through an unreported
     * JSONException for the wrong container kind, or through RequiredFieldException from
     * distributor anchors. An empty config object returns a node with no setter called.
     */
    private AuthInfo.SettingsInfo parseConfig(JSONObject object) throws JSONException, DTOConfigurationJsonParser.RequiredFieldException {
        AppSettingsImpl.NotificationSettingsImpl config = new AppSettingsImpl.NotificationSettingsImpl();
        if(object.has("is_using_js_calculated_height")) {
            try {
                config.setPushEnabled(Boolean.valueOf(object.getBoolean("is_using_js_calculated_height")));
            } catch (JSONException ex) {
                this.errorListener.reportError("is_using_js_calculated_height", "bad_type", "default_substituted");
            }
        }

        if(object.has("allow_registrations_without_phone")) {
            try {
                config.setSoundEnabled(Boolean.valueOf(object.getBoolean("allow_registrations_without_phone")));
            } catch (JSONException ex) {
                this.errorListener.reportError("allow_registrations_without_phone", "bad_type", "default_substituted");
            }
        }

        if(object.has("light_mode")) {
            try {
                config.setVibrationEnabled(Boolean.valueOf(object.getBoolean("light_mode")));
            } catch (JSONException ex) {
                this.errorListener.reportError("light_mode", "bad_type", "default_substituted");
            }
        }

        if(object.has("unsubscribe_enabled")) {
            try {
                config.setLedEnabled(Boolean.valueOf(object.getBoolean("unsubscribe_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("unsubscribe_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("security_settings_url")) {
            try {
                config.setRingtone(object.getString("security_settings_url"));
            } catch (JSONException ex) {
                this.errorListener.reportError("security_settings_url", "bad_type", "default_substituted");
            }
        }

        if(object.has("counter_badge_enabled")) {
            try {
                config.setQuietHours(Boolean.valueOf(object.getBoolean("counter_badge_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("counter_badge_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("check_facebook_installed")) {
            try {
                config.setPreviewEnabled(Boolean.valueOf(object.getBoolean("check_facebook_installed")));
            } catch (JSONException ex) {
                this.errorListener.reportError("check_facebook_installed", "bad_type", "default_substituted");
            }
        }

        if(object.has("add_contact_footer_enabled")) {
            try {
                config.setBadgeEnabled(Boolean.valueOf(object.getBoolean("add_contact_footer_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("add_contact_footer_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("read_push_button_show")) {
            try {
                config.setGroupEnabled(Boolean.valueOf(object.getBoolean("read_push_button_show")));
            } catch (JSONException ex) {
                this.errorListener.reportError("read_push_button_show", "bad_type", "default_substituted");
            }
        }

        if(object.has("push_action_icon_allowed")) {
            try {
                config.setSummaryEnabled(Boolean.valueOf(object.getBoolean("push_action_icon_allowed")));
            } catch (JSONException ex) {
                this.errorListener.reportError("push_action_icon_allowed", "bad_type", "default_substituted");
            }
        }

        if(object.has("tornado_api_requests")) {
            // The requests list is filtered against its allowed set. An empty or fully rejected
            // array still calls the setter, with an empty list.
            config.setMutedCategories(this.parseTornadoApiRequests(object.getJSONArray("tornado_api_requests")));
        }

        if(object.has("libverify_enabled")) {
            try {
                config.setAutoCollapse(Boolean.valueOf(object.getBoolean("libverify_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("libverify_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("msg_body_ad_block_enabled")) {
            try {
                config.setShowOnLockScreen(Boolean.valueOf(object.getBoolean("msg_body_ad_block_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("msg_body_ad_block_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("connection_sampling_period_seconds")) {
            try {
                // Integer keys such as this one go through getInt with no range check, so zero,
                // negative values and any other int the JSON holds are stored as given.
                config.setPriority(Integer.valueOf(object.getInt("connection_sampling_period_seconds")));
            } catch (JSONException ex) {
                this.errorListener.reportError("connection_sampling_period_seconds", "bad_type", "default_substituted");
            }
        }

        if(object.has("search_transaction_categories")) {
            config.setCategories(this.parseSearchTransactionCategories(object.getJSONArray("search_transaction_categories")));
        }

        if(object.has("enabled_sounds")) {
            config.setHiddenCategories(this.parseEnabledSounds(object.getJSONArray("enabled_sounds")));
        }

        if(object.has("logs_in_crash_report_enabled")) {
            try {
                config.setSwipeActions(Boolean.valueOf(object.getBoolean("logs_in_crash_report_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("logs_in_crash_report_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("user_data_refresh_enabled")) {
            try {
                config.setSmartReply(Boolean.valueOf(object.getBoolean("user_data_refresh_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("user_data_refresh_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("submit_form_enabled")) {
            try {
                config.setDailyDigest(Boolean.valueOf(object.getBoolean("submit_form_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("submit_form_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("schedule")) {
            // schedule must be an object if present; its own three keys are optional.
            config.setReminder(this.parseSchedule(object.getJSONObject("schedule")));
        }

        if(object.has("enabled_assertions")) {
            config.setDisabledTypes(this.parseEnabledAssertions(object.getJSONArray("enabled_assertions")));
        }

        if(object.has("shrink_enabled")) {
            try {
                config.setBatching(Boolean.valueOf(object.getBoolean("shrink_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("shrink_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("min_supported_sbrowser_version")) {
            try {
                config.setBatchInterval(object.getString("min_supported_sbrowser_version"));
            } catch (JSONException ex) {
                this.errorListener.reportError("min_supported_sbrowser_version", "bad_type", "default_substituted");
            }
        }

        if(object.has("cloud_upload_enabled")) {
            try {
                config.setSilentHours(Boolean.valueOf(object.getBoolean("cloud_upload_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("cloud_upload_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("dkim_warning")) {
            try {
                // Three modes are accepted in any letter case and stored in their original case.
                // "FAIL_ONLY" passes as "FAIL_ONLY", while "strict" is reported and left unset.
                HashSet allowed = new HashSet(Arrays.asList(new String[]{"off", "fail_only", "not_pass"}));
                String dkimWarning = object.getString("dkim_warning");
                if(allowed.contains(dkimWarning.toLowerCase(Locale.ENGLISH))) {
                    config.setMode(dkimWarning);
                } else {
                    this.errorListener.reportError("dkim_warning", "bad_value", "configuration_not_accepted");
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("dkim_warning", "bad_type", "default_substituted");
            }
        }

        if(object.has("default_dkim_more_url")) {
            try {
                config.setChannelId(object.getString("default_dkim_more_url"));
            } catch (JSONException ex) {
                this.errorListener.reportError("default_dkim_more_url", "bad_type", "default_substituted");
            }
        }

        if(object.has("smart_reply_enabled")) {
            try {
                config.setInAppBanner(Boolean.valueOf(object.getBoolean("smart_reply_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("smart_reply_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("backend_quote_enabled")) {
            try {
                config.setStickyNotify(Boolean.valueOf(object.getBoolean("backend_quote_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("backend_quote_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("server_quotation_trashold")) {
            try {
                config.setMaxPerHour(Integer.valueOf(object.getInt("server_quotation_trashold")));
            } catch (JSONException ex) {
                this.errorListener.reportError("server_quotation_trashold", "bad_type", "default_substituted");
            }
        }

        if(object.has("drawer_scroll_angle")) {
            try {
                config.setBatchSize(Integer.valueOf(object.getInt("drawer_scroll_angle")));
            } catch (JSONException ex) {
                this.errorListener.reportError("drawer_scroll_angle", "bad_type", "default_substituted");
            }
        }

        if(object.has("firebase_performance_enabled")) {
            try {
                config.setAllowReply(Boolean.valueOf(object.getBoolean("firebase_performance_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("firebase_performance_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("personal_data_processing_denial_visible")) {
            try {
                config.setAllowMute(Boolean.valueOf(object.getBoolean("personal_data_processing_denial_visible")));
            } catch (JSONException ex) {
                this.errorListener.reportError("personal_data_processing_denial_visible", "bad_type", "default_substituted");
            }
        }

        if(object.has("out_date_period")) {
            try {
                config.setRetentionMs(Integer.valueOf(object.getInt("out_date_period")));
            } catch (JSONException ex) {
                this.errorListener.reportError("out_date_period", "bad_type", "default_substituted");
            }
        }

        if(object.has("default_poor_bandwidth")) {
            try {
                config.setLowThreshold(Integer.valueOf(object.getInt("default_poor_bandwidth")));
            } catch (JSONException ex) {
                this.errorListener.reportError("default_poor_bandwidth", "bad_type", "default_substituted");
            }
        }

        if(object.has("default_moderate_bandwidth")) {
            try {
                config.setHighThreshold(Integer.valueOf(object.getInt("default_moderate_bandwidth")));
            } catch (JSONException ex) {
                this.errorListener.reportError("default_moderate_bandwidth", "bad_type", "default_substituted");
            }
        }

        if(object.has("default_good_bandwidth")) {
            try {
                config.setDelayMs(Integer.valueOf(object.getInt("default_good_bandwidth")));
            } catch (JSONException ex) {
                this.errorListener.reportError("default_good_bandwidth", "bad_type", "default_substituted");
            }
        }

        if(object.has("local_push_polling_period")) {
            try {
                config.setRetryCount(Integer.valueOf(object.getInt("local_push_polling_period")));
            } catch (JSONException ex) {
                this.errorListener.reportError("local_push_polling_period", "bad_type", "default_substituted");
            }
        }

        if(object.has("allowed_ads_management")) {
            try {
                // Same allowed-set check with three values: a match is stored in its original
                // case, and anything else is reported as bad_value and skipped.
                HashSet allowed = new HashSet(Arrays.asList(new String[]{"none", "can_disable", "can_buy_subscription"}));
                String adsManagement = object.getString("allowed_ads_management");
                if(allowed.contains(adsManagement.toLowerCase(Locale.ENGLISH))) {
                    config.setDisableMode(adsManagement);
                } else {
                    this.errorListener.reportError("allowed_ads_management", "bad_value", "configuration_not_accepted");
                }
            } catch (JSONException ex) {
                this.errorListener.reportError("allowed_ads_management", "bad_type", "default_substituted");
            }
        }

        if(object.has("ads_subscriptions")) {
            config.setExcludedFolders(this.parseAdsSubscriptions(object.getJSONArray("ads_subscriptions")));
        }

        if(object.has("webview_mixed_sources_enabled")) {
            try {
                config.setConfirmDelete(Boolean.valueOf(object.getBoolean("webview_mixed_sources_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("webview_mixed_sources_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("money_transfer_enabled")) {
            try {
                config.setShowPreview(Boolean.valueOf(object.getBoolean("money_transfer_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("money_transfer_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("radars_enabled")) {
            try {
                config.setBundled(Boolean.valueOf(object.getBoolean("radars_enabled")));
            } catch (JSONException ex) {
                this.errorListener.reportError("radars_enabled", "bad_type", "default_substituted");
            }
        }

        if(object.has("distributor_anchores")) {
            // Each anchor needs a name, and one without it fails the whole configuration, not only
            // this list. The key is matched exactly as spelled here.
            config.setGroups(this.parseDistributorAnchors(object.getJSONArray("distributor_anchores")));
        }

        if(object.has("metathreads")) {
            config.setColors(this.parseMetathreads(object.getJSONObject("metathreads")));
        }

        if(object.has("mass_operations")) {
            config.setChannels(this.parseMassOperations(object.getJSONObject("mass_operations")));
        }

        return config;
    }

    /**
     * Thrown when a mandatory field is missing or has an unusable value.
     */
    public static class RequiredFieldException extends Exception {
        /**
         * The field name becomes the exception message, so getMessage returns just the key, for
         * example "color" for a text without a color. The message does not include the path to the
         * failing node.
         */
        public RequiredFieldException(String fieldName) {
            super(fieldName);
        }
    }

    /**
     * Receives the field name, the kind of problem and how the parser handled it.
     */
    public interface ErrorListener {
        /**
         * The parser passes only two combinations. bad_type with default_substituted marks an
         * optional field of the wrong type. bad_value with configuration_not_accepted marks both
         * rejected optional values and, just before RequiredFieldException, failed required ones.
         * field is the bare JSON key, so reports from different sections can share a name.
         */
        void reportError(String field, String problem, String resolution);
    }
}
