/*
 * Turns a parsed MailboxInfo into presentation plates. createPlates walks each MailboxDetails,
 * builds either a CustomPlate or a PredefinedLegacyPlate, attaches statistics, and gives the plate
 * show rules made by two visitors: ShowRuleBuilder for the plate's own elements and
 * PlateRuleBuilder for mailbox-wide elements. Both visitors delegate to RuleFactory, which fetches
 * storages from the injected ConfigurationStorageProvider by a plate id or a shared common id,
 * plus an event name. Nothing here catches the validation exceptions, so one bad color, event or
 * period stops the whole call.
 */
package ru.pelraro.config.mapper;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.config.ConfigurationStorageProvider;
import ru.pelraro.config.HelperStorage;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxBase;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxCounters;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsFull;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsLabel;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsOwner;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsPermissions;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsQuota;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsRecord;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsRecord.FilterRuleDetails.FilterRuleOptions;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsStats;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsSync;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsSync.ConfigItemGroupEntry;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsVisitor;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxEntry;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxFolder;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxSpecial;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxSpecial.MailboxSpecialInfo;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxVisitorResult;
import ru.pelraro.mailapp.AuthInfo.MailboxInfo.MailboxVisitorResult.MailboxVisitor;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.BasePlate;
import ru.pelraro.mailbox.content.Condition;
import ru.pelraro.mailbox.content.CustomPlate;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.CustomPlateInfo.Button;
import ru.pelraro.mailbox.content.CustomPlateInfo.ButtonPayload;
import ru.pelraro.mailbox.content.CustomPlateInfo.ButtonPayload.IntentInfo;
import ru.pelraro.mailbox.content.CustomPlateInfo.TextInfo;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.PredefinedLegacyPlate;
import ru.pelraro.mailbox.content.ShowDaysSequences;
import ru.pelraro.mailbox.content.cache.SortedUniqueList;
import ru.pelraro.mailbox.content.plates.CalendarRule;
import ru.pelraro.mailbox.content.plates.ConditionRule;
import ru.pelraro.mailbox.content.plates.CounterRule;
import ru.pelraro.mailbox.content.plates.HelperRule;
import ru.pelraro.mailbox.content.plates.Period;
import ru.pelraro.mailbox.content.plates.PeriodStorage;
import ru.pelraro.mailbox.content.plates.ShowDaysSequenceRule;
import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.mailbox.content.update.CustomPlateButtonAction;
import ru.pelraro.presentation.EventsAcceptor.Event;
import ru.pelraro.presentation.Plate;
import ru.pelraro.utils.CollectionUtils2;
import ru.pelraro.utils.text.StringUtil;

public class PlateMapper {
    /**
     * Source of the period and helper storages handed to every rule built through RuleFactory.
     */
    private final ConfigurationStorageProvider config;

    public PlateMapper(ConfigurationStorageProvider config) {
        this.config = config;
    }

    public Collection<Plate> createPlates(MailboxInfo mailboxInfo) {
        ArrayList<Plate> result = new ArrayList<>();
        // Common rules come from mailbox-wide elements. They are built once per call and then
        // merged into each plate's rule list below.
        final List<ShowRule> commonShowRules = createCommonRules(mailboxInfo.getElements(), config);
        for (MailboxDetails mailboxDetails : mailboxInfo.getDetails()) {
            PlateType typeId;
            // The explicit type wins; a details entry with an empty type is classified by its id
            // instead.
            if (!TextUtils.isEmpty(mailboxDetails.getType())) {
                typeId = PlateType.create(mailboxDetails.getType());
            } else {
                typeId = PlateType.create(mailboxDetails.getId());
            }
            // Only PlateType.CUSTOM gets a CustomPlate. Every other type, UNKNOWN included, goes
            // through the predefined mapping, and an unknown plate is dropped below.
            BasePlate plate = typeId == PlateType.CUSTOM ? createCustomPlate(mailboxDetails) : createPredefinedPlate(mailboxDetails);
            plate.setId(mailboxDetails.getId());
            plate.setTypeId(typeId);
            List<AdsStatistic> statistics = createStatistics(mailboxDetails.getLabels());
            plate.setStatistics(statistics);
            List<ShowRule> rules = CollectionUtils2.merge(createPlateRules(mailboxDetails, config), commonShowRules);
            plate.addShowRules(rules);
            // A plate is kept only if its type is known and it has at least one rule after
            // merging; otherwise the work done for it is discarded.
            if (typeId != PlateType.UNKNOWN && !rules.isEmpty()) {
                result.add(plate);
            }
        }
        return result;
    }

