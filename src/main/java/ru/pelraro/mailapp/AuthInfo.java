/*
 * Declares, purely as interfaces, the shape of an account's auth response: settings, session
 * sections, mailbox rules, account lists, resources and stickers, each reached through getters
 * starting at AuthInfo. No getter here has a body, so what it returns, and whether it returns
 * null, is up to the implementing class. Mixed element lists are dispatched through visitors:
 * MailboxInfo elements through MailboxVisitor and MailboxDetails elements through
 * ConfigElementVisitor. Many getters return boxed Boolean or Integer, so unboxing an absent value
 * throws NullPointerException.
 */
package ru.pelraro.mailapp;

import java.util.List;
import java.util.Map;

/**
 * Read-only view of an account's auth response as nested getters. The getter names don't match the
 * types they return: getSignInSettings gives SessionInfo, getAccountData gives MailboxInfo,
 * getMailbox gives AccountList and getFlags gives SettingsInfo.
 */
public interface AuthInfo {
    String getRegion();

    Map<String, String> getHeaders();

    SettingsInfo getSettings();

    SessionInfo getSignInSettings();

    MailboxInfo getAccountData();

    AccountList getMailbox();

    List<AccountInfo> getEntries();

    SettingsInfo getFlags();

    String getName();

    /** The "trusted_urls" section: a name for each URL pattern. */
    Map<String, String> getTrustedUrls();

    MailboxInfo getPlates();

    ResourcesInfo getResources();

    /** The "stickers" section: each element is a {@link StickerPack}. */
    List<AccountInfo> getStickers();

    /** The "jsonname" value. */
    String getBehaviorName();

    /** The "imap_redirect" value. */
    String getProvidersInfo();

    interface ResourcesInfo {
        /**
         * Boxed, so a test like if (isOverridden()) throws NullPointerException when the
         * implementation returns null.
         */
        Boolean isOverridden();

        List<Drawable> getDrawables();

        /**
         * Elements are typed as StringRes.AccountItem, which StringTable extends, so a StringTable
         * fits in this list without a cast.
         */
        List<StringRes.AccountItem> getStrings();

        interface Drawable {
            /** One of the density buckets the parser accepts. */
            String getSize();

            List<Entry> getValues();

            interface Entry {
                String getKey();

                String getValue();
            }
        }

        /** A table of strings, seen by the string mapper as a {@link StringRes.AccountItem}. */
        interface StringTable extends StringRes.AccountItem {

            /**
             * Adds nothing to AccountItemField and only gives table entries their own type name.
             */
            interface Entry extends StringRes.AccountItem.AccountItemField {
            }
        }
    }

    /**
     * The string tables of the "resources" section under the names the string mapper reads: the
     * "domain name" is the table's locale (four letters), the "provider name" its orientation, the
     * "password restore url" its width and the "url" its height; the fields are its strings.
     */
    interface StringRes {

        /**
         * A different type from AccountList.AccountItem further down, even though the simple name
         * is the same and the getters differ, so references have to be qualified by the enclosing
         * interface.
         */
        interface AccountItem {
            String getDomainName();

            String getProviderName();

            String getPasswordRestoreUrl();

            String getUrl();

            List<AccountItemField> getFields();

            /**
             * Carries key and value, whereas AccountList.AccountItem.AccountItemField carries name
             * and value; the two types are not interchangeable.
             */
            interface AccountItemField {
                String getKey();

                String getValue();
            }
        }
    }

    /** Seen as an AccountInfo, the id is the name and the title the thumbnail URL. */
    interface StickerPack extends AccountInfo {
        String getName();

        String getThumbnailUrl();

        /**
         * Narrows AccountInfo's List<? extends AccountAlias> to List<Sticker>. This compiles only
         * because the parent uses a wildcard and Sticker extends AccountAlias.
         */
        @Override
        List<Sticker> getStickers();

        /** Seen as an AccountAlias, the id is the image URL. */
        interface Sticker extends AccountAlias {
            String getImageUrl();
        }
    }

    interface AccountInfo {
        String getId();

        /**
         * Because of the wildcard, a caller that holds only an AccountInfo can read the elements
         * as AccountAlias but cannot add anything to the list except null.
         */
        List<? extends AccountAlias> getStickers();

        String getLabel();

        String getTitle();

        /**
         * Has no wildcard, so unlike getStickers its return type cannot be narrowed in a subtype.
         */
        List<AccountAlias> getLabels();

        interface AccountAlias {
            String getId();

            String getValue();
        }
    }

    /**
     * No getter in SettingsInfo returns a primitive, so each flag or number can be null. Check for
     * null, or compare with Boolean.TRUE.equals(...), before unboxing.
     */
    interface SettingsInfo {
        Boolean isThreadsEnabled();

