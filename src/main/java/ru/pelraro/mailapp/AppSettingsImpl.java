/*
 * Holds the parsed configuration as a tree of mutable holders: the root keeps one object per
 * top-level section, and each nested static class backs one interface of the configuration view.
 * Each setter writes one field and each value-carrying getter returns a field as is, with no
 * validation, so whatever a setter receives, null included, is what its getter returns. Most list
 * setters keep the caller's list object, while setStickers, setElements and setStrings copy it
 * into a new ArrayList of a wider element type. Rule classes expose accept so code walking the
 * rules reaches a visitor overload per rule class. Nothing is synchronized, so filling has to
 * finish before other threads read.
 */
package ru.pelraro.mailapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application configuration that {@link DTOConfigurationJsonParser} fills from the
 * configuration JSON, read through {@link AuthInfo}. A new instance holds the defaults: every
 * section is there, flags are off, numbers are 0 and lists are empty, so a section or value that
 * the JSON lacks (or that the parser rejects) keeps its default.
 * <p>
 * Each setter is named after the parser's call and stores the value one getter of the
 * {@link AuthInfo} view returns; getters of the view that no JSON key fills return null.
 */
public class AppSettingsImpl implements AuthInfo {

    /**
     * The "jsonname" value that getBehaviorName returns; null until setName runs.
     */
    private String name;
    /**
     * Returned as is by getTrustedUrls; with this empty default an absent "trusted_urls" reads as
     * an empty map, not null.
     */
    private Map<String, String> properties = new HashMap<>();
    /**
     * Each instance builds its own default section objects, so two configurations share a nested
     * holder only if a setter hands the same object to both.
     */
    private SessionInfo authFlow = new SyncSettingsImpl();
    private MailboxInfo promo = new MailboxSettingsImpl();
    private ResourcesInfo resources = new ResourcesImpl();
    /**
     * Typed AccountInfo because getStickers exposes the packs through that type; empty until
     * setStickers runs.
     */
    private List<AccountInfo> stickers = new ArrayList<>();
    private SettingsInfo config = new NotificationSettingsImpl();
    /**
     * The "imap_redirect" value that getProvidersInfo returns; null until setTag runs.
     */
    private String tag;

    /** "jsonname". */
    public void setName(String name) {
        this.name = name;
    }

    /** "trusted_urls". */
    public void setProperties(Map<String, String> properties) {
        // Keeps the caller's map object, not a copy, so later edits to it show through
        // getTrustedUrls; null replaces the empty default with null.
        this.properties = properties;
    }

    /** "auth_flow". */
    public void setAuthFlow(SessionInfo authFlow) {
        // The given object replaces the default SyncSettingsImpl; passing null makes
        // getSignInSettings return null.
        this.authFlow = authFlow;
    }

    /** "promo": the plates and their common rules. */
    public void setPromo(MailboxInfo promo) {
        // Replaces the default MailboxSettingsImpl with the given object, null included; getPlates
        // returns it.
        this.promo = promo;
    }

    /**
     * Replaces the default ResourcesImpl with the given object, null included; getResources
     * returns it.
     */
    public void setResources(ResourcesInfo resources) {
        this.resources = resources;
    }

    /**
     * Copies into a new ArrayList typed AccountInfo, which compiles because a StickerPack is an
     * AccountInfo. Later edits to the caller's list do not reach this object, and a null argument
     * throws NullPointerException from the ArrayList constructor.
     */
    public void setStickers(List<? extends StickerPack> stickers) {
        this.stickers = new ArrayList<AccountInfo>(stickers);
    }

    /** "config": the flags and values of the app. */
    public void setConfig(SettingsInfo config) {
        // Replaces the default NotificationSettingsImpl, whose flags are FALSE and numbers 0; null
        // makes getSettings return null.
        this.config = config;
    }

    /** "imap_redirect". */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the "jsonname" value kept in name.
     */
    @Override
    public String getBehaviorName() {
        return name;
    }

    /**
     * The map returned is the stored object itself, so a caller that edits it changes this
     * configuration.
     */
    @Override
    public Map<String, String> getTrustedUrls() {
        return properties;
    }

    /**
     * Returns the "auth_flow" holder; after construction this is a SyncSettingsImpl whose two
     * flags read FALSE.
     */
    @Override
    public SessionInfo getSignInSettings() {
        return authFlow;
    }

    /**
     * Returns the "promo" holder; with the defaults it has no common rules and no plates.
     */
    @Override
    public MailboxInfo getPlates() {
        return promo;
    }

    @Override
    public ResourcesInfo getResources() {
        return resources;
    }

    @Override
    public List<AccountInfo> getStickers() {
        // Returns the internal list, not a copy; adding to it changes the stored packs.
        return stickers;
    }

    @Override
    public SettingsInfo getSettings() {
        return config;
    }

    @Override
    public String getProvidersInfo() {
        // Returns the "imap_redirect" value kept in tag.
        return tag;
    }

    /**
     * From here through getName the view getters have no field behind them and always return null,
     * so region, headers, account data, mailbox, entries, flags and name read as null whatever the
     * JSON held.
     */
    @Override
    public String getRegion() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public MailboxInfo getAccountData() {
        return null;
    }

    @Override
    public AccountList getMailbox() {
        return null;
    }

    @Override
    public List<AccountInfo> getEntries() {
        return null;
    }

    @Override
    public SettingsInfo getFlags() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    /** "auth_flow": smart lock and account manager sign-in suggestions. */
    public static class SyncSettingsImpl implements SessionInfo {

        /**
         * The default holder's isEnabled returns FALSE, so a missing "smartlock" object reads as
         * disabled rather than null.
         */
        private SessionFlags smartLock = new SyncFlagsImpl();
        /**
         * Likewise for "account_manager": the default reports FALSE and two empty lists.
         */
        private SessionDetails accountManager = new SyncOptionsImpl();

        public void setSmartLock(SessionFlags smartLock) {
            this.smartLock = smartLock;
        }

        public void setAccountManager(SessionDetails accountManager) {
            this.accountManager = accountManager;
        }

        @Override
        public SessionFlags getSmartLock() {
            return smartLock;
        }

        @Override
        public SessionDetails getAccountManager() {
            return accountManager;
        }

        /**
         * No JSON key fills this or getSessionDetails; both always return null, while the smart
         * lock and account manager data come from the two getters above.
         */
        @Override
        public SessionFlags getSessionFlags() {
            return null;
        }

        @Override
        public SessionDetails getSessionDetails() {
            return null;
        }

        /** "smartlock". */
        public static class SyncFlagsImpl implements SessionFlags {

            /**
             * A Boolean wrapper, so setActive(null) makes isEnabled return null, and unboxing that
             * in a condition throws NullPointerException.
             */
            private Boolean active = Boolean.FALSE;

            /** "enable". */
            public void setActive(Boolean active) {
                this.active = active;
            }

            @Override
            public Boolean isEnabled() {
                return active;
            }
        }

        /** "account_manager". */
        public static class SyncOptionsImpl implements SessionDetails {

            /**
             * Returned by isEnabled; FALSE by default, null if the setter is given null.
             */
            private Boolean enabled = Boolean.FALSE;
            /**
             * Holds the "domains" list that getDomains returns; empty by default.
             */
            private List<String> allowed = new ArrayList<>();
            /**
             * Holds the "account_types" list that getAccountTypes returns; empty by default.
             */
            private List<String> blocked = new ArrayList<>();

            /** "enable". */
            public void setEnabled(Boolean enabled) {
                this.enabled = enabled;
            }

            /** "domains". */
            public void setAllowed(List<String> allowed) {
                // Keeps the caller's list object, not a copy; null replaces the empty default.
                this.allowed = allowed;
            }

            /** "account_types". */
            public void setBlocked(List<String> blocked) {
                this.blocked = blocked;
            }

            @Override
            public Boolean isEnabled() {
                return enabled;
            }

            @Override
            public List<String> getDomains() {
                return allowed;
            }

            @Override
            public List<String> getAccountTypes() {
                return blocked;
            }

            /**
             * getValues and getExtraValues have no backing field and always return null.
             */
            @Override
            public List<String> getValues() {
                return null;
            }

            @Override
            public List<String> getExtraValues() {
                return null;
            }
        }
    }

    /** "promo": the plates and the show rules common to all of them. */
    public static class MailboxSettingsImpl implements MailboxInfo {