    /**
     * Each mailbox-wide element is visited by one PlateRuleBuilder whose RuleFactory key is the
     * fixed id "_common_rules_id". Storage for these rules is therefore keyed by that id, not by
     * any plate id.
     */
    private List<ShowRule> createCommonRules(List<MailboxVisitorResult> result, ConfigurationStorageProvider provider) {
        ArrayList rules = new ArrayList<>();
        PlateRuleBuilder visitor = new PlateRuleBuilder("_common_rules_id", provider);
        for (MailboxVisitorResult visitorResult : result) {
            rules.add(visitorResult.accept(visitor));
        }
        return rules;
    }

    /**
     * Copies description, title, url, color, version and tags of the details into the legacy
     * plate's setters, one field per setter, with no validation.
     */
    @NonNull
    private BasePlate createPredefinedPlate(MailboxDetails mailboxDetails) {
        PredefinedLegacyPlate plate = new PredefinedLegacyPlate();
        plate.setSummary(mailboxDetails.getDescription());
        plate.setBtnText(mailboxDetails.getTitle());
        plate.setImgUrl(mailboxDetails.getUrl());
        plate.setSocialShareType(mailboxDetails.getColor());
        plate.setTrackingUrl(mailboxDetails.getVersion());
        plate.setDomains(mailboxDetails.getTags());
        return plate;
    }

    /**
     * The id set here is set again by createPlates; the enabled flag feeds setAppendGet, and
     * building the info may throw on a bad color.
     */
    private BasePlate createCustomPlate(MailboxDetails mailboxDetails) {
        CustomPlate plate = new CustomPlate();
        plate.setId(mailboxDetails.getId());
        plate.setCustomPlateInfo(createCustomPlateInfo(mailboxDetails));
        plate.setAppendGet(mailboxDetails.isEnabled());
        return plate;
    }

    /**
     * Each element of the plate is turned into one list entry by a ShowRuleBuilder keyed by this
     * plate's id, so the storages of these rules are keyed per plate.
     */
    private List<ShowRule> createPlateRules(MailboxDetails mailboxDetails, ConfigurationStorageProvider provider) {
        ArrayList rules = new ArrayList<>();
        ShowRuleBuilder builder = new ShowRuleBuilder(mailboxDetails.getId(), provider);
        for (MailboxDetailsVisitor visitor : mailboxDetails.getElements()) {
            rules.add(visitor.accept(builder));
        }
        return rules;
    }

    /**
     * One AdsStatistic per label, in label order: the label name becomes the URL, and the label id
     * is converted by AdsStatistic.ActionType.from.
     */
    private List<AdsStatistic> createStatistics(List<MailboxDetailsLabel> labels) {
        ArrayList<AdsStatistic> statistic = new ArrayList<>();
        for (MailboxDetailsLabel label : labels) {
            AdsStatistic oneStatistic = new AdsStatistic();
            oneStatistic.setUrl(label.getName());
            oneStatistic.setActionType(AdsStatistic.ActionType.from(label.getId()));
            statistic.add(oneStatistic);
        }
        return statistic;
    }