        Boolean isPushEnabled();

        Integer getSyncInterval();

        Integer getPageSize();

        Boolean isSearchEnabled();

        Boolean isAttachPreviewEnabled();

        Integer getMaxAccounts();

        Integer getCacheSize();

        Integer getRetryCount();

        Integer getTimeout();

        Integer getBatchSize();

        String getDefaultFolder();

        List<String> getDomains();

        Boolean isAdsEnabled();

        Boolean isAnalyticsEnabled();

        Boolean isCrashReportsEnabled();

        List<ProfileInfo> getProfiles();

        MailboxSettings getMailboxSettings();

        ContactInfo getContactInfo();

        Boolean isSignatureEnabled();

        Boolean isSmartReplyEnabled();

        Boolean isDarkThemeEnabled();

        Boolean isWidgetEnabled();

        String getSupportUrl();

        Boolean isCalendarEnabled();

        Boolean isCloudEnabled();

        Boolean isContactsSyncEnabled();

        Boolean isPinCodeEnabled();

        Boolean isQuickActionsEnabled();

        List<String> getAllowedHosts();

        Boolean isOauthEnabled();

        Boolean isRegistrationEnabled();

        Integer getMinVersion();

        List<String> getExperiments();

        List<String> getFeatures();

        Boolean isFeedbackEnabled();

        Boolean isRateAppEnabled();

        Boolean isOnboardingEnabled();

        NotificationSettings getNotificationSettings();

        List<String> getCategories();

        Boolean isSpamFilterEnabled();

        String getHelpUrl();

        Boolean isUnsubscribeEnabled();

        String getPrivacyUrl();

        String getTermsUrl();

        Boolean isUsingJsCalculatedHeight();

        Boolean isAllowedRegistrationWithoutPhone();

        Boolean isLightModeEnabled();

        String getSecuritySettingsUrl();

        Boolean isCounterBadgeEnabled();

        Boolean isCheckFacebookInstalled();

        Boolean isAddContactFooterEnabled();

        /** "read_push_button_show". */
        Boolean isPushMarkReadSingleAllowed();

        Boolean isPushActionIconAllowed();

        /** "tornado_api_requests": the requests sent to the new API. */
        List<String> getNewApiConfig();

        Boolean isLibverifyEnabled();

        Boolean isMsgBodyAdBlockEnabled();

        Integer getConnectionSamplingPeriodSeconds();

        /** "search_transaction_categories". */
        List<String> getTransactionCategories();

        /** "enabled_sounds". */
        List<String> getSounds();

        Boolean isLogsInCrashReportEnabled();

        Boolean isUserDataRefreshEnabled();

        Boolean isSubmitFormEnabled();

        Schedule getSchedule();

        List<String> getEnabledAssertions();

        Boolean isShrinkEnabled();

        String getMinSupportedSBrowserVersion();

        Boolean isCloudUploadEnabled();

        /** "dkim_warning": off, fail_only or not_pass. */
        String getDkimWarning();

        /** "default_dkim_more_url". */
        String getDkimMoreUrl();

        /** "backend_quote_enabled". */
        Boolean isAutoBlockQuoteEnabled();

        Integer getServerQuotationTrashold();

        Integer getDrawerScrollAngle();

        Boolean isFirebasePerformanceEnabled();

        Boolean isPersonalDataProcessingDenialVisible();

        Integer getOutDatePeriod();

        Integer getDefaultPoorBandwidth();

        Integer getDefaultModerateBandwidth();

        Integer getDefaultGoodBandwidth();

        /** "local_push_polling_period" in seconds. */
        Integer getLocalPushes();

        /** "allowed_ads_management": none, can_disable or can_buy_subscription. */
        String getAllowedAdsManagement();

        /** "ads_subscriptions". */
        List<String> getSubscriptionList();

        Boolean isWebViewMixedSourcesEnabled();

        Boolean isMoneyTransferEnabled();

        /** "radars_enabled". */
        Boolean isRadarStatsEnabled();

        /** "distributor_anchores". */
        List<DistributorAnchor> getDistributors();

        Metathreads getMetaThreads();

        MassOperations getMassOperations();

        /** Scheduled sending of a message. */
        interface Schedule {
            /** "schedule_send". */
            Boolean isEnabled();

            String getDefaultTab();

            Integer getDelay();
        }

        /** Recognises the distributor a build came from by its build properties. */
        interface DistributorAnchor {
            String getName();

            BuildInfo getBuildInfo();

            List<Variable> getVariables();

            /** Patterns for the android.os.Build fields of the same names. */
            interface BuildInfo {
                String getBoard();

                String getBootloader();

                String getBrand();

                String getDevice();

                String getFingerprint();

                String getHardware();

                String getManufacturer();

