/*
 * Declares the read-only application settings as an interface of getters, alongside the small
 * value types and enums that several getters return. Implementations supply every value, and
 * toJson turns the settings back into a JSON string. The nested helpers keep their own rules:
 * MassOperation parses names without regard to case, SoundKey matches JSON keys exactly, and
 * MetaThreadColors and MassOperationToolBarConfiguration cannot be changed after they are built.
 * Schedule groups its three settings behind a single accessor.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import github.ankushsachdeva.emojicon.v;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.BandwidthConstants;
import ru.pelraro.presentation.Plate;

public interface Configuration {

    /**
     * Holds the two colours returned by getColorsForMetaThread; both are fixed at construction and
     * there are no setters, so one instance can be shared freely.
     */
    class MetaThreadColors {
        private final int mBackgroundColor;
        private final int mForegroundColor;

        public MetaThreadColors(int backgroundColor, int foregroundColor) {
            mBackgroundColor = backgroundColor;
            mForegroundColor = foregroundColor;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public int getForegroundColor() {
            return mForegroundColor;
        }
    }

    /**
     * Returned per account by getMetaThreadStatusForAccount; the FORCE_ values are fixed choices,
     * while USE_UI_FLAG leaves the decision to a flag outside this interface.
     */
    enum MetaThreadStatus {
        FORCE_ENABLED,
        FORCE_DISABLED,
        USE_UI_FLAG
    }

    enum AdsManagement {
        NONE,
        CAN_DISABLE,
        CAN_BUY_SUBSCRIPTION
    }

    enum MassOperation {
        MARK_ALL_READ,
        EDIT,
        SELECT_ALL,
        DELETE_ALL,
        JUST_TEXT;

        /**
         * Upper-cases with Locale.ENGLISH so that "edit" becomes EDIT on every device; under a
         * Turkish default locale it would become "EDİT" and fail. An unknown name such as
         * "archive" makes valueOf throw IllegalArgumentException, and a null value throws
         * NullPointerException.
         */
        public static MassOperation from(@NonNull String value) {
            return MassOperation.valueOf(value.toUpperCase(Locale.ENGLISH));
        }
    }

    enum DKIMWarning {
        OFF,
        FAIL_ONLY,
        NOT_PASS
    }

    /**
     * Each constant carries the lowercase key used for it in JSON, which findByKey maps back to
     * the constant.
     */
    enum SoundKey {
        ERROR("error"),
        SEND("send"),
        SPAM("spam"),
        REMOVE("remove"),
        SELECT("select");

        private final String mJsonKey;

        SoundKey(String jsonKey) {
            mJsonKey = jsonKey;
        }

        public String getKey() {
            return mJsonKey;
        }

        @Nullable
        public static SoundKey findByKey(@NonNull String key) {
            SoundKey[] values = SoundKey.values();
            for (SoundKey key1 : values) {
                if (key1.getKey().equals(key)) {
                    return key1;
                }
            }
            return null;
        }
    }

    /**
     * Pairs one main mass operation with the operations placed in the overflow menu.
     */
    class MassOperationToolBarConfiguration {
        private final MassOperation mMainOperation;
        private final List<MassOperation> mOverflow;

        public MassOperationToolBarConfiguration(MassOperation mainOperation, @NonNull List<MassOperation> overflow) {
            mMainOperation = mainOperation;
            // The stored list is an unmodifiable view, so callers cannot change it through the
            // getter, but later changes to the list the constructor received still show through; a
            // null list throws NullPointerException here.
            mOverflow = Collections.unmodifiableList(overflow);
        }

        public MassOperation getMainOperation() {
            return mMainOperation;
        }

        public List<MassOperation> getOverflowOperations() {
            return mOverflow;
        }
    }

    String getBehaviorName();

    List<Long> getMetaThreadsFolderId();

    List<Long> getMassOpFolders();

    MetaThreadStatus getMetaThreadStatusForAccount(@NonNull String accountName);

    boolean isFirebasePerformanceAvailable();

    /**
     * Null means no colours are set for this meta thread id, so callers must supply their own
     * defaults.
     */
    @Nullable
    MetaThreadColors getColorsForMetaThread(long id);

    MailItemTransactionCategory[] getTransactionCategoriesForSearch();

    long getOutDatePeriod();

    long getServerQuotationTrashold();

    DKIMWarning getDkimWarning();

    List<String> getAccountManagerTypesForSignInSuggests();

    List<String> getDomainsForSignInSuggests();

    Set<String> getEnabledAssertionsSet();

    boolean hasEnabledSounds();

    Collection<SoundKey> getEnabledSounds();


    /**
     * Groups three related settings so they are read together through getSchedule.
     */
    public interface Schedule {

        boolean isEnabled();

        String getDefaultTab();

        long getDelay();

    }

    /**
     * Implementations must return a collection, possibly empty, and never null.
     */
    @NonNull
    Collection<String> getNewApiConfig();

    String getProvidersInfo();

    String getSecuritySettingsUrl();

    List<String> getSubscriptionList();

    Map<String, Pattern> getTrustedUrls();

    public BandwidthConstants getBandwidthConstants();

    long getIssueTime();

    List<v> getStickers();

    public List<Distributor> getAllDistributors();

    Schedule getSchedule();

    /**
     * Serialises the settings this instance holds as JSON text.
     */
    String toJson();

    boolean isMsgBodyAdBlockEnabled();

    boolean isUsingJsCalculatedHeight();

    boolean isAutoBlockQuoteEnabled();

    String getDkimMoreUrl();

    boolean isShrinkEnabled();

    boolean isMassOperationsEnabled();

    /**
     * Paired with getMassOpConfigWithoutUnread; callers choose between the two toolbar layouts.
     */
    MassOperationToolBarConfiguration getMassOpConfigWithUnread();

    MassOperationToolBarConfiguration getMassOpConfigWithoutUnread();

    boolean isSmartLockEnabled();

    Collection<DrawableResEntry> getDrawables();

    Collection<Plate> getPlates();

    Collection<StringResEntry> getStrings();

    String getMinSupportedSBrowserVersion();

    boolean isLightModeEnabled();

    AdsManagement getAllowedAdsManagement();

    boolean isAllowedRegistrationWithoutPhone();

    boolean isPushActionIconAllowed();

    int getDrawerScrollAngle();

    boolean isCloudUploadEnabled();

    boolean isMoneyTransferEnabled();

    boolean isAccountManagerEnabled();

    boolean isAddContactFooterEnabled();

    boolean isCounterBadgeEnabled();

    boolean isCheckFacebookInstalled();

    boolean isWebViewMixedSourcesEnabled();

    int getConnectionSamplingPeriodSeconds();

    int getLocalPushesFetchPeriodSeconds();
    public boolean isSmartReplyEnabled();

    boolean isPushMarkReadSingleAllowed();

    boolean isMetaThreadsNewCounterEnabled();

    boolean isUnsubscribeEnabled();

    boolean isSubmitFormEnabled();

    boolean isLibverifyEnabled();

    boolean isRadarStatsEnabled();

    boolean isLogsInCrashReportEnabled();

    boolean isResourcesOverridden();
    public boolean isPersonalDataProcessingDenialVisible();
    boolean isUserDataRefreshEnabled();
}