    /**
     * Gathers the custom plate's look: type from the id, image from the icon and close-button
     * visibility from isVisible, then buttons from records and texts from stats, both of which
     * validate colors and may throw.
     */
    private CustomPlateInfo createCustomPlateInfo(MailboxDetails mailboxDetails) {
        CustomPlateInfo info = new CustomPlateInfo();

        info.setType(mailboxDetails.getId());

        info.setImageUrl(mailboxDetails.getIcon());
        info.setVisibleCloseButton(mailboxDetails.isVisible());
        info.setButtons(createButtons(mailboxDetails.getRecords()));
        info.setTexts(createTexts(mailboxDetails.getStats()));
        return info;
    }

    /**
     * Each stats entry becomes one TextInfo in order; the count is used as the alignment and the
     * id as a color, which must pass checkTextColor.
     */
    private List<TextInfo> createTexts(List<MailboxDetailsStats> statsSet) {
        List<TextInfo> textInfoList = new ArrayList<>();
        for (MailboxDetailsStats details : statsSet) {
            TextInfo info = new TextInfo();
            info.setAlignment(details.getCount());
            info.setSize(details.getSize());
            info.setTextColor(checkTextColor(details.getId()));
            info.setText(details.getName());
            textInfoList.add(info);
        }
        return textInfoList;
    }

    private List<Button> createButtons(List<MailboxDetailsRecord> records) {
        ArrayList<Button> buttons = new ArrayList<>();
        for (MailboxDetailsRecord record : records) {
            Button button = new Button();
            String type = record.getName();

            // Fill and text colors must be non-empty, parsable colors or the whole mapping throws;
            // the stroke color is optional and stays null when the target is empty.
            button.setFillColor(checkTextColor(record.getType()));
            button.setTextColor(checkTextColor(record.getAction()));
            button.setStrokeColor(TextUtils.isEmpty(record.getTarget()) ? null : checkTextColor(record.getTarget()));
            button.setTitle(record.getId());
            // Without a filter rule the payload stays empty and the button is still added.
            ButtonPayload payload = new ButtonPayload();

            // Buttons of an unknown type that carry a payload are skipped.
            if (record.getFilterRule() != null) {
                // The record name picks the payload kind: "android-intent" maps the rule options,
                // "url" uses the rule name, and "action" parses the rule id.
                if ("android-intent".equals(type)) {
                    payload.setIntentInfo(createIntentInfo(record.getFilterRule().getOptions()));
                } else if ("url".equals(type)) {
                    payload.setUrl(record.getFilterRule().getName());
                } else if ("action".equals(type)) {
                    // An unrecognized action id leaves the payload action null, and the button is
                    // still added.
                    payload.setAction(parseButtonAction(record.getFilterRule().getId()));
                } else {
                    continue;
                }
            }
            button.setPayload(payload);
            buttons.add(button);
        }
        return buttons;
    }

    /**
     * Maps the two known action names to enum values; a null or any other name returns null.
     */
    private CustomPlateButtonAction parseButtonAction(String actionName) {
        CustomPlateButtonAction action = null;
        if (actionName != null) {
            switch (actionName) {
                case "postpone":
                    action = CustomPlateButtonAction.POSTPONE;
                    break;
                case "mark_all_as_read":
                    action = CustomPlateButtonAction.MARK_ALL_AS_READ;
                    break;
            }
        }
        return action;
    }

    /**
     * Null options give a null IntentInfo. Otherwise each option field is copied into one intent
     * field, and the list of condition maps is flattened into the extras.
     */
    private IntentInfo createIntentInfo(FilterRuleOptions ruleOptions) {
        IntentInfo intentInfo = null;
        if (ruleOptions != null) {
            intentInfo = new IntentInfo();
            intentInfo.setAction(ruleOptions.getAction());
            intentInfo.setUri(ruleOptions.getField());
            intentInfo.setCategory(ruleOptions.getOperator());
            intentInfo.setType(ruleOptions.getValue());
            intentInfo.setComponentClassName(ruleOptions.getFolder());
            intentInfo.setComponentPackage(ruleOptions.getTarget());

            List<Map<String, String>> extras = ruleOptions.getConditions();
            Map<String, String> extrasMap = mergeExtras(extras);
            intentInfo.setExtras(extrasMap);
        }
        return intentInfo;
    }

