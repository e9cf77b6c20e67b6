/*
 * Wraps another Configuration, answering most calls by passing them straight to it, but overriding
 * a few values from the default shared preferences or with fixed values. Preference-driven
 * overrides cover light mode, the local push fetch period (read through SettingsActivity), the
 * forced new request strategies, money transfer and mock stickers. Fixed overrides always enable
 * logs in crash reports, add a "test" assertion and add one trusted URL pattern. Preferences are
 * read again on every call, so a changed setting shows up at the next query without rebuilding the
 * wrapper.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import github.ankushsachdeva.emojicon.v;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.BandwidthConstants;
import ru.pelraro.config.BannerBinder;
import ru.pelraro.config.mapper.StickerMapper;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.impl.HttpTransportComposite;
import ru.pelraro.presentation.Plate;

public class TestingOverrideConfigurationWrapper implements Configuration {

    /**
     * Names returned by getNewApiConfig when the new transport is forced; taking them from name()
     * keeps them matched to the enum constants.
     */
    private static final String[] API_REQUESTS = new String[]{
            HttpTransportComposite.ResolveTransportStrategy.MESSAGES_SEARCH.name(),
            HttpTransportComposite.ResolveTransportStrategy.MESSAGES_SEND.name()};

    private Configuration mWrappedConfiguration;
    private Context mContext;

    /**
     * Public boolean preference keys; writing them in the default shared preferences changes what
     * this wrapper returns on its next call.
     */
    public static final String KEY_PREF_FORCE_NEW_SEND_API = "force_new_send_api";
    public static final String KEY_PREF_MONEY_SEND_ENABLED = "money_send";
    public static final String KEY_PREF_MOCK_STICKERS = "use_mock_stickers";

    public TestingOverrideConfigurationWrapper(Configuration wrappedConfiguration, Context context) {
        mWrappedConfiguration = wrappedConfiguration;
        // Keeps the application context rather than the passed one, so preference reads later
        // don't depend on the lifetime of the caller's context.
        mContext = context.getApplicationContext();
    }

    /**
     * Gives access to the wrapped configuration, whose values carry none of this wrapper's
     * overrides.
     */
    public Configuration getOriginalConfiguration() {
        return mWrappedConfiguration;
    }

    @Override
    public boolean isSmartLockEnabled() {
        return mWrappedConfiguration.isSmartLockEnabled();
    }

    @Override
    public boolean isAccountManagerEnabled() {
        return mWrappedConfiguration.isAccountManagerEnabled();
    }

    @Override
    public boolean isLightModeEnabled() {
        // The preference is ORed with the wrapped value, so it can only switch light mode on; with
        // the preference false the wrapped value decides.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("light_mode_enabled_override", false) || mWrappedConfiguration.isLightModeEnabled();
    }

    @Override
    public List<String> getDomainsForSignInSuggests() {
        return mWrappedConfiguration.getDomainsForSignInSuggests();
    }

    @Override
    public List<String> getAccountManagerTypesForSignInSuggests() {
        return mWrappedConfiguration.getAccountManagerTypesForSignInSuggests();
    }

    @Override
    public int getLocalPushesFetchPeriodSeconds() {
        // Only a positive value from settings wins: 60 returns 60, while 0 or a negative value
        // falls back to the wrapped period.
        int fetchPeriodSeconds = SettingsActivity.getLocalPushesFetchPeriodSeconds(mContext);
        return fetchPeriodSeconds > 0 ? fetchPeriodSeconds : mWrappedConfiguration.getLocalPushesFetchPeriodSeconds();
    }

    @Override
    public boolean isUnsubscribeEnabled() {
        return mWrappedConfiguration.isUnsubscribeEnabled();
    }

    @Override
    public boolean isCounterBadgeEnabled() {
        return mWrappedConfiguration.isCounterBadgeEnabled();
    }

    @Override
    public boolean isCheckFacebookInstalled() {
        return mWrappedConfiguration.isCheckFacebookInstalled();
    }

    @Override
    public boolean isAddContactFooterEnabled() {
        return mWrappedConfiguration.isAddContactFooterEnabled();
    }

    @Override
    @NonNull
    public Collection<String> getNewApiConfig() {
        // When forced, returns a fixed-size list backed by API_REQUESTS holding the two strategy
        // names, ignoring whatever the wrapped configuration lists.
        return isTornadoTransportForced(mContext) ? Arrays.asList(API_REQUESTS) : mWrappedConfiguration.getNewApiConfig();
    }

    @Override
    public MailItemTransactionCategory[] getTransactionCategoriesForSearch() {
        return mWrappedConfiguration.getTransactionCategoriesForSearch();
    }

    /**
     * Static so code without a wrapper instance can check the same flag; defaults to false when
     * the key was never written.
     */
    public static boolean isTornadoTransportForced(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_FORCE_NEW_SEND_API, false);
    }

    @Override
    public Collection<Plate> getPlates() {
        return mWrappedConfiguration.getPlates();
    }

    @Override
    public Collection<StringResEntry> getStrings() {
        return mWrappedConfiguration.getStrings();
    }

    @Override
    public Collection<DrawableResEntry> getDrawables() {
        return mWrappedConfiguration.getDrawables();
    }

    @Override
    public boolean isLibverifyEnabled() {
        return mWrappedConfiguration.isLibverifyEnabled();
    }

    @Override
    public AdsManagement getAllowedAdsManagement() {
        return mWrappedConfiguration.getAllowedAdsManagement();
    }

    @Override
    public String getBehaviorName() {
        return mWrappedConfiguration.getBehaviorName();
    }

    @Override
    public int getConnectionSamplingPeriodSeconds() {
        return mWrappedConfiguration.getConnectionSamplingPeriodSeconds();
    }

    @Override
    public BandwidthConstants getBandwidthConstants() {
        return mWrappedConfiguration.getBandwidthConstants();
    }

    @Override
    public boolean isMsgBodyAdBlockEnabled() {
        return mWrappedConfiguration.isMsgBodyAdBlockEnabled();
    }

    @Override
    public boolean isLogsInCrashReportEnabled() {
        // Always true here, whatever the wrapped configuration says.
        return true;
    }

    @Override
    public boolean isUserDataRefreshEnabled() {
        return mWrappedConfiguration.isUserDataRefreshEnabled();
    }

    @Override
    public Schedule getSchedule() {
        return mWrappedConfiguration.getSchedule();
    }

    @Override
    public Set<String> getEnabledAssertionsSet() {
        // Copies the wrapped set into a new HashSet before adding "test", so the set returned by
        // the wrapped configuration is not changed by this method.
        HashSet<String> set = new HashSet<>(mWrappedConfiguration.getEnabledAssertionsSet());
        set.add("test");
        return set;
    }

    @Override
    public Map<String, Pattern> getTrustedUrls() {
        // Adds the "FinePayments" entry to the map returned by the wrapped configuration and
        // returns that same map object.
        Map<String, Pattern> trustedUrls = mWrappedConfiguration.getTrustedUrls();
        trustedUrls.put("FinePayments", Pattern.compile("https://redirect\\.provider\\.example/.*/fines\\.provider\\.example"));
        return trustedUrls;
    }

    @Override
    public boolean isShrinkEnabled() {
        return mWrappedConfiguration.isShrinkEnabled();
    }

    @Override
    public String getMinSupportedSBrowserVersion() {
        return mWrappedConfiguration.getMinSupportedSBrowserVersion();
    }

    @Override
    public boolean isCloudUploadEnabled() {
        return mWrappedConfiguration.isCloudUploadEnabled();
    }

    @Override
    public boolean isMoneyTransferEnabled() {
        // Uses the wrapped value as the default, so a stored preference overrides it in either
        // direction, and with no stored value the wrapped value is returned.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(KEY_PREF_MONEY_SEND_ENABLED, mWrappedConfiguration.isMoneyTransferEnabled());
    }

    @Override
    public List<v> getStickers() {
        // With mock stickers on, builds new sticker packs from PredefinedStickers on each call
        // instead of asking the wrapped configuration.
        return useMockStickers() ? new StickerMapper().toStickerPacks(PredefinedStickers.getStickers(new BannerBinder())) : mWrappedConfiguration.getStickers();
    }

    private boolean useMockStickers() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(KEY_PREF_MOCK_STICKERS, false);
    }

    @Override
    public DKIMWarning getDkimWarning() {
        return mWrappedConfiguration.getDkimWarning();
    }

    @Override
    public String getDkimMoreUrl() {
        return mWrappedConfiguration.getDkimMoreUrl();
    }

    @Override
    public Collection<SoundKey> getEnabledSounds() {
        return mWrappedConfiguration.getEnabledSounds();
    }

    @Override
    public boolean hasEnabledSounds() {
        return mWrappedConfiguration.hasEnabledSounds();
    }

    @Override
    public int getDrawerScrollAngle() {
        return mWrappedConfiguration.getDrawerScrollAngle();
    }

    @Override
    public boolean isPersonalDataProcessingDenialVisible() {
        return mWrappedConfiguration.isPersonalDataProcessingDenialVisible();
    }

    @Override
    public boolean isFirebasePerformanceAvailable() {
        return mWrappedConfiguration.isFirebasePerformanceAvailable();
    }

    @Override
    public long getOutDatePeriod() {
        return mWrappedConfiguration.getOutDatePeriod();
    }

    @Override
    public long getIssueTime() {
        return mWrappedConfiguration.getIssueTime();
    }

    @Override
    public String toJson() {
        return mWrappedConfiguration.toJson();
    }

    @Override
    public boolean isWebViewMixedSourcesEnabled() {
        return mWrappedConfiguration.isWebViewMixedSourcesEnabled();
    }

    @Override
    public List<String> getSubscriptionList() {
        return mWrappedConfiguration.getSubscriptionList();
    }

    @Override
    public List<Distributor> getAllDistributors() {
        return mWrappedConfiguration.getAllDistributors();
    }

    @Override
    public boolean isAutoBlockQuoteEnabled() {
        return mWrappedConfiguration.isAutoBlockQuoteEnabled();
    }

    @Override
    public long getServerQuotationTrashold() {
        return mWrappedConfiguration.getServerQuotationTrashold();
    }

    @Override
    public boolean isSmartReplyEnabled() {
        return mWrappedConfiguration.isSmartReplyEnabled();
    }

    @Override
    public String getProvidersInfo() {
        return mWrappedConfiguration.getProvidersInfo();
    }

    @Nullable
    @Override
    public MetaThreadColors getColorsForMetaThread(long accountId) {
        // The wrapped result is returned as is, so a null from the wrapped configuration reaches
        // the caller, as the @Nullable marks.
        return mWrappedConfiguration.getColorsForMetaThread(accountId);
    }

    @Override
    public MetaThreadStatus getMetaThreadStatusForAccount(@NonNull String s) {
        return mWrappedConfiguration.getMetaThreadStatusForAccount(s);
    }

    @Override
    public List<Long> getMetaThreadsFolderId() {
        return mWrappedConfiguration.getMetaThreadsFolderId();
    }

    @Override
    public boolean isMetaThreadsNewCounterEnabled() {
        return mWrappedConfiguration.isMetaThreadsNewCounterEnabled();
    }

    @Override
    public boolean isMassOperationsEnabled() {
        return mWrappedConfiguration.isMassOperationsEnabled();
    }

    @Override
    public MassOperationToolBarConfiguration getMassOpConfigWithUnread() {
        return mWrappedConfiguration.getMassOpConfigWithUnread();
    }

    @Override
    public MassOperationToolBarConfiguration getMassOpConfigWithoutUnread() {
        return mWrappedConfiguration.getMassOpConfigWithoutUnread();
    }

    @Override
    public List<Long> getMassOpFolders() {
        return mWrappedConfiguration.getMassOpFolders();
    }

    @Override
    public boolean isUsingJsCalculatedHeight() {
        return mWrappedConfiguration.isUsingJsCalculatedHeight();
    }

    @Override
    public boolean isSubmitFormEnabled() {
        return mWrappedConfiguration.isSubmitFormEnabled();
    }

    @Override
    public boolean isRadarStatsEnabled() {
        return mWrappedConfiguration.isRadarStatsEnabled();
    }

    @Override
    public boolean isAllowedRegistrationWithoutPhone() {
        return mWrappedConfiguration.isAllowedRegistrationWithoutPhone();
    }

    @Override
    public String getSecuritySettingsUrl() {
        return mWrappedConfiguration.getSecuritySettingsUrl();
    }

    @Override
    public boolean isPushMarkReadSingleAllowed() {
        return mWrappedConfiguration.isPushMarkReadSingleAllowed();
    }

    @Override
    public boolean isPushActionIconAllowed() {
        return mWrappedConfiguration.isPushActionIconAllowed();
    }

    @Override
    public boolean isResourcesOverridden() {
        return mWrappedConfiguration.isResourcesOverridden();
    }

    @Override
    public String toString() {
        // Prints only the wrapped configuration, so two wrappers around equal-looking
        // configurations print the same.
        return "TestingOverrideConfigurationWrapper{" +
                "mWrappedConfiguration=" + mWrappedConfiguration +
                '}';
    }
}