                String getModel();

                String getProduct();

                String getTags();

                String getTime();
            }

            interface Variable {
                String getName();

                String getPattern();
            }
        }

        interface Metathreads {
            List<Long> getFolderIds();

            /** The "status" section. */
            Status getOptions();

            /** Colors by meta-thread id. */
            Map<String, Color> getColors();

            /** "show_new_counter". */
            Boolean isNewCounterEnabled();

            /** Patterns of account names for which meta threads are forced on or off. */
            interface Status {
                /** "default_policy": the status of accounts no pattern matches. */
                String getStatus();

                /** "force_enabled". */
                String getFirstRegex();

                /** "force_disabled". */
                String getSecondRegex();

                /** "use_ui_flag". */
                String getThirdRegex();
            }

            interface Color {
                /** "fg". */
                String getForeground();

                /** "bg". */
                String getBackground();
            }
        }

        interface MassOperations {
            Boolean isEnabled();

            List<Long> getFolders();

            Actions getToolBarConfig();

            /**
             * UnreadActions and NoUnreadActions declare the same two getters but are unrelated
             * types, so neither can be passed where the other is expected.
             */
            interface Actions {
                UnreadActions getHasUnreadMail();

                NoUnreadActions getNoUnreadMail();

                interface UnreadActions {
                    String getMain();

                    List<String> getOverflow();
                }

                interface NoUnreadActions {
                    String getMain();

                    List<String> getOverflow();
                }
            }
        }

        interface ProfileInfo {
            String getId();

            ProfileDetails getDetails();

            List<ProfileImage> getImages();

            interface ProfileImage {
                String getUrl();

                String getSize();
            }

            interface ProfileDetails {
                String getFirstName();

                String getLastName();

                String getNickname();

                String getEmail();

                String getPhone();

                String getBirthday();

                String getGender();

                String getCity();

                String getCountry();

                String getLanguage();

                String getTimezone();
            }
        }

        interface ContactInfo {
            Boolean isEnabled();

            List<Long> getIds();

            ContactPhone getPhone();

            interface ContactPhone {
                ContactEmail getEmail();

                ContactAddress getAddress();

                interface ContactAddress {
                    String getValue();

                    List<String> getValues();
                }

                interface ContactEmail {
                    String getValue();

                    List<String> getValues();
                }
            }
        }

        interface MailboxSettings {
            List<Long> getIds();

            MailboxOptions getOptions();

            /**
             * The map key and each MailboxQuota's own getName are separate values; nothing here
             * requires them to be equal.
             */
            Map<String, MailboxQuota> getQuotas();

            Boolean isEnabled();

            interface MailboxQuota {
                String getName();

                String getValue();
            }

            interface MailboxOptions {
                String getName();

                String getType();

                String getValue();

                String getUrl();
            }
        }

        interface NotificationSettings {
            Boolean isEnabled();

            String getSound();

            Integer getInterval();
        }
    }

    interface AccountList {
        Boolean isEnabled();

        List<AccountGroup> getGroups();

        List<AccountItem> getItems();

        interface AccountItem {
            String getId();

            String getName();

            String getType();

            String getUrl();

            List<AccountItemField> getFields();

            interface AccountItemField {
                String getName();

                String getValue();
            }
        }

        interface AccountGroup {
            List<AccountGroupItem> getItems();

            String getTitle();

            interface AccountGroupItem {
                String getName();

                String getValue();
            }
        }
    }

    /**
     * getElements holds mixed subtypes of MailboxVisitorResult. A caller gets a result typed T
     * from each element by passing a MailboxVisitor<T> to its accept.
     */
    interface MailboxInfo {
        List<MailboxVisitorResult> getElements();

        List<MailboxDetails> getDetails();

        interface MailboxFolder extends MailboxBase {
            Integer getId();

            Integer getParentId();

            Integer getPosition();
        }

        interface MailboxSpecial extends MailboxBase {
            List<MailboxSpecialInfo> getItems();

            interface MailboxSpecialInfo {
                String getId();

                String getTitle();

                String getValue();
            }
        }

        interface MailboxEntry extends MailboxBase {
            List<Integer> getValues();

            Integer getPrimaryValue();

            Integer getSecondaryValue();
        }

        /** A "calendar_range" rule: shown between two dates. */
        interface MailboxDateRange extends MailboxBase {
            String getBegin();

            String getEnd();
        }

        /**
         * MailboxFolder, MailboxSpecial, MailboxEntry, MailboxDateRange and MailboxCounters all
         * extend this type, so every one of them can also be passed where a MailboxBase is taken.
         */
        interface MailboxBase extends MailboxVisitorResult {
            String getKey();

            String getValue();
        }