    /**
     * Flattens the maps in list order, so a later map overrides an earlier one on the same key:
     * [{a=1},{a=2,b=3}] gives {a=2,b=3}.
     */
    private Map<String, String> mergeExtras(List<Map<String, String>> extras) {
        Map<String, String> result = new HashMap<>();
        for (Map<String, String> extra : extras) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * An empty value is rejected with IllegalStateException, and Color.parseColor rejects anything
     * it cannot read: "red" or "#FF0000" pass, "#12" does not. The input string is returned
     * unchanged, not normalized.
     */
    private String checkTextColor(String textColor) {
        if (TextUtils.isEmpty(textColor)) {
            throw new IllegalStateException("text color is empty");
        }
        try {
            Color.parseColor(textColor);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception.getMessage());
        }
        return textColor;
    }

    /**
     * Visitor for a plate's own elements: each element kind maps to one rule type, and every rule
     * shares one RuleFactory keyed by the plate id.
     */
    private static class ShowRuleBuilder implements MailboxDetailsVisitor.ConfigElementVisitor {
        private final RuleFactory factory;

        @Override
        public Object visit(MailboxDetailsPermissions block) {
            return toCounterRule(block);
        }

        @Override
        public Object visit(MailboxDetailsOwner block) {
            return toCalendarRule(block);
        }

        @Override
        public Object visit(MailboxDetailsSync block) {
            return toConditionRule(block);
        }

        @Override
        public Object visit(MailboxDetailsQuota block) {
            return toShowDaysRule(block);
        }

        @Override
        public Object visit(MailboxDetailsFull block) {
            return toHelperRule(block);
        }

        private ShowRuleBuilder(String id, ConfigurationStorageProvider provider) {
            factory = new RuleFactory(id, provider);
        }

        /**
         * Level is the lower bound and mask the upper; the id names the event and the name is the
         * period string. Unboxing a null number throws NullPointerException.
         */
        public ShowRule toCounterRule(MailboxDetailsPermissions block) {
            return factory.createCounterRule(block.getLevel().intValue(), block.getMask().intValue(), block.getId(), block.getName());
        }

        public ShowRule toCalendarRule(MailboxDetailsOwner block) {
            return factory.createCalendarRule(block.getId(), block.getName());
        }

        /**
         * Limit is passed as max and used as min to the show-days sequence.
         */
        public ShowRule toShowDaysRule(MailboxDetailsQuota block) {
            return factory.createShowDaysRule(block.getValues(), block.getLimit().intValue(), block.getUsed().intValue());
        }

        public ShowRule toConditionRule(MailboxDetailsSync block) {
            return factory.createEventConditionRule(block.getEntries());
        }

        /**
         * Limit, used and total become the display count, the delay in seconds and the version of
         * the helper rule.
         */
        public ShowRule toHelperRule(MailboxDetailsFull block) {
            return factory.createHelperRule(block.getLimit().intValue(), block.getUsed().intValue(), block.getTotal().intValue());
        }

    }

    /**
     * Visitor for mailbox-wide elements. It builds the same rule types as ShowRuleBuilder from
     * different source fields, with a factory keyed by the common id.
     */
    private static class PlateRuleBuilder implements MailboxVisitor {
        private final RuleFactory factory;

        @Override
        public Object visit(MailboxCounters block) {
            return toCounterRule(block);
        }

        @Override
        public Object visit(MailboxBase block) {
            return toCalendarRule(block);
        }

        @Override
        public Object visit(MailboxFolder block) {
            return toHelperRule(block);
        }

        @Override
        public Object visit(MailboxEntry block) {
            return toShowDaysRule(block);
        }

        @Override
        public Object visit(MailboxSpecial block) {
            return toConditionRule(block);
        }

        private PlateRuleBuilder(String id, ConfigurationStorageProvider provider) {
            factory = new RuleFactory(id, provider);
        }