        /**
         * Holds the "common_rules" list that getElements returns. Its elements are the common rule
         * classes further down, each dispatching through accept to a MailboxVisitor.
         */
        private List<MailboxVisitorResult> elements = new ArrayList<>();
        /**
         * Holds the "plates" list that getDetails returns; empty until setConfigs runs.
         */
        private List<MailboxDetails> configs = new ArrayList<>();

        /** "common_rules". */
        public void setElements(List<? extends MailboxVisitorResult> elements) {
            // Copies into a new ArrayList so a list of a narrower element type can be stored.
            // Later edits to the caller's list do not show here, and null throws
            // NullPointerException.
            this.elements = new ArrayList<MailboxVisitorResult>(elements);
        }

        /** "plates". */
        public void setConfigs(List<MailboxDetails> configs) {
            // Unlike setElements, this keeps the caller's list object itself; null replaces the
            // empty default.
            this.configs = configs;
        }

        @Override
        public List<MailboxVisitorResult> getElements() {
            return elements;
        }

        @Override
        public List<MailboxDetails> getDetails() {
            return configs;
        }

        /** A plate. */
        public static class MailboxConfigImpl implements MailboxDetails {

            /**
             * Plain strings with no default; getId and getType return null until set.
             */
            private String id;
            private String type;
            /**
             * The plate's own rules, returned by getElements; each rule class below dispatches
             * through accept to a ConfigElementVisitor.
             */
            private List<MailboxDetailsVisitor> rules = new ArrayList<>();
            /**
             * Returned by isEnabled; FALSE by default.
             */
            private Boolean appendGet = Boolean.FALSE;
            /**
             * Returned by getTags; empty by default.
             */
            private List<String> domains = new ArrayList<>();
            /**
             * Returned by getIcon; null until setImage runs.
             */
            private String image;
            /**
             * Returned by isVisible; FALSE by default, so a plate without "visible-close-button"
             * reports FALSE.
             */
            private Boolean closeButtonVisible = Boolean.FALSE;
            /**
             * The custom plate's texts (ConfigTextImpl objects when built by this file), returned
             * by getStats.
             */
            private List<MailboxDetailsStats> texts = new ArrayList<>();
            /**
             * The plate's buttons, returned by getRecords; empty by default.
             */
            private List<MailboxDetailsRecord> buttons = new ArrayList<>();
            /**
             * Returned by getDescription.
             */
            private String text;
            /**
             * The "btnText" value, returned by getTitle.
             */
            private String buttonText;
            /**
             * The "imgUrl" value, returned by getUrl.
             */
            private String imageUrl;
            /**
             * The "network" value, returned by getColor.
             */
            private String network;
            /**
             * Returned by getVersion; null until setTrackUrl runs.
             */
            private String trackUrl;
            /**
             * The plate's statistics urls, returned by getLabels; empty by default.
             */
            private List<MailboxDetailsLabel> statistics = new ArrayList<>();

            public void setId(String id) {
                this.id = id;
            }

            public void setType(String type) {
                this.type = type;
            }

            /**
             * This and the plate's other list setters keep the caller's list object, not a copy;
             * null replaces the empty default with null.
             */
            public void setRules(List<MailboxDetailsVisitor> rules) {
                this.rules = rules;
            }

            /**
             * Boolean wrapper: null here makes isEnabled return null instead of FALSE.
             */
            public void setAppendGet(Boolean appendGet) {
                this.appendGet = appendGet;
            }

            public void setDomains(List<String> domains) {
                this.domains = domains;
            }

            public void setImage(String image) {
                this.image = image;
            }

            /** "visible-close-button". */
            public void setCloseButtonVisible(Boolean closeButtonVisible) {
                this.closeButtonVisible = closeButtonVisible;
            }

            public void setTexts(List<MailboxDetailsStats> texts) {
                this.texts = texts;
            }

            public void setButtons(List<MailboxDetailsRecord> buttons) {
                this.buttons = buttons;
            }

            public void setText(String text) {
                this.text = text;
            }

            /** "btnText". */
            public void setButtonText(String buttonText) {
                this.buttonText = buttonText;
            }

            /** "imgUrl". */
            public void setImageUrl(String imageUrl) {
                this.imageUrl = imageUrl;
            }

            /** "network": the social network a share plate shares to. */
            public void setNetwork(String network) {
                this.network = network;
            }

            public void setTrackUrl(String trackUrl) {
                this.trackUrl = trackUrl;
            }

            public void setStatistics(List<MailboxDetailsLabel> statistics) {
                this.statistics = statistics;
            }

            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public List<MailboxDetailsVisitor> getElements() {
                return rules;
            }

            @Override
            public Boolean isEnabled() {
                return appendGet;
            }

            @Override
            public List<String> getTags() {
                return domains;
            }

            @Override
            public String getIcon() {
                return image;
            }

            @Override
            public Boolean isVisible() {
                return closeButtonVisible;
            }

            @Override
            public List<MailboxDetailsStats> getStats() {
                return texts;
            }

            @Override
            public List<MailboxDetailsRecord> getRecords() {
                return buttons;
            }

            @Override
            public String getDescription() {
                return text;
            }

            @Override
            public String getTitle() {
                return buttonText;
            }

            @Override
            public String getUrl() {
                return imageUrl;
            }

            @Override
            public String getColor() {
                return network;
            }

            @Override
            public String getVersion() {
                return trackUrl;
            }

            @Override
            public List<MailboxDetailsLabel> getLabels() {
                return statistics;
            }

            /** A plate button. */
            public static class FilterRuleImpl implements MailboxDetailsRecord {

                /**
                 * No field of a button has a default, so each getter returns null until its setter
                 * runs.
                 */
                private String name;
                /**
                 * The "payload" object, returned by getFilterRule.
                 */
                private FilterRuleDetails details;
                /**
                 * Returned by getId.
                 */
                private String title;
                /**
                 * The "fill-color" value, returned by getType.
                 */
                private String condition;
                /**
                 * The "text-color" value, returned by getAction.
                 */
                private String action;
                /**
                 * The "stroke-color" value, returned by getTarget.
                 */
                private String notes;

                /** "type": android-intent, url or action. */
                public void setName(String name) {
                    this.name = name;
                }

                /** "payload". */
                public void setDetails(FilterRuleDetails details) {
                    this.details = details;
                }

                public void setTitle(String title) {
                    this.title = title;
                }

                /** "fill-color". */
                public void setCondition(String condition) {
                    this.condition = condition;
                }

                /** "text-color". */
                public void setAction(String action) {
                    this.action = action;
                }

                /** "stroke-color". */
                public void setNotes(String notes) {
                    this.notes = notes;
                }

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public FilterRuleDetails getFilterRule() {
                    return details;
                }

                @Override
                public String getId() {
                    return title;
                }

                @Override
                public String getType() {
                    return condition;
                }

                @Override
                public String getAction() {
                    return action;
                }

                @Override
                public String getTarget() {
                    return notes;
                }

                /** A button's payload: the action, the url or the intent it starts. */
                public static class FilterRuleDetailsImpl implements FilterRuleDetails {

                    /**
                     * Returned by getId; null until setAction runs.
                     */
                    private String action;
                    /**
                     * The "url" value, returned by getName.
                     */
                    private String description;
                    /**
                     * The "intent" object, returned by getOptions; null when the payload sets
                     * none.
                     */
                    private FilterRuleOptions options;

                    public void setAction(String action) {
                        this.action = action;
                    }

                    /** "url". */
                    public void setDescription(String description) {
                        this.description = description;
                    }

                    /** "intent". */
                    public void setOptions(FilterRuleOptions options) {
                        this.options = options;
                    }

                    @Override
                    public String getId() {
                        return action;
                    }

                    @Override
                    public String getName() {
                        return description;
                    }

                    @Override
                    public FilterRuleOptions getOptions() {
                        return options;
                    }

                    /** The intent a button starts. */
                    public static class FilterRuleOptionsImpl implements FilterRuleOptions {

                        /**
                         * The "action" value, returned by getAction.
                         */
                        private String id;
                        /**
                         * The "uri" value, returned by getField.
                         */
                        private String label;
                        /**
                         * The "category" value, returned by getOperator.
                         */
                        private String hint;
                        /**
                         * The "mime-type" value, returned by getValue.
                         */
                        private String icon;
                        /**
                         * The "class-name" value, returned by getFolder.
                         */
                        private String color;
                        /**
                         * The "package" value, returned by getTarget.
                         */
                        private String badge;
                        /**
                         * The intent extras as a list of string maps, returned by getConditions;
                         * empty by default, and setExtras keeps the caller's list.
                         */
                        private List<Map<String, String>> extras = new ArrayList<>();