        /**
         * Counters redeclare the key/value pair of MailboxBase. A visitor reaches them through
         * their own visit overload.
         */
        interface MailboxCounters extends MailboxBase {
            /**
             * Redeclaring the same signatures adds no new methods, so one getKey and one getValue
             * in an implementation satisfy both this interface and MailboxBase.
             */
            String getKey();

            String getValue();

            Integer getMinValue();

            Integer getMaxValue();
        }

        interface MailboxVisitorResult {
            <T> T accept(MailboxVisitor<T> visitor);

            /**
             * Java picks the overload at compile time from the argument's static type. A
             * MailboxCounters passed as a MailboxCounters reaches visit(MailboxCounters), but the
             * same object passed as a MailboxBase reaches visit(MailboxBase). MailboxDateRange has
             * no overload of its own, so passing one selects visit(MailboxBase). Adding an
             * overload obliges every visitor implementation to supply it.
             */
            interface MailboxVisitor<T> {
                T visit(MailboxBase base);

                T visit(MailboxSpecial special);

                T visit(MailboxCounters counters);

                T visit(MailboxEntry entry);

                T visit(MailboxFolder folder);
            }
        }

        interface MailboxDetails {
            String getId();

            String getTitle();

            /**
             * Each of the five subtypes below, Full, Sync, Quota, Owner and Permissions, has its
             * own overload in ConfigElementVisitor.
             */
            List<MailboxDetailsVisitor> getElements();

            Boolean isEnabled();

            List<String> getTags();

            String getType();

            Boolean isVisible();

            List<MailboxDetailsStats> getStats();

            List<MailboxDetailsRecord> getRecords();

            String getDescription();

            String getIcon();

            String getUrl();

            String getColor();

            String getVersion();

            List<MailboxDetailsLabel> getLabels();

            interface MailboxDetailsFull extends MailboxDetailsVisitor {
                Integer getTotal();

                Integer getUsed();

                Integer getLimit();
            }

            interface MailboxDetailsSync extends MailboxDetailsVisitor {
                List<ConfigItemGroupEntry> getEntries();

                interface ConfigItemGroupEntry {
                    String getKey();

                    String getValue();

                    String getType();
                }
            }

            interface MailboxDetailsQuota extends MailboxDetailsVisitor {
                List<Integer> getValues();

                Integer getUsed();

                Integer getLimit();
            }

            interface MailboxDetailsOwner extends MailboxDetailsVisitor {
                String getId();

                String getName();
            }

            interface MailboxDetailsPermissions extends MailboxDetailsVisitor {
                String getId();

                String getName();

                Integer getLevel();

                Integer getMask();
            }

            interface MailboxDetailsVisitor {
                <T> T accept(ConfigElementVisitor<T> visitor);

                /**
                 * There is no overload that takes a bare MailboxDetailsVisitor. A new subtype
                 * therefore needs a matching overload here, or a visit call made with it as the
                 * argument will not compile.
                 */
                interface ConfigElementVisitor<T> {
                    T visit(MailboxDetailsOwner entry);

                    T visit(MailboxDetailsSync entry);

                    T visit(MailboxDetailsPermissions entry);

                    T visit(MailboxDetailsQuota entry);

                    T visit(MailboxDetailsFull entry);
                }
            }

            interface MailboxDetailsLabel {
                String getId();

                String getName();
            }

            interface MailboxDetailsRecord {
                String getId();

                FilterRuleDetails getFilterRule();

                String getName();

                String getType();

                String getAction();

                String getTarget();

                interface FilterRuleDetails {
                    String getId();

                    String getName();

                    FilterRuleOptions getOptions();

                    interface FilterRuleOptions {
                        String getField();

                        String getOperator();

                        String getValue();

                        String getFolder();

                        String getAction();

                        String getTarget();

                        /**
                         * One map per condition, so a condition's fields are looked up by string
                         * key rather than through typed getters.
                         */
                        List<Map<String, String>> getConditions();
                    }
                }
            }

            interface MailboxDetailsStats {
                String getId();

                String getName();

                Integer getCount();

                Integer getSize();
            }
        }
    }

    /**
     * Two getters return SessionFlags and two return SessionDetails. An object's type alone
     * doesn't tell which section it came from, so code that receives one has to learn that from
     * its caller.
     */
    interface SessionInfo {
        /** The "smartlock" section. */
        SessionFlags getSmartLock();

        /** The "account_manager" section. */
        SessionDetails getAccountManager();

        SessionFlags getSessionFlags();

        SessionDetails getSessionDetails();

        interface SessionDetails {
            Boolean isEnabled();

            List<String> getValues();

            List<String> getExtraValues();

            List<String> getDomains();

            List<String> getAccountTypes();
        }

        interface SessionFlags {
            Boolean isEnabled();
        }
    }
}