        /**
         * Key and value become the calendar rule's start and end.
         */
        public ShowRule toCalendarRule(MailboxBase block) {
            return factory.createCalendarRule(block.getKey(), block.getValue());
        }

        public ShowRule toConditionRule(MailboxSpecial block) {
            return factory.createConditionRule(block.getItems());
        }

        /**
         * Min and max values bound the counter; the key names the event and the value is the
         * period string.
         */
        public ShowRule toCounterRule(MailboxCounters block) {
            return factory.createCounterRule(block.getMinValue().intValue(), block.getMaxValue().intValue(), block.getKey(), block.getValue());
        }

        /**
         * Position, parent id and id become the display count, the delay in seconds and the
         * version.
         */
        public ShowRule toHelperRule(MailboxFolder block) {
            return factory.createHelperRule(block.getPosition().intValue(), block.getParentId().intValue(), block.getId().intValue());
        }

        /**
         * The secondary value is passed as max and the primary value as min.
         */
        public ShowRule toShowDaysRule(MailboxEntry folder) {
            return factory.createShowDaysRule(folder.getValues(), folder.getSecondaryValue().intValue(), folder.getPrimaryValue().intValue());
        }
    }

    /**
     * Builds rule objects for one storage key, either a plate id or the common id, and parses the
     * event, period and clause strings the rules need.
     */
    private static class RuleFactory {
        private final String key;
        private final ConfigurationStorageProvider config;

        RuleFactory(String key, ConfigurationStorageProvider config) {
            this.key = key;
            this.config = config;
        }

        ShowRule createCounterRule(int from, int to, String event, String period) {
            // Both storages are requested for the same key and event pair. The in-memory one also
            // goes to the rule itself, besides serving session periods.
            PeriodStorage persistentStorage = config.getPersistentStorage(key, event);
            PeriodStorage inMemoryStorage = config.getInMemoryStorage(key, event);
            return new CounterRule(from, to, parseEvent(event), parsePeriod(period, persistentStorage, inMemoryStorage), inMemoryStorage);
        }

        ShowRule createCalendarRule(String from, String to) {
            return new CalendarRule(from, to);
        }

        ShowRule createShowDaysRule(Collection<Integer> unSortedDays, int max, int min) {
            // The raw days are wrapped in a SortedUniqueList before the predefined sequence is
            // built with the given max and min.
            SortedUniqueList<Integer> showDays = new SortedUniqueList<>(unSortedDays);
            return new ShowDaysSequenceRule(ShowDaysSequences.newPredefinedDaysSequence(showDays, max, min));
        }

        ShowRule createEventConditionRule(List<ConfigItemGroupEntry> conditions) {
            return new ConditionRule(toEventConditions(conditions));
        }

        ShowRule createConditionRule(List<MailboxSpecialInfo> conditions) {
            return new ConditionRule(toConditions(conditions));
        }

        // The delay is configured in seconds.
        ShowRule createHelperRule(int displayCount, long delay, int version) {
            HelperStorage helpersStorage = config.getHelpersStorage();
            // Converts seconds to milliseconds for HelperRule: a delay of 30 gives 30000.
            return new HelperRule(helpersStorage, displayCount, 1000L * delay, version);
        }

        /**
         * One Condition per entry, in order; id, title and value become key, clause and value.
         */
        private List<Condition> toConditions(List<MailboxSpecialInfo> infos) {
            List<Condition> conditions = new ArrayList<>();
            for (MailboxSpecialInfo entry : infos) {
                conditions.add(createCondition(entry.getId(), entry.getTitle(), entry.getValue()));
            }
            return conditions;
        }

        /**
         * One Condition per entry, in order; key, type and value become key, clause and value.
         */
        private List<Condition> toEventConditions(List<ConfigItemGroupEntry> conditions) {
            List<Condition> rules = new ArrayList<>();
            for (ConfigItemGroupEntry condition : conditions) {
                rules.add(createCondition(condition.getKey(), condition.getType(), condition.getValue()));
            }
            return rules;
        }