                        /** "action". */
                        public void setId(String id) {
                            this.id = id;
                        }

                        /** "uri". */
                        public void setLabel(String label) {
                            this.label = label;
                        }

                        /** "category". */
                        public void setHint(String hint) {
                            this.hint = hint;
                        }

                        /** "mime-type". */
                        public void setIcon(String icon) {
                            this.icon = icon;
                        }

                        /** "class-name". */
                        public void setColor(String color) {
                            this.color = color;
                        }

                        /** "package". */
                        public void setBadge(String badge) {
                            this.badge = badge;
                        }

                        public void setExtras(List<Map<String, String>> extras) {
                            this.extras = extras;
                        }

                        @Override
                        public String getAction() {
                            return id;
                        }

                        @Override
                        public String getField() {
                            return label;
                        }

                        @Override
                        public String getOperator() {
                            return hint;
                        }

                        @Override
                        public String getValue() {
                            return icon;
                        }

                        @Override
                        public String getFolder() {
                            return color;
                        }

                        @Override
                        public String getTarget() {
                            return badge;
                        }

                        @Override
                        public List<Map<String, String>> getConditions() {
                            return extras;
                        }
                    }
                }
            }

            /** A "counter" rule: shown at most max times per period after min events. */
            public static class ConfigRangeImpl implements MailboxDetailsPermissions {

                /**
                 * The "event" value, returned by getId.
                 */
                private String from;
                /**
                 * The "period" value, returned by getName.
                 */
                private String to;
                /**
                 * The "min" value, returned by getLevel; 0 by default.
                 */
                private Integer offset = 0;
                /**
                 * The "max" value, returned by getMask; 0 by default, null if the setter is given
                 * null.
                 */
                private Integer limit = 0;

                /** "event". */
                public void setFrom(String from) {
                    this.from = from;
                }

                /** "period". */
                public void setTo(String to) {
                    this.to = to;
                }

                /** "min". */
                public void setOffset(Integer offset) {
                    this.offset = offset;
                }

                /** "max". */
                public void setLimit(Integer limit) {
                    this.limit = limit;
                }

                @Override
                public String getId() {
                    return from;
                }

                @Override
                public String getName() {
                    return to;
                }

                @Override
                public Integer getLevel() {
                    return offset;
                }

                @Override
                public Integer getMask() {
                    return limit;
                }

                /**
                 * Passes this to the visit overload the compiler picks for this class, so the
                 * result type T is whatever the given visitor produces.
                 */
                @Override
                public <T> T accept(ConfigElementVisitor<T> visitor) {
                    return visitor.visit(this);
                }
            }

            /** A "calendar_range" rule: shown between two dates. */
            public static class ConfigLabelImpl implements MailboxDetailsOwner {

                /**
                 * The "begin" value, returned by getId; null until set.
                 */
                private String key;
                /**
                 * The "end" value, returned by getName; null until set.
                 */
                private String text;

                /** "begin". */
                public void setKey(String key) {
                    this.key = key;
                }

                /** "end". */
                public void setText(String text) {
                    this.text = text;
                }

                @Override
                public String getId() {
                    return key;
                }

                @Override
                public String getName() {
                    return text;
                }

                /**
                 * Dispatches to the visitor's overload for this rule class, as the other plate
                 * rules do.
                 */
                @Override
                public <T> T accept(ConfigElementVisitor<T> visitor) {
                    return visitor.visit(this);
                }
            }

            /** A "day_sequence" rule: shown on the listed days, then every step days up to end. */
            public static class ConfigIntListImpl implements MailboxDetailsQuota {

                /**
                 * The "begin" day list, returned by getValues; empty by default.
                 */
                private List<Integer> values = new ArrayList<>();
                /**
                 * The "step" value, returned by getUsed; 0 by default.
                 */
                private Integer first = 0;
                /**
                 * The "end" value, returned by getLimit; 0 by default.
                 */
                private Integer last = 0;

                /** "begin". */
                public void setValues(List<Integer> values) {
                    this.values = values;
                }

                /** "step". */
                public void setFirst(Integer first) {
                    this.first = first;
                }

                /** "end". */
                public void setLast(Integer last) {
                    this.last = last;
                }

                @Override
                public List<Integer> getValues() {
                    return values;
                }

                @Override
                public Integer getUsed() {
                    return first;
                }

                @Override
                public Integer getLimit() {
                    return last;
                }

                @Override
                public <T> T accept(ConfigElementVisitor<T> visitor) {
                    return visitor.visit(this);
                }
            }

            /** A "condition" rule: shown while every condition holds. */
            public static class ConfigItemGroupImpl implements MailboxDetailsSync {

                /**
                 * The conditions, returned by getEntries; empty by default, and setConditions
                 * keeps the caller's list.
                 */
                private List<ConfigItemGroupEntry> conditions = new ArrayList<>();

                public void setConditions(List<ConfigItemGroupEntry> conditions) {
                    this.conditions = conditions;
                }

                @Override
                public List<ConfigItemGroupEntry> getEntries() {
                    return conditions;
                }

                @Override
                public <T> T accept(ConfigElementVisitor<T> visitor) {
                    return visitor.visit(this);
                }

                /** One condition: a variable, a clause and the value it is compared with. */
                public static class ConfigItemGroupEntryImpl implements ConfigItemGroupEntry {

                    /**
                     * The "variable" value, returned by getKey.
                     */
                    private String label;
                    /**
                     * The "clause" value, returned by getType.
                     */
                    private String value;
                    /**
                     * The "value" value, returned by getValue.
                     */
                    private String hint;

                    /** "variable". */
                    public void setLabel(String label) {
                        this.label = label;
                    }

                    /** "clause". */
                    public void setValue(String value) {
                        this.value = value;
                    }

                    /** "value". */
                    public void setHint(String hint) {
                        this.hint = hint;
                    }

                    @Override
                    public String getKey() {
                        return label;
                    }

                    @Override
                    public String getType() {
                        return value;
                    }

                    @Override
                    public String getValue() {
                        return hint;
                    }
                }
            }

            /** A "helper" rule. */
            public static class ConfigCountersImpl implements MailboxDetailsFull {

                /**
                 * The "index" value, returned by getTotal; 0 by default.
                 */
                private Integer total = 0;
                /**
                 * The "show_interval_seconds" value, returned by getUsed; 0 by default.
                 */
                private Integer active = 0;
                /**
                 * The "max_show_count_inclusive" value, returned by getLimit; 0 by default.
                 */
                private Integer pending = 0;

                /** "index". */
                public void setTotal(Integer total) {
                    this.total = total;
                }

                /** "show_interval_seconds". */
                public void setActive(Integer active) {
                    this.active = active;
                }

                /** "max_show_count_inclusive". */
                public void setPending(Integer pending) {
                    this.pending = pending;
                }

                @Override
                public Integer getTotal() {
                    return total;
                }

                @Override
                public Integer getUsed() {
                    return active;
                }

                @Override
                public Integer getLimit() {
                    return pending;
                }

                @Override
                public <T> T accept(ConfigElementVisitor<T> visitor) {
                    return visitor.visit(this);
                }
            }

            /** A text of a custom plate. */
            public static class ConfigTextImpl implements MailboxDetailsStats {

                /**
                 * Returned by getName; null until setBody runs.
                 */
                private String body;
                /**
                 * Returned by getId; null until setColor runs.
                 */
                private String color;
                /**
                 * Returned by getSize; 0 by default.
                 */
                private Integer size = 0;
                /**
                 * Returned by getCount; 0 by default.
                 */
                private Integer alignment = 0;

                public void setBody(String body) {
                    this.body = body;
                }

                public void setColor(String color) {
                    this.color = color;
                }

                public void setSize(Integer size) {
                    this.size = size;
                }

                public void setAlignment(Integer alignment) {
                    this.alignment = alignment;
                }

                @Override
                public String getName() {
                    return body;
                }

                @Override
                public String getId() {
                    return color;
                }

                @Override
                public Integer getSize() {
                    return size;
                }

                @Override
                public Integer getCount() {
                    return alignment;
                }
            }

            /** A statistics url a plate calls on one action. */
            public static class ConfigPairImpl implements MailboxDetailsLabel {

                /**
                 * The "url" value, returned by getName.
                 */
                private String name;
                /**
                 * The "type" value, returned by getId.
                 */
                private String value;

                /** "url". */
                public void setName(String name) {
                    this.name = name;
                }

                /** "type": the action the url is called on. */
                public void setValue(String value) {
                    this.value = value;
                }

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getId() {
                    return value;
                }
            }
        }

        /** A common "counter" rule. */
        public static class PagingSettingsImpl implements MailboxCounters {

            /**
             * The "event" value, returned by getKey.
             */
            private String cursor;
            /**
             * The "period" value, returned by getValue.
             */
            private String token;
            /**
             * The "min" value, returned by getMinValue; 0 by default.
             */
            private Integer offset = 0;
            /**
             * The "max" value, returned by getMaxValue; 0 by default.
             */
            private Integer limit = 0;

            /** "event". */
            public void setCursor(String cursor) {
                this.cursor = cursor;
            }

            /** "period". */
            public void setToken(String token) {
                this.token = token;
            }

            /** "min". */
            public void setOffset(Integer offset) {
                this.offset = offset;
            }

            /** "max". */
            public void setLimit(Integer limit) {
                this.limit = limit;
            }

            @Override
            public String getKey() {
                return cursor;
            }

            @Override
            public String getValue() {
                return token;
            }

            @Override
            public Integer getMinValue() {
                return offset;
            }

            @Override
            public Integer getMaxValue() {
                return limit;
            }

            /**
             * Common rules take a MailboxVisitor, not the ConfigElementVisitor that a plate's own
             * rules use.
             */
            @Override
            public <T> T accept(MailboxVisitor<T> visitor) {
                return visitor.visit(this);
            }
        }

        /** A common "calendar_range" rule. */
        public static class DateRangeImpl implements MailboxDateRange {

            /**
             * begin backs both getBegin and getKey, and end backs both getEnd and getValue, so the
             * two readings of the range always agree.
             */
            private String begin;
            private String end;

            public void setBegin(String begin) {
                this.begin = begin;
            }

            public void setEnd(String end) {
                this.end = end;
            }

            @Override
            public String getBegin() {
                return begin;
            }

            @Override
            public String getEnd() {
                return end;
            }

            @Override
            public String getKey() {
                return begin;
            }

            @Override
            public String getValue() {
                return end;
            }

            @Override
            public <T> T accept(MailboxVisitor<T> visitor) {
                // The cast makes the compiler choose the visit overload that takes MailboxBase for
                // this range.
                return visitor.visit((MailboxBase) this);
            }
        }

        /** A common "day_sequence" rule. */
        public static class IdGroupImpl implements MailboxEntry {

            /**
             * The "begin" day list, returned by getValues; empty by default.
             */
            private List<Integer> ids = new ArrayList<>();
            /**
             * The "step" value, returned by getPrimaryValue; 0 by default.
             */
            private Integer first = 0;
            /**
             * The "end" value, returned by getSecondaryValue; 0 by default.
             */
            private Integer last = 0;

            /** "begin". */
            public void setIds(List<Integer> ids) {
                this.ids = ids;
            }

            /** "step". */
            public void setFirst(Integer first) {
                this.first = first;
            }

            /** "end". */
            public void setLast(Integer last) {
                this.last = last;
            }

            @Override
            public List<Integer> getValues() {
                return ids;
            }

            @Override
            public Integer getPrimaryValue() {
                return first;
            }

            @Override
            public Integer getSecondaryValue() {
                return last;
            }

            /**
             * This rule has no key or value string; getKey and getValue always return null.
             */
            @Override
            public String getKey() {
                return null;
            }

            @Override
            public String getValue() {
                return null;
            }

            @Override
            public <T> T accept(MailboxVisitor<T> visitor) {
                return visitor.visit(this);
            }
        }

        /** A common "condition" rule. */
        public static class SectionListImpl implements MailboxSpecial {

            /**
             * The "conditions" list, returned by getItems; empty by default, and the setter keeps
             * the caller's list.
             */
            private List<MailboxSpecialInfo> sections = new ArrayList<>();

            /** "conditions". */
            public void setSections(List<MailboxSpecialInfo> sections) {
                this.sections = sections;
            }

            @Override
            public List<MailboxSpecialInfo> getItems() {
                return sections;
            }

            /**
             * getKey and getValue always return null for this rule.
             */
            @Override
            public String getKey() {
                return null;
            }

            @Override
            public String getValue() {
                return null;
            }

            @Override
            public <T> T accept(MailboxVisitor<T> visitor) {
                return visitor.visit(this);
            }

            /** One condition of a common rule. */
            public static class SectionItemImpl implements MailboxSpecialInfo {

                /**
                 * The "variable" value, returned by getId.
                 */
                private String title;
                /**
                 * The "clause" value, returned by getTitle.
                 */
                private String subtitle;
                /**
                 * The "value" value, returned by getValue.
                 */
                private String link;

                /** "variable". */
                public void setTitle(String title) {
                    this.title = title;
                }

                /** "clause". */
                public void setSubtitle(String subtitle) {
                    this.subtitle = subtitle;
                }

                /** "value". */
                public void setLink(String link) {
                    this.link = link;
                }

                @Override
                public String getId() {
                    return title;
                }

                @Override
                public String getTitle() {
                    return subtitle;
                }

                @Override
                public String getValue() {
                    return link;
                }
            }
        }

        /** A common "helper" rule. */
        public static class HelperRuleImpl implements MailboxFolder {

            /**
             * Returned by getId; 0 by default.
             */
            private Integer index = 0;
            /**
             * The "show_interval_seconds" value, returned by getParentId; 0 by default.
             */
            private Integer showInterval = 0;
            /**
             * The "max_show_count_inclusive" value, returned by getPosition; 0 by default.
             */
            private Integer maxShowCount = 0;

            public void setIndex(Integer index) {
                this.index = index;
            }

            /** "show_interval_seconds". */
            public void setShowInterval(Integer showInterval) {
                this.showInterval = showInterval;
            }

            /** "max_show_count_inclusive". */
            public void setMaxShowCount(Integer maxShowCount) {
                this.maxShowCount = maxShowCount;
            }

            @Override
            public Integer getId() {
                return index;
            }

            @Override
            public Integer getParentId() {
                return showInterval;
            }

            @Override
            public Integer getPosition() {
                return maxShowCount;
            }

            /**
             * getKey and getValue always return null for this rule.
             */
            @Override
            public String getKey() {
                return null;
            }

            @Override
            public String getValue() {
                return null;
            }

            @Override
            public <T> T accept(MailboxVisitor<T> visitor) {
                return visitor.visit(this);
            }
        }
    }

    /** "resources": drawables and strings that replace the app's own. */
    public static class ResourcesImpl implements ResourcesInfo {

        /**
         * Returned by isOverridden; FALSE by default.
         */
        private Boolean overridden = Boolean.FALSE;
        /**
         * One entry per density, returned by getDrawables; setDrawables keeps the caller's list.
         */
        private List<Drawable> drawables = new ArrayList<>();
        /**
         * Typed StringRes.AccountItem, the type getStrings exposes; empty by default.
         */
        private List<StringRes.AccountItem> strings = new ArrayList<>();

        public void setOverridden(Boolean overridden) {
            this.overridden = overridden;
        }

        /** "drawable". */
        public void setDrawables(List<Drawable> drawables) {
            this.drawables = drawables;
        }

        public void setStrings(List<StringTable> strings) {
            // Copies the string tables into a new ArrayList of that wider type. Later edits to the
            // caller's list do not show here, and null throws NullPointerException.
            this.strings = new ArrayList<StringRes.AccountItem>(strings);
        }

        @Override
        public Boolean isOverridden() {
            return overridden;
        }

        @Override
        public List<Drawable> getDrawables() {
            return drawables;
        }

        @Override
        public List<StringRes.AccountItem> getStrings() {
            return strings;
        }

        /** The drawables of one density. */
        public static class DrawableImpl implements Drawable {

            /**
             * Returned by getSize; null until set.
             */
            private String size;
            /**
             * The density's key and value entries, returned by getValues; empty by default.
             */
            private List<Drawable.Entry> values = new ArrayList<>();

            public void setSize(String size) {
                this.size = size;
            }

            public void setValues(List<Drawable.Entry> values) {
                this.values = values;
            }

            @Override
            public String getSize() {
                return size;
            }

            @Override
            public List<Drawable.Entry> getValues() {
                return values;
            }

            public static class EntryImpl implements Drawable.Entry {