        @NonNull
        private Condition createCondition(String key, String clause, String value) {
            return new Condition(key, parseClause(clause), value);
        }

        /**
         * Maps comparison symbols and "match" to clauses. Any other symbol yields null, and a null
         * clause throws NullPointerException, because switching on a null string does.
         */
        private Condition.Clause parseClause(String clause) {
            Condition.Clause parsed = null;
            switch (clause) {
                case "==":
                    parsed = Condition.Clause.EQUAL;
                    break;
                case "!=":
                    parsed = Condition.Clause.NOT_EQUAL;
                    break;
                case "<":
                    parsed = Condition.Clause.LESS;
                    break;
                case "<=":
                    parsed = Condition.Clause.LESS_OR_EQUAL;
                    break;
                case ">":
                    parsed = Condition.Clause.GREATER;
                    break;
                case ">=":
                    parsed = Condition.Clause.GREATER_OR_EQUAL;
                    break;
                case "match":
                    parsed = Condition.Clause.MATCH;
                    break;
            }
            return parsed;
        }

        /**
         * "session" uses the in-memory storage and "ever" and "version" use persistent storage.
         * Any other string must be a date period or createDatePeriod throws, and a null period
         * throws NullPointerException in the switch.
         */
        private Period parsePeriod(String period, PeriodStorage persistentStorage, PeriodStorage inMemoryStorage) {
            Period savedPeriod;
            switch (period) {
                case "session":
                    savedPeriod = new Period.SessionPeriod(inMemoryStorage);
                    break;
                case "ever":
                    savedPeriod = new Period.EverPeriod(persistentStorage);
                    break;
                case "version":
                    savedPeriod = new Period.VersionPeriod(persistentStorage);
                    break;
                default:
                    savedPeriod = createDatePeriod(persistentStorage, period);
                    break;
            }
            return savedPeriod;
        }

        // Accepts periods such as "2m", "10d" or "1m15d".
        private Period createDatePeriod(PeriodStorage persistentStorage, String period) {
            // find takes the first match anywhere in the string, and a repeated group keeps its
            // last capture. For "1m15d", group 1 holds "1m" and group 2 holds "15d", giving month
            // 1 and day 15; for "10d", group 1 stays null and month stays 0.
            Pattern pattern = Pattern.compile("(?:(\\d+m)|(\\d+d)){1,2}");
            Matcher matcher = pattern.matcher(period);
            // A string with no digits-and-unit part, such as "week", fails find and throws
            // IllegalStateException.
            if (!matcher.find() || matcher.groupCount() != 2) {
                throw new IllegalStateException("wrong date regex " + period);
            }
            int month = 0;
            int day = 0;
            // An absent group is null, which TextUtils.isEmpty treats as empty, so the missing
            // unit stays 0.
            if (!TextUtils.isEmpty(matcher.group(1))) {
                month = Integer.parseInt(StringUtil.extractDigits(matcher.group(1)));
            }
            if (!TextUtils.isEmpty(matcher.group(2))) {
                day = Integer.parseInt(StringUtil.extractDigits(matcher.group(2)));
            }
            return new Period.DatePeriod(persistentStorage, month, day);
        }

        /**
         * Maps the configured event name to an Event; an unknown name throws and ends the whole
         * createPlates call.
         */
        private Event parseEvent(String event) {
            Event result;
            switch (event) {
                case "launch":
                    result = Event.LAUNCH;
                    break;
                case "action":
                    result = Event.ACTION;
                    break;
                case "impression":
                    result = Event.IMPRESSION;
                    break;
                case "usageDay":
                    result = Event.USAGE_DAY;
                    break;
                case "calendarDay":
                    result = Event.CALENDAR_DAY;
                    break;
                case "postponed":
                    result = Event.POSTPONED;
                    break;
                case "abandoned":
                    result = Event.ABANDONED;
                    break;
                default:
                    throw new IllegalArgumentException("wrong action");
            }
            return result;
        }


    }
}