                /**
                 * A plain key and value, both null until their setters run.
                 */
                private String key;
                private String value;

                public void setKey(String key) {
                    this.key = key;
                }

                public void setValue(String value) {
                    this.value = value;
                }

                @Override
                public String getKey() {
                    return key;
                }

                @Override
                public String getValue() {
                    return value;
                }
            }
        }

        /** The strings of one locale and screen. */
        public static class StringTableImpl implements StringTable {

            /**
             * Returned by getDomainName.
             */
            private String locale;
            /**
             * Returned by getProviderName.
             */
            private String orientation;
            /**
             * Returned by getPasswordRestoreUrl.
             */
            private String width;
            /**
             * Returned by getUrl.
             */
            private String height;
            /**
             * The table's entries, which getFields hands out as a copy.
             */
            private List<StringTable.Entry> values = new ArrayList<>();

            public void setLocale(String locale) {
                this.locale = locale;
            }

            public void setOrientation(String orientation) {
                this.orientation = orientation;
            }

            public void setWidth(String width) {
                this.width = width;
            }

            public void setHeight(String height) {
                this.height = height;
            }

            public void setValues(List<StringTable.Entry> values) {
                this.values = values;
            }

            @Override
            public String getDomainName() {
                return locale;
            }

            @Override
            public String getProviderName() {
                return orientation;
            }

            @Override
            public String getPasswordRestoreUrl() {
                return width;
            }

            @Override
            public String getUrl() {
                return height;
            }

            /**
             * Builds a new ArrayList on each call, so callers may edit the result without touching
             * the table; if setValues stored null this throws NullPointerException.
             */
            @Override
            public List<AccountItemField> getFields() {
                return new ArrayList<AccountItemField>(values);
            }

            public static class EntryImpl implements StringTable.Entry {

                /**
                 * A plain key and value, both null until their setters run.
                 */
                private String key;
                private String value;

                public void setKey(String key) {
                    this.key = key;
                }

                public void setValue(String value) {
                    this.value = value;
                }

                @Override
                public String getKey() {
                    return key;
                }

                @Override
                public String getValue() {
                    return value;
                }
            }
        }
    }

    /** A sticker pack. */
    public static class StickerPackImpl implements StickerPack {

        /**
         * Backs both getName and getId.
         */
        private String name;
        /**
         * Backs both getThumbnailUrl and getTitle.
         */
        private String thumbnailUrl;
        /**
         * Returned by getStickers; empty by default, and setStickers keeps the caller's list.
         */
        private List<Sticker> stickers = new ArrayList<>();

        public void setName(String name) {
            this.name = name;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public void setStickers(List<Sticker> stickers) {
            this.stickers = stickers;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        @Override
        public List<Sticker> getStickers() {
            return stickers;
        }

        @Override
        public String getId() {
            return name;
        }

        @Override
        public String getTitle() {
            return thumbnailUrl;
        }

        /**
         * No field lies behind getLabel and getLabels; both always return null.
         */
        @Override
        public String getLabel() {
            return null;
        }

        @Override
        public List<AccountAlias> getLabels() {
            return null;
        }

        public static class StickerImpl implements Sticker {

            /**
             * Backs both getImageUrl and getId; getValue always returns null.
             */
            private String imageUrl;

            public void setImageUrl(String imageUrl) {
                this.imageUrl = imageUrl;
            }

            @Override
            public String getImageUrl() {
                return imageUrl;
            }

            @Override
            public String getId() {
                return imageUrl;
            }

            @Override
            public String getValue() {
                return null;
            }
        }
    }

    /** "config": the app's flags and values. */
    public static class NotificationSettingsImpl implements SettingsInfo {

        /**
         * Each field below is written by one setter and read by one getter named here. Boolean
         * fields default to FALSE and Integer fields to 0; a null passed to a setter makes its
         * getter return null. This one is read by isUsingJsCalculatedHeight.
         */
        private Boolean pushEnabled = Boolean.FALSE;
        /**
         * Read by isAllowedRegistrationWithoutPhone.
         */
        private Boolean soundEnabled = Boolean.FALSE;
        /**
         * Read by isLightModeEnabled.
         */
        private Boolean vibrationEnabled = Boolean.FALSE;
        /**
         * Read by isUnsubscribeEnabled.
         */
        private Boolean ledEnabled = Boolean.FALSE;
        /**
         * Read by getSecuritySettingsUrl; null until set.
         */
        private String ringtone;
        /**
         * Read by isCounterBadgeEnabled.
         */
        private Boolean quietHours = Boolean.FALSE;
        /**
         * Read by isCheckFacebookInstalled.
         */
        private Boolean previewEnabled = Boolean.FALSE;
        /**
         * Read by isAddContactFooterEnabled.
         */
        private Boolean badgeEnabled = Boolean.FALSE;
        /**
         * Read by isPushMarkReadSingleAllowed.
         */
        private Boolean groupEnabled = Boolean.FALSE;
        /**
         * Read by isPushActionIconAllowed.
         */
        private Boolean summaryEnabled = Boolean.FALSE;
        /**
         * Read by getNewApiConfig; empty by default.
         */
        private List<String> mutedCategories = new ArrayList<>();
        /**
         * Read by isLibverifyEnabled.
         */
        private Boolean autoCollapse = Boolean.FALSE;
        /**
         * Read by isMsgBodyAdBlockEnabled.
         */
        private Boolean showOnLockScreen = Boolean.FALSE;
        /**
         * Read by getConnectionSamplingPeriodSeconds.
         */
        private Integer priority = 0;
        /**
         * Read by getTransactionCategories; empty by default.
         */
        private List<String> categories = new ArrayList<>();
        /**
         * Read by getSounds; empty by default.
         */
        private List<String> hiddenCategories = new ArrayList<>();
        /**
         * Read by isLogsInCrashReportEnabled.
         */
        private Boolean swipeActions = Boolean.FALSE;
        /**
         * Read by isUserDataRefreshEnabled.
         */
        private Boolean smartReply = Boolean.FALSE;
        /**
         * Read by isSubmitFormEnabled.
         */
        private Boolean dailyDigest = Boolean.FALSE;
        /**
         * Read by getSchedule; the default ReminderSettingsImpl reads as disabled, tab "date" and
         * delay 0.
         */
        private Schedule reminder = new ReminderSettingsImpl();
        /**
         * Read by getEnabledAssertions; empty by default.
         */
        private List<String> disabledTypes = new ArrayList<>();
        /**
         * Read by isShrinkEnabled.
         */
        private Boolean batching = Boolean.FALSE;
        /**
         * Read by getMinSupportedSBrowserVersion; null until set.
         */
        private String batchInterval;
        /**
         * Read by isCloudUploadEnabled.
         */
        private Boolean silentHours = Boolean.FALSE;
        /**
         * Read by getDkimWarning; "off" until setMode runs.
         */
        private String mode = "off";
        /**
         * Read by getDkimMoreUrl; null until set.
         */
        private String channelId;
        /**
         * Read by isSmartReplyEnabled.
         */
        private Boolean inAppBanner = Boolean.FALSE;
        /**
         * Read by isAutoBlockQuoteEnabled.
         */
        private Boolean stickyNotify = Boolean.FALSE;
        /**
         * Read by getServerQuotationTrashold.
         */
        private Integer maxPerHour = 0;
        /**
         * Read by getDrawerScrollAngle.
         */
        private Integer batchSize = 0;
        /**
         * Read by isFirebasePerformanceEnabled.
         */
        private Boolean allowReply = Boolean.FALSE;
        /**
         * Read by isPersonalDataProcessingDenialVisible.
         */
        private Boolean allowMute = Boolean.FALSE;
        /**
         * Read by getOutDatePeriod.
         */
        private Integer retentionMs = 0;
        /**
         * Read by getDefaultPoorBandwidth.
         */
        private Integer lowThreshold = 0;
        /**
         * Read by getDefaultModerateBandwidth.
         */
        private Integer highThreshold = 0;
        /**
         * Read by getDefaultGoodBandwidth.
         */
        private Integer delayMs = 0;
        /**
         * Read by getLocalPushes.
         */
        private Integer retryCount = 0;
        /**
         * Read by getAllowedAdsManagement; "none" until setDisableMode runs.
         */
        private String disableMode = "none";
        /**
         * Read by getSubscriptionList; empty by default.
         */
        private List<String> excludedFolders = new ArrayList<>();
        /**
         * Read by isWebViewMixedSourcesEnabled.
         */
        private Boolean confirmDelete = Boolean.FALSE;
        /**
         * Read by isMoneyTransferEnabled.
         */
        private Boolean showPreview = Boolean.FALSE;
        /**
         * Read by isRadarStatsEnabled.
         */
        private Boolean bundled = Boolean.FALSE;
        /**
         * Read by getDistributors; empty by default.
         */
        private List<DistributorAnchor> groups = new ArrayList<>();
        /**
         * Read by getMetaThreads; the default ColorSettingsImpl has no folders, an empty color map
         * and the "use_ui_flag" policy.
         */
        private Metathreads colors = new ColorSettingsImpl();
        /**
         * Read by getMassOperations; the default ChannelSettingsImpl is disabled and uses the
         * default tool bar actions.
         */
        private MassOperations channels = new ChannelSettingsImpl();

        /** "is_using_js_calculated_height". */
        public void setPushEnabled(Boolean pushEnabled) {
            this.pushEnabled = pushEnabled;
        }

        /** "allow_registrations_without_phone". */
        public void setSoundEnabled(Boolean soundEnabled) {
            this.soundEnabled = soundEnabled;
        }

        /** "light_mode". */
        public void setVibrationEnabled(Boolean vibrationEnabled) {
            this.vibrationEnabled = vibrationEnabled;
        }

        /** "unsubscribe_enabled". */
        public void setLedEnabled(Boolean ledEnabled) {
            this.ledEnabled = ledEnabled;
        }

        /** "security_settings_url". */
        public void setRingtone(String ringtone) {
            this.ringtone = ringtone;
        }

        /** "counter_badge_enabled". */
        public void setQuietHours(Boolean quietHours) {
            this.quietHours = quietHours;
        }

        /** "check_facebook_installed". */
        public void setPreviewEnabled(Boolean previewEnabled) {
            this.previewEnabled = previewEnabled;
        }

        /** "add_contact_footer_enabled". */
        public void setBadgeEnabled(Boolean badgeEnabled) {
            this.badgeEnabled = badgeEnabled;
        }

        /** "read_push_button_show". */
        public void setGroupEnabled(Boolean groupEnabled) {
            this.groupEnabled = groupEnabled;
        }

        /** "push_action_icon_allowed". */
        public void setSummaryEnabled(Boolean summaryEnabled) {
            this.summaryEnabled = summaryEnabled;
        }

        /** "tornado_api_requests". */
        public void setMutedCategories(List<String> mutedCategories) {
            // This and the section's other list setters keep the caller's list object; null
            // replaces the empty default.
            this.mutedCategories = mutedCategories;
        }

        /** "libverify_enabled". */
        public void setAutoCollapse(Boolean autoCollapse) {
            this.autoCollapse = autoCollapse;
        }

        /** "msg_body_ad_block_enabled". */
        public void setShowOnLockScreen(Boolean showOnLockScreen) {
            this.showOnLockScreen = showOnLockScreen;
        }

        /** "connection_sampling_period_seconds". */
        public void setPriority(Integer priority) {
            this.priority = priority;
        }

        /** "search_transaction_categories". */
        public void setCategories(List<String> categories) {
            this.categories = categories;
        }

        /** "enabled_sounds". */
        public void setHiddenCategories(List<String> hiddenCategories) {
            this.hiddenCategories = hiddenCategories;
        }

        /** "logs_in_crash_report_enabled". */
        public void setSwipeActions(Boolean swipeActions) {
            this.swipeActions = swipeActions;
        }

        /** "user_data_refresh_enabled". */
        public void setSmartReply(Boolean smartReply) {
            this.smartReply = smartReply;
        }

        /** "submit_form_enabled". */
        public void setDailyDigest(Boolean dailyDigest) {
            this.dailyDigest = dailyDigest;
        }

        /** "schedule". */
        public void setReminder(Schedule reminder) {
            this.reminder = reminder;
        }

        /** "enabled_assertions". */
        public void setDisabledTypes(List<String> disabledTypes) {
            this.disabledTypes = disabledTypes;
        }

        /** "shrink_enabled". */
        public void setBatching(Boolean batching) {
            this.batching = batching;
        }

        /** "min_supported_sbrowser_version". */
        public void setBatchInterval(String batchInterval) {
            this.batchInterval = batchInterval;
        }

        /** "cloud_upload_enabled". */
        public void setSilentHours(Boolean silentHours) {
            this.silentHours = silentHours;
        }

        /** "dkim_warning". */
        public void setMode(String mode) {
            this.mode = mode;
        }

        /** "default_dkim_more_url". */
        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        /** "smart_reply_enabled". */
        public void setInAppBanner(Boolean inAppBanner) {
            this.inAppBanner = inAppBanner;
        }

        /** "backend_quote_enabled". */
        public void setStickyNotify(Boolean stickyNotify) {
            this.stickyNotify = stickyNotify;
        }

        /** "server_quotation_trashold". */
        public void setMaxPerHour(Integer maxPerHour) {
            this.maxPerHour = maxPerHour;
        }

        /** "drawer_scroll_angle". */
        public void setBatchSize(Integer batchSize) {
            this.batchSize = batchSize;
        }

        /** "firebase_performance_enabled". */
        public void setAllowReply(Boolean allowReply) {
            this.allowReply = allowReply;
        }

        /** "personal_data_processing_denial_visible". */
        public void setAllowMute(Boolean allowMute) {
            this.allowMute = allowMute;
        }

        /** "out_date_period". */
        public void setRetentionMs(Integer retentionMs) {
            this.retentionMs = retentionMs;
        }

        /** "default_poor_bandwidth". */
        public void setLowThreshold(Integer lowThreshold) {
            this.lowThreshold = lowThreshold;
        }

        /** "default_moderate_bandwidth". */
        public void setHighThreshold(Integer highThreshold) {
            this.highThreshold = highThreshold;
        }

        /** "default_good_bandwidth". */
        public void setDelayMs(Integer delayMs) {
            this.delayMs = delayMs;
        }

        /** "local_push_polling_period". */
        public void setRetryCount(Integer retryCount) {
            this.retryCount = retryCount;
        }

        /** "allowed_ads_management". */
        public void setDisableMode(String disableMode) {
            this.disableMode = disableMode;
        }

        /** "ads_subscriptions". */
        public void setExcludedFolders(List<String> excludedFolders) {
            this.excludedFolders = excludedFolders;
        }

        /** "webview_mixed_sources_enabled". */
        public void setConfirmDelete(Boolean confirmDelete) {
            this.confirmDelete = confirmDelete;
        }

        /** "money_transfer_enabled". */
        public void setShowPreview(Boolean showPreview) {
            this.showPreview = showPreview;
        }

        /** "radars_enabled". */
        public void setBundled(Boolean bundled) {
            this.bundled = bundled;
        }

        /** "distributor_anchores". */
        public void setGroups(List<DistributorAnchor> groups) {
            this.groups = groups;
        }

        /** "metathreads". */
        public void setColors(Metathreads colors) {
            this.colors = colors;
        }

        /** "mass_operations". */
        public void setChannels(MassOperations channels) {
            this.channels = channels;
        }

        @Override
        public Boolean isUsingJsCalculatedHeight() {
            return pushEnabled;
        }

        @Override
        public Boolean isAllowedRegistrationWithoutPhone() {
            return soundEnabled;
        }

        @Override
        public Boolean isLightModeEnabled() {
            return vibrationEnabled;
        }

        @Override
        public Boolean isUnsubscribeEnabled() {
            return ledEnabled;
        }

        @Override
        public String getSecuritySettingsUrl() {
            return ringtone;
        }

        @Override
        public Boolean isCounterBadgeEnabled() {
            return quietHours;
        }

        @Override
        public Boolean isCheckFacebookInstalled() {
            return previewEnabled;
        }

        @Override
        public Boolean isAddContactFooterEnabled() {
            return badgeEnabled;
        }

        @Override
        public Boolean isPushMarkReadSingleAllowed() {
            return groupEnabled;
        }

        @Override
        public Boolean isPushActionIconAllowed() {
            return summaryEnabled;
        }

        @Override
        public List<String> getNewApiConfig() {
            return mutedCategories;
        }

        @Override
        public Boolean isLibverifyEnabled() {
            return autoCollapse;
        }

        @Override
        public Boolean isMsgBodyAdBlockEnabled() {
            return showOnLockScreen;
        }

        @Override
        public Integer getConnectionSamplingPeriodSeconds() {
            return priority;
        }

        @Override
        public List<String> getTransactionCategories() {
            return categories;
        }

        @Override
        public List<String> getSounds() {
            return hiddenCategories;
        }

        @Override
        public Boolean isLogsInCrashReportEnabled() {
            return swipeActions;
        }

        @Override
        public Boolean isUserDataRefreshEnabled() {
            return smartReply;
        }

        @Override
        public Boolean isSubmitFormEnabled() {
            return dailyDigest;
        }

        @Override
        public Schedule getSchedule() {
            return reminder;
        }

        @Override
        public List<String> getEnabledAssertions() {
            return disabledTypes;
        }

        @Override
        public Boolean isShrinkEnabled() {
            return batching;
        }

        @Override
        public String getMinSupportedSBrowserVersion() {
            return batchInterval;
        }

        @Override
        public Boolean isCloudUploadEnabled() {
            return silentHours;
        }

        @Override
        public String getDkimWarning() {
            return mode;
        }

        @Override
        public String getDkimMoreUrl() {
            return channelId;
        }

        @Override
        public Boolean isSmartReplyEnabled() {
            return inAppBanner;
        }

        @Override
        public Boolean isAutoBlockQuoteEnabled() {
            return stickyNotify;
        }

        @Override
        public Integer getServerQuotationTrashold() {
            return maxPerHour;
        }

        @Override
        public Integer getDrawerScrollAngle() {
            return batchSize;
        }

        @Override
        public Boolean isFirebasePerformanceEnabled() {
            return allowReply;
        }

        @Override
        public Boolean isPersonalDataProcessingDenialVisible() {
            return allowMute;
        }

        @Override
        public Integer getOutDatePeriod() {
            return retentionMs;
        }

        @Override
        public Integer getDefaultPoorBandwidth() {
            return lowThreshold;
        }

        @Override
        public Integer getDefaultModerateBandwidth() {
            return highThreshold;
        }

        @Override
        public Integer getDefaultGoodBandwidth() {
            return delayMs;
        }

        @Override
        public Integer getLocalPushes() {
            return retryCount;
        }

        @Override
        public String getAllowedAdsManagement() {
            return disableMode;
        }

        @Override
        public List<String> getSubscriptionList() {
            return excludedFolders;
        }

        @Override
        public Boolean isWebViewMixedSourcesEnabled() {
            return confirmDelete;
        }

        @Override
        public Boolean isMoneyTransferEnabled() {
            return showPreview;
        }

        @Override
        public Boolean isRadarStatsEnabled() {
            return bundled;
        }

        @Override
        public List<DistributorAnchor> getDistributors() {
            return groups;
        }

        @Override
        public Metathreads getMetaThreads() {
            return colors;
        }

        @Override
        public MassOperations getMassOperations() {
            return channels;
        }

        /**
         * From here through getTermsUrl the getters have no field and always return null. That
         * includes isPushEnabled, getRetryCount and getBatchSize: the pushEnabled, retryCount and
         * batchSize fields are read through isUsingJsCalculatedHeight, getLocalPushes and
         * getDrawerScrollAngle instead.
         */
        @Override
        public Boolean isThreadsEnabled() {
            return null;
        }

        @Override
        public Boolean isPushEnabled() {
            return null;
        }

        @Override
        public Integer getSyncInterval() {
            return null;
        }

        @Override
        public Integer getPageSize() {
            return null;
        }

        @Override
        public Boolean isSearchEnabled() {
            return null;
        }

        @Override
        public Boolean isAttachPreviewEnabled() {
            return null;
        }

        @Override
        public Integer getMaxAccounts() {
            return null;
        }

        @Override
        public Integer getCacheSize() {
            return null;
        }

        @Override
        public Integer getRetryCount() {
            return null;
        }

        @Override
        public Integer getTimeout() {
            return null;
        }

        @Override
        public Integer getBatchSize() {
            return null;
        }

        @Override
        public String getDefaultFolder() {
            return null;
        }

        @Override
        public List<String> getDomains() {
            return null;
        }

        @Override
        public Boolean isAdsEnabled() {
            return null;
        }

        @Override
        public Boolean isAnalyticsEnabled() {
            return null;
        }

        @Override
        public Boolean isCrashReportsEnabled() {
            return null;
        }

        @Override
        public List<ProfileInfo> getProfiles() {
            return null;
        }

        @Override
        public MailboxSettings getMailboxSettings() {
            return null;
        }

        @Override
        public ContactInfo getContactInfo() {
            return null;
        }

        @Override
        public Boolean isSignatureEnabled() {
            return null;
        }

        @Override
        public Boolean isDarkThemeEnabled() {
            return null;
        }

        @Override
        public Boolean isWidgetEnabled() {
            return null;
        }

        @Override
        public String getSupportUrl() {
            return null;
        }

        @Override
        public Boolean isCalendarEnabled() {
            return null;
        }

        @Override
        public Boolean isCloudEnabled() {
            return null;
        }

        @Override
        public Boolean isContactsSyncEnabled() {
            return null;
        }

        @Override
        public Boolean isPinCodeEnabled() {
            return null;
        }

        @Override
        public Boolean isQuickActionsEnabled() {
            return null;
        }

        @Override
        public List<String> getAllowedHosts() {
            return null;
        }

        @Override
        public Boolean isOauthEnabled() {
            return null;
        }

        @Override
        public Boolean isRegistrationEnabled() {
            return null;
        }

        @Override
        public Integer getMinVersion() {
            return null;
        }

        @Override
        public List<String> getExperiments() {
            return null;
        }

        @Override
        public List<String> getFeatures() {
            return null;
        }

        @Override
        public Boolean isFeedbackEnabled() {
            return null;
        }

        @Override
        public Boolean isRateAppEnabled() {
            return null;
        }

        @Override
        public Boolean isOnboardingEnabled() {
            return null;
        }

        @Override
        public NotificationSettings getNotificationSettings() {
            return null;
        }

        @Override
        public List<String> getCategories() {
            return null;
        }

        @Override
        public Boolean isSpamFilterEnabled() {
            return null;
        }

        @Override
        public String getHelpUrl() {
            return null;
        }

        @Override
        public String getPrivacyUrl() {
            return null;
        }

        @Override
        public String getTermsUrl() {
            return null;
        }

        /** "schedule": scheduled sending. */
        public static class ReminderSettingsImpl implements Schedule {

            /**
             * Returned by isEnabled; FALSE by default.
             */
            private Boolean enabled = Boolean.FALSE;
            /**
             * Returned by getDefaultTab; "date" until setType runs.
             */
            private String type = "date";
            /**
             * Returned by getDelay; 0 by default.
             */
            private Integer interval = 0;

            /** "schedule_send". */
            public void setEnabled(Boolean enabled) {
                this.enabled = enabled;
            }

            /** "default_tab": time or date. */
            public void setType(String type) {
                this.type = type;
            }

            /** "delay". */
            public void setInterval(Integer interval) {
                this.interval = interval;
            }

            @Override
            public Boolean isEnabled() {
                return enabled;
            }

            @Override
            public String getDefaultTab() {
                return type;
            }

            @Override
            public Integer getDelay() {
                return interval;
            }
        }

        /** A distributor the build may come from. */
        public static class DistributorAnchorImpl implements DistributorAnchor {

            /**
             * Returned by getName; null until set.
             */
            private String name;
            /**
             * The default BuildInfoImpl has all fields null, so getBuildInfo returns an object
             * even when "build_info" is absent, but that object's getters return null.
             */
            private BuildInfo buildInfo = new BuildInfoImpl();
            /**
             * Returned by getVariables; empty by default, and setVariables keeps the caller's
             * list.
             */
            private List<Variable> variables = new ArrayList<>();

            public void setName(String name) {
                this.name = name;
            }

            /** "build_info". */
            public void setBuildInfo(BuildInfo buildInfo) {
                this.buildInfo = buildInfo;
            }

            public void setVariables(List<Variable> variables) {
                this.variables = variables;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public BuildInfo getBuildInfo() {
                return buildInfo;
            }

            @Override
            public List<Variable> getVariables() {
                return variables;
            }

            /**
             * Eleven string fields, each stored by its setter and returned by the getter of the
             * same name; all stay null until set.
             */
            public static class BuildInfoImpl implements BuildInfo {

                private String board;
                private String bootloader;
                private String brand;
                private String device;
                private String fingerprint;
                private String hardware;
                private String manufacturer;
                private String model;
                private String product;
                private String tags;
                private String time;

                public void setBoard(String board) {
                    this.board = board;
                }

                public void setBootloader(String bootloader) {
                    this.bootloader = bootloader;
                }

                public void setBrand(String brand) {
                    this.brand = brand;
                }

                public void setDevice(String device) {
                    this.device = device;
                }

                public void setFingerprint(String fingerprint) {
                    this.fingerprint = fingerprint;
                }

                public void setHardware(String hardware) {
                    this.hardware = hardware;
                }

                public void setManufacturer(String manufacturer) {
                    this.manufacturer = manufacturer;
                }

                public void setModel(String model) {
                    this.model = model;
                }

                public void setProduct(String product) {
                    this.product = product;
                }

                public void setTags(String tags) {
                    this.tags = tags;
                }

                public void setTime(String time) {
                    this.time = time;
                }

                @Override
                public String getBoard() {
                    return board;
                }

                @Override
                public String getBootloader() {
                    return bootloader;
                }

                @Override
                public String getBrand() {
                    return brand;
                }

                @Override
                public String getDevice() {
                    return device;
                }

                @Override
                public String getFingerprint() {
                    return fingerprint;
                }

                @Override
                public String getHardware() {
                    return hardware;
                }

                @Override
                public String getManufacturer() {
                    return manufacturer;
                }

                @Override
                public String getModel() {
                    return model;
                }

                @Override
                public String getProduct() {
                    return product;
                }

                @Override
                public String getTags() {
                    return tags;
                }

                @Override
                public String getTime() {
                    return time;
                }
            }

            /**
             * A name and a pattern, returned by getName and getPattern and both null until set.
             */
            public static class VariableImpl implements Variable {

                private String name;
                private String pattern;

                public void setName(String name) {
                    this.name = name;
                }

                public void setPattern(String pattern) {
                    this.pattern = pattern;
                }

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getPattern() {
                    return pattern;
                }
            }
        }

        /** "metathreads". */
        public static class ColorSettingsImpl implements Metathreads {

            /**
             * The "folders" ids, returned by getFolderIds; empty by default.
             */
            private List<Long> colorIds = new ArrayList<>();
            /**
             * The "status" holder, returned by getOptions.
             */
            private Status theme = new ColorThemeImpl();
            /**
             * Returned by getColors; an empty HashMap by default, and setColors keeps the caller's
             * map.
             */
            private Map<String, Color> colors = new HashMap<>();
            /**
             * The "show_new_counter" value, returned by isNewCounterEnabled; FALSE by default.
             */
            private Boolean customEnabled = Boolean.FALSE;

            /** "folders". */
            public void setColorIds(List<Long> colorIds) {
                this.colorIds = colorIds;
            }

            /** "status". */
            public void setTheme(Status theme) {
                this.theme = theme;
            }

            public void setColors(Map<String, Color> colors) {
                this.colors = colors;
            }

            /** "show_new_counter". */
            public void setCustomEnabled(Boolean customEnabled) {
                this.customEnabled = customEnabled;
            }

            @Override
            public List<Long> getFolderIds() {
                return colorIds;
            }

            @Override
            public Status getOptions() {
                return theme;
            }

            @Override
            public Map<String, Color> getColors() {
                return colors;
            }

            @Override
            public Boolean isNewCounterEnabled() {
                return customEnabled;
            }

            /** "status": which accounts get meta threads. */
            public static class ColorThemeImpl implements Status {

                /**
                 * The "force_enabled" value, returned by getFirstRegex.
                 */
                private String primary = "";
                /**
                 * The "force_disabled" value, returned by getSecondRegex.
                 */
                private String secondary = "";
                /**
                 * The "use_ui_flag" key's value, returned by getThirdRegex.
                 */
                private String text = "";
                /**
                 * The "default_policy" value, returned by getStatus; "use_ui_flag" until setMode
                 * runs.
                 */
                private String mode = "use_ui_flag";

                /** "force_enabled". */
                public void setPrimary(String primary) {
                    this.primary = primary;
                }

                /** "force_disabled". */
                public void setSecondary(String secondary) {
                    this.secondary = secondary;
                }

                /** "use_ui_flag". */
                public void setText(String text) {
                    this.text = text;
                }

                /** "default_policy". */
                public void setMode(String mode) {
                    this.mode = mode;
                }

                @Override
                public String getFirstRegex() {
                    return primary;
                }

                @Override
                public String getSecondRegex() {
                    return secondary;
                }

                @Override
                public String getThirdRegex() {
                    return text;
                }

                @Override
                public String getStatus() {
                    return mode;
                }
            }

            /** The colors of one meta thread. */
            public static class ColorEntryImpl implements Color {

                /**
                 * The "fg" value, returned by getForeground.
                 */
                private String background;
                /**
                 * The "bg" value, returned by getBackground.
                 */
                private String accent;

                /** "fg". */
                public void setBackground(String background) {
                    this.background = background;
                }

                /** "bg". */
                public void setAccent(String accent) {
                    this.accent = accent;
                }

                @Override
                public String getForeground() {
                    return background;
                }

                @Override
                public String getBackground() {
                    return accent;
                }
            }
        }

        /** "mass_operations". */
        public static class ChannelSettingsImpl implements MassOperations {

            /**
             * Returned by isEnabled; FALSE by default.
             */
            private Boolean enabled = Boolean.FALSE;
            /**
             * The "folders" ids, returned by getFolders; empty by default.
             */
            private List<Long> channelIds = new ArrayList<>();
            /**
             * The "actions" holder, returned by getToolBarConfig.
             */
            private Actions options = new ChannelOptionsImpl();

            public void setEnabled(Boolean enabled) {
                this.enabled = enabled;
            }

            /** "folders". */
            public void setChannelIds(List<Long> channelIds) {
                this.channelIds = channelIds;
            }

            /** "actions". */
            public void setOptions(Actions options) {
                this.options = options;
            }

            @Override
            public Boolean isEnabled() {
                return enabled;
            }

            @Override
            public List<Long> getFolders() {
                return channelIds;
            }

            @Override
            public Actions getToolBarConfig() {
                return options;
            }

            /** "actions": the tool bar with and without unread mail in the folder. */
            public static class ChannelOptionsImpl implements Actions {

                /**
                 * The "has_unread_mail" holder, returned by getHasUnreadMail.
                 */
                private UnreadActions actionBar = new EditMenuImpl();
                /**
                 * The "no_unread_mail" holder, returned by getNoUnreadMail.
                 */
                private NoUnreadActions overflow = new TextMenuImpl();

                /** "has_unread_mail". */
                public void setActionBar(UnreadActions actionBar) {
                    this.actionBar = actionBar;
                }

                /** "no_unread_mail". */
                public void setOverflow(NoUnreadActions overflow) {
                    this.overflow = overflow;
                }

                @Override
                public UnreadActions getHasUnreadMail() {
                    return actionBar;
                }

                @Override
                public NoUnreadActions getNoUnreadMail() {
                    return overflow;
                }

                /** "has_unread_mail". */
                public static class EditMenuImpl implements UnreadActions {

                    /**
                     * Returned by getMain; "mark_all_read" until setMode runs.
                     */
                    private String mode = "mark_all_read";
                    /**
                     * Collections.emptyList is immutable, so until setItems runs, adding to the
                     * list getOverflow returns throws UnsupportedOperationException.
                     */
                    private List<String> items = Collections.emptyList();

                    /** "main". */
                    public void setMode(String mode) {
                        this.mode = mode;
                    }

                    /** "overflow". */
                    public void setItems(List<String> items) {
                        this.items = items;
                    }

                    @Override
                    public String getMain() {
                        return mode;
                    }

                    @Override
                    public List<String> getOverflow() {
                        return items;
                    }
                }

                /** "no_unread_mail". */
                public static class TextMenuImpl implements NoUnreadActions {

                    /**
                     * Returned by getMain; "edit" until setMode runs.
                     */
                    private String mode = "edit";
                    /**
                     * The same immutable empty default as the unread-mail tool bar.
                     */
                    private List<String> items = Collections.emptyList();

                    /** "main". */
                    public void setMode(String mode) {
                        this.mode = mode;
                    }

                    /** "overflow". */
                    public void setItems(List<String> items) {
                        this.items = items;
                    }

                    @Override
                    public String getMain() {
                        return mode;
                    }

                    @Override
                    public List<String> getOverflow() {
                        return items;
                    }
                }
            }
        }
    }
}
