/*
 * Turns one AuthInfo into a flat Configuration object. The constructor reads the settings once:
 * structured sections go through dedicated mapper objects, and plain flags, numbers, strings and
 * lists are copied straight into fields. The getters then return those stored values with no
 * further work. Issue time and JSON text are the only values that change after construction; they
 * stay 0 and null until setIssueTime and setJson are called. Plates are built with the
 * ConfigurationStorageProvider passed in, so their storage comes from that provider.
 */
package ru.pelraro.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import github.ankushsachdeva.emojicon.v;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.BandwidthConstants;
import ru.pelraro.config.mapper.AdsManagementMapper;
import ru.pelraro.config.mapper.BandwidthMapper;
import ru.pelraro.config.mapper.DistributorMapper;
import ru.pelraro.config.mapper.DkimWarningMapper;
import ru.pelraro.config.mapper.DrawablesMapper;
import ru.pelraro.config.mapper.LocalPushesMapper;
import ru.pelraro.config.mapper.MassOpConfigWithUnreadMapper;
import ru.pelraro.config.mapper.MassOpConfigWithoutUnreadMapper;
import ru.pelraro.config.mapper.MetaThreadColorsMapper;
import ru.pelraro.config.mapper.MetaThreadConfigMapper;
import ru.pelraro.config.mapper.NewApiConfigMapper;
import ru.pelraro.config.mapper.PatternMapper;
import ru.pelraro.config.mapper.PlateMapper;
import ru.pelraro.config.mapper.ScheduleMapper;
import ru.pelraro.config.mapper.SoundKeyMapper;
import ru.pelraro.config.mapper.StickerMapper;
import ru.pelraro.config.mapper.StringResMapper;
import ru.pelraro.config.mapper.TransactionCategoryMapper;
import ru.pelraro.mailapp.AppSettingsImpl;
import ru.pelraro.mailapp.AuthInfo;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Distributor;
import ru.pelraro.mailbox.content.DrawableResEntry;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.StringResEntry;
import ru.pelraro.presentation.Plate;

public class MailAppConfiguration implements Configuration {

	/**
	 * Holds the categories parsed from settings. Callers only ever receive copies of this array,
	 * through getTransactionCategoriesForSearch.
	 */
	private MailItemTransactionCategory[] transactionCategoriesForSearch;

	/**
	 * The constructor reads the settings, sign-in settings, resources, meta-thread and
	 * mass-operation sections of authInfo through chained getter calls with no null checks, so
	 * each of those sections must be non-null. Each mapper is created fresh, used once and not
	 * kept.
	 */
	public MailAppConfiguration(AuthInfo authInfo, ConfigurationStorageProvider storageProvider) {
        AuthInfo.SettingsInfo settingsInfo = authInfo.getSettings();

        // The ads-management and bandwidth mappers receive the whole settings object rather than a
        // single section, so they can draw on any setting.
        this.allowedAdsManagement = new AdsManagementMapper().map(settingsInfo);
        this.drawables = new DrawablesMapper().map(authInfo.getResources().getDrawables());
        this.strings = new StringResMapper().toStringResEntries(authInfo.getResources().getStrings());

		// The categories are parsed into an array once, here; later reads copy this array rather
		// than parsing again.
		this.transactionCategoriesForSearch = new TransactionCategoryMapper().parseCategories(settingsInfo.getTransactionCategories());
		// Trusted URL patterns are compiled once at construction, and getTrustedUrls returns this
		// same map of compiled Patterns.
		this.trustedUrls = new PatternMapper().compilePatterns(authInfo.getTrustedUrls());
		this.schedule = new ScheduleMapper().toSchedule(settingsInfo.getSchedule());
		this.soundKeys = new SoundKeyMapper().toSoundKeys(settingsInfo.getSounds());
		this.bandwidthConstants = new BandwidthMapper().map(settingsInfo);
		this.stickers = new StickerMapper().toStickerPacks(authInfo.getStickers());
		this.dkimWarning = new DkimWarningMapper().map(settingsInfo.getDkimWarning());
		this.newApiConfig = new NewApiConfigMapper().map(settingsInfo.getNewApiConfig());
		// Copying into a HashSet collapses duplicate assertion names, so [a, a, b] becomes {a, b}.
		// The set is independent of the source list, but a null list would make the HashSet
		// constructor throw.
		this.enabledAssertionsSet = new HashSet<>(settingsInfo.getEnabledAssertions());
        // The plate mapper is the only mapper given the storage provider, which lets each created
        // plate be backed by provider storage.
        this.plates = new PlateMapper(storageProvider).createPlates(authInfo.getPlates());

        // The local-pushes section is reduced to a single period in seconds, which is stored as an
        // int.
        this.localPushesFetchPeriodSeconds = new LocalPushesMapper().map(settingsInfo.getLocalPushes());
        this.distributors = new DistributorMapper().map(settingsInfo.getDistributors());
        // From this line to the meta-thread section, values are copied directly from authInfo
        // getters with no mapping, so each field keeps the type its getter returns.
        this.unsubscribeEnabled = authInfo.getSettings().isUnsubscribeEnabled();
        this.counterBadgeEnabled = authInfo.getSettings().isCounterBadgeEnabled();
        this.checkFacebookInstalled = authInfo.getSettings().isCheckFacebookInstalled();
        this.addContactFooterEnabled = authInfo.getSettings().isAddContactFooterEnabled();
        this.libverifyEnabled = authInfo.getSettings().isLibverifyEnabled();
        this.behaviorName = authInfo.getBehaviorName();
        this.connectionSamplingPeriodSeconds = authInfo.getSettings().getConnectionSamplingPeriodSeconds();
        this.logsInCrashReportEnabled = authInfo.getSettings().isLogsInCrashReportEnabled();
        this.msgBodyAdBlockEnabled = authInfo.getSettings().isMsgBodyAdBlockEnabled();
        this.userDataRefreshEnabled = authInfo.getSettings().isUserDataRefreshEnabled();
        this.shrinkEnabled = authInfo.getSettings().isShrinkEnabled();
        this.minSupportedSBrowserVersion = authInfo.getSettings().getMinSupportedSBrowserVersion();
        this.cloudUploadEnabled = authInfo.getSettings().isCloudUploadEnabled();
        this.moneyTransferEnabled = authInfo.getSettings().isMoneyTransferEnabled();
        this.drawerScrollAngle = authInfo.getSettings().getDrawerScrollAngle();
        this.firebasePerformanceEnabled = authInfo.getSettings().isFirebasePerformanceEnabled();
        this.outDatePeriod = authInfo.getSettings().getOutDatePeriod();
        this.personalDataProcessingDenialVisible = authInfo.getSettings().isPersonalDataProcessingDenialVisible();
        this.webViewMixedSourcesEnabled = authInfo.getSettings().isWebViewMixedSourcesEnabled();
        this.subscriptionList = authInfo.getSettings().getSubscriptionList();
        this.dkimMoreUrl = authInfo.getSettings().getDkimMoreUrl();
        this.autoBlockQuoteEnabled = authInfo.getSettings().isAutoBlockQuoteEnabled();
        this.serverQuotationTrashold = authInfo.getSettings().getServerQuotationTrashold();
        this.smartReplyEnabled = authInfo.getSettings().isSmartReplyEnabled();
		// The smart-lock and account-manager values come from the separate sign-in settings, not
		// from the general settings used above.
		this.smartLockEnabled = authInfo.getSignInSettings().getSmartLock().isEnabled();
		this.accountManagerEnabled = authInfo.getSignInSettings().getAccountManager().isEnabled();
		this.lightModeEnabled = authInfo.getSettings().isLightModeEnabled();
		// The domains and account types both come from the same account-manager section as the
		// accountManagerEnabled flag.
		this.domainsForSignInSuggests = authInfo.getSignInSettings().getAccountManager().getDomains();
		this.accountManagerTypesForSignInSuggests = authInfo.getSignInSettings().getAccountManager().getAccountTypes();
		this.providersInfo = authInfo.getProvidersInfo();
        this.usingJsCalculatedHeight = authInfo.getSettings().isUsingJsCalculatedHeight();
        this.submitFormEnabled = authInfo.getSettings().isSubmitFormEnabled();
        this.radarStatsEnabled = authInfo.getSettings().isRadarStatsEnabled();
        this.allowedRegistrationWithoutPhone = authInfo.getSettings().isAllowedRegistrationWithoutPhone();
        this.securitySettingsUrl = authInfo.getSettings().getSecuritySettingsUrl();
        this.pushMarkReadSingleAllowed = authInfo.getSettings().isPushMarkReadSingleAllowed();
        this.pushActionIconAllowed = authInfo.getSettings().isPushActionIconAllowed();
        // The colours and the status resolver are both built from the same meta-thread section.
        // The colours are keyed by long ids for getColorsForMetaThread, and the resolver decides
        // the status per account name.
        this.metaThreadColors = new MetaThreadColorsMapper().map(settingsInfo.getMetaThreads());
        this.metaThreadStatusResolver = new MetaThreadConfigMapper().toMetaThreadConfig(settingsInfo.getMetaThreads());
        this.metaThreadsFolderIds =  authInfo.getSettings().getMetaThreads().getFolderIds();
        this.metaThreadsNewCounterEnabled = authInfo.getSettings().getMetaThreads().isNewCounterEnabled();
        this.resourcesOverridden = authInfo.getResources().isOverridden();
        this.massOperationsEnabled = authInfo.getSettings().getMassOperations().isEnabled();
        // The same toolbar configuration is mapped twice, by two different mappers, into a
        // with-unread variant and a without-unread variant.
        this.massOpConfigWithUnread = new MassOpConfigWithUnreadMapper().map(authInfo.getSettings().getMassOperations().getToolBarConfig());
        this.massOpConfigWithoutUnread = new MassOpConfigWithoutUnreadMapper().map(authInfo.getSettings().getMassOperations().getToolBarConfig());
        // unmodifiableList wraps the settings list without copying it, so later changes to that
        // underlying list show through this view.
        this.massOpFolders = Collections.unmodifiableList(authInfo.getSettings().getMassOperations().getFolders());
    }

	/**
	 * Builds a configuration from a freshly constructed AppSettingsImpl, used as the AuthInfo, and
	 * the given storage provider.
	 */
	public static MailAppConfiguration create(ConfigurationStorageProvider store) {
		return new MailAppConfiguration(new AppSettingsImpl(), store);
	}

	@Override
	public boolean isSmartLockEnabled() {
		return smartLockEnabled;
	}

	@Override
	public boolean isAccountManagerEnabled() {
		return accountManagerEnabled;
	}

	@Override
	public boolean isLightModeEnabled() {
		return lightModeEnabled;
	}

	@Override
	public List<String> getDomainsForSignInSuggests() {
		return domainsForSignInSuggests;
	}

	@Override
	public List<String> getAccountManagerTypesForSignInSuggests() {
		return accountManagerTypesForSignInSuggests;
	}

	@Override
	public int getLocalPushesFetchPeriodSeconds() {
		return localPushesFetchPeriodSeconds;
	}

	@Override
	public boolean isUnsubscribeEnabled() {
		return unsubscribeEnabled;
	}

	@Override
	public boolean isCounterBadgeEnabled() {
		return counterBadgeEnabled;
	}

	@Override
	public boolean isCheckFacebookInstalled() {
		return checkFacebookInstalled;
	}

	@Override
	public boolean isAddContactFooterEnabled() {
		return addContactFooterEnabled;
	}

    @Override
    public Collection<Plate> getPlates() {
        return plates;
    }

    @Override
	public Collection<StringResEntry> getStrings() {
		return strings;
	}

	@Override
	public Collection<DrawableResEntry> getDrawables() {
		return drawables;
	}

	@Override
	public boolean isLibverifyEnabled() {
		return libverifyEnabled;
	}

	@Override
	public Configuration.AdsManagement getAllowedAdsManagement() {
		return allowedAdsManagement;
	}

	@Override
	public String getBehaviorName() {
		return behaviorName;
	}

	@Override
	public int getConnectionSamplingPeriodSeconds() {
		return connectionSamplingPeriodSeconds;
	}

	@Override
	public BandwidthConstants getBandwidthConstants() {
		return bandwidthConstants;
	}

	@Override
	public boolean isLogsInCrashReportEnabled() {
		return logsInCrashReportEnabled;
	}

	@Override
	public boolean isMsgBodyAdBlockEnabled() {
		return msgBodyAdBlockEnabled;
	}

	@Override
	public boolean isUserDataRefreshEnabled() {
		return userDataRefreshEnabled;
	}

	@Override
	public boolean isShrinkEnabled() {
		return shrinkEnabled;
	}

	@Override
	public Schedule getSchedule() {
		return schedule;
	}

	@Override
	public String getMinSupportedSBrowserVersion() {
		return minSupportedSBrowserVersion;
	}

	@Override
	public boolean isCloudUploadEnabled() {
		return cloudUploadEnabled;
	}

	@Override
	public boolean isMoneyTransferEnabled() {
		return moneyTransferEnabled;
	}

	@Override
	public Collection<SoundKey> getEnabledSounds() {
		return soundKeys;
	}

	/**
	 * Returns true when at least one sound key was mapped. soundKeys must be non-null, since
	 * isEmpty is called on it directly.
	 */
	@Override
	public boolean hasEnabledSounds() {
		return !soundKeys.isEmpty();
	}

	@Override
	public int getDrawerScrollAngle() {
		return drawerScrollAngle;
	}

	@Override
	public boolean isFirebasePerformanceAvailable() {
		// Reports the firebasePerformanceEnabled flag read from the settings.
		return firebasePerformanceEnabled;
	}

	/**
	 * The stored int is widened to long on return, so the value is unchanged.
	 */
	@Override
	public long getOutDatePeriod() {
		return outDatePeriod;
	}

	@Override
	public boolean isPersonalDataProcessingDenialVisible() {
		return personalDataProcessingDenialVisible;
	}

	/**
	 * Returns 0 until setIssueTime has been called; the constructor never sets this value.
	 */
	@Override
	public long getIssueTime() {
		return issueTime;
	}

	/**
	 * Returns the text stored by setJson, not a serialization of the fields, and returns null if
	 * setJson was never called.
	 */
	@Override
	public String toJson() {
		return json;
	}

	@Override
	public boolean isWebViewMixedSourcesEnabled() {
		return webViewMixedSourcesEnabled;
	}

	@Override
	public List<String> getSubscriptionList() {
		return subscriptionList;
	}

	/**
	 * Both setters change values that equals and hashCode use. Call them before the object is
	 * placed in a hashed collection or compared.
	 */
	public void setJson(String json) {
		this.json = json;
	}

	public void setIssueTime(long issueTime) {
		this.issueTime = issueTime;
	}

	private boolean unsubscribeEnabled;
	private boolean counterBadgeEnabled;
	private boolean checkFacebookInstalled;
	private boolean addContactFooterEnabled;
    private Collection<Plate> plates;
	private Collection<StringResEntry> strings;
	private Collection<DrawableResEntry> drawables;
	private Configuration.AdsManagement allowedAdsManagement;
	private BandwidthConstants bandwidthConstants;
	private Schedule schedule;
	private String minSupportedSBrowserVersion;

	private boolean libverifyEnabled;
	private boolean resourcesOverridden;

	private String behaviorName;
	private int connectionSamplingPeriodSeconds;
	private boolean logsInCrashReportEnabled;
	private boolean msgBodyAdBlockEnabled;
	private int localPushesFetchPeriodSeconds;
	private boolean userDataRefreshEnabled;
	private boolean shrinkEnabled;
	private List<Distributor> distributors;

	private boolean cloudUploadEnabled;
	private boolean moneyTransferEnabled;
	private Set<SoundKey> soundKeys;
	private int drawerScrollAngle;
	private boolean firebasePerformanceEnabled;
	/**
	 * Stored as int; getOutDatePeriod widens it to long.
	 */
	private int outDatePeriod;
	private boolean personalDataProcessingDenialVisible;
	private boolean webViewMixedSourcesEnabled;
	private List<String> subscriptionList;
	private String dkimMoreUrl;
	private boolean autoBlockQuoteEnabled;
	/**
	 * Stored as int; getServerQuotationTrashold widens it to long.
	 */
	private int serverQuotationTrashold;
	private boolean smartReplyEnabled;
	private List<v> stickers;
	private boolean smartLockEnabled;
	private boolean accountManagerEnabled;
	private boolean lightModeEnabled;
	private List<String> domainsForSignInSuggests;
	private List<String> accountManagerTypesForSignInSuggests;
	/**
	 * Default used until setIssueTime is called.
	 */
	private long issueTime = 0;
	/**
	 * Null until setJson is called. equals and hashCode treat null as a normal value.
	 */
	private String json = null;
	private String providersInfo;
	private boolean usingJsCalculatedHeight;
    private boolean submitFormEnabled;
	private boolean radarStatsEnabled;
	private boolean allowedRegistrationWithoutPhone;
	private String securitySettingsUrl;
    private Collection<String> newApiConfig;
	private boolean pushMarkReadSingleAllowed;

	private boolean pushActionIconAllowed;
	/**
	 * Colours keyed by long ids, as produced by MetaThreadColorsMapper. A lookup of an absent id
	 * yields null.
	 */
	private LongSparseArray<MetaThreadColors> metaThreadColors;
	private MetaThreadStatusResolver metaThreadStatusResolver;
	private List<Long> metaThreadsFolderIds;
	private boolean metaThreadsNewCounterEnabled;
	private boolean massOperationsEnabled;
    private Configuration.MassOperationToolBarConfiguration massOpConfigWithUnread;
    private Configuration.MassOperationToolBarConfiguration massOpConfigWithoutUnread;

	@Override
	@NonNull
	public Collection<String> getNewApiConfig() {
		return newApiConfig;
	}

	@Override
	public MailItemTransactionCategory[] getTransactionCategoriesForSearch() {
		// Returns a shallow copy, so callers can reorder or replace entries without touching the
		// stored array, though the elements themselves are shared. An empty array yields an empty
		// copy; a null array would throw.
		return Arrays.copyOf(transactionCategoriesForSearch, transactionCategoriesForSearch.length);
	}

	@Override
	public Set<String> getEnabledAssertionsSet() {
		return enabledAssertionsSet;
	}

	@Override
	public Map<String, Pattern> getTrustedUrls() {
		return trustedUrls;
	}

	private Set<String> enabledAssertionsSet;
	private Map<String, Pattern> trustedUrls;

	@Override
	public List<v> getStickers() {
		return stickers;
	}

	@Override
	public DKIMWarning getDkimWarning() {
		return dkimWarning;
	}

	private DKIMWarning dkimWarning;

	@Override
	public String getDkimMoreUrl() {
		return dkimMoreUrl;
	}

	@Override
	public boolean isAutoBlockQuoteEnabled() {
		return autoBlockQuoteEnabled;
	}

	@Override
	public long getServerQuotationTrashold() {
		return serverQuotationTrashold;
	}

	@Override
	public boolean isSmartReplyEnabled() {
		return smartReplyEnabled;
	}

	@Override
	public List<Distributor> getAllDistributors() {
		// Builds a new read-only view on each call. The view reflects the mapper's list rather
		// than a snapshot of it.
		return Collections.unmodifiableList(distributors);
	}

	@Override
	public String getProvidersInfo() {
		return providersInfo;
	}

	@Override
	public boolean isUsingJsCalculatedHeight() {
		return usingJsCalculatedHeight;
	}

    @Override
    public boolean isSubmitFormEnabled() {
        return submitFormEnabled;
    }

	@Override
	public boolean isRadarStatsEnabled() {
		return radarStatsEnabled;
	}

	@Override
	public boolean isAllowedRegistrationWithoutPhone() {
		return allowedRegistrationWithoutPhone;
	}

	@Override
	public String getSecuritySettingsUrl() {
		return securitySettingsUrl;
	}

	@Override
	public boolean isPushMarkReadSingleAllowed() {
		return pushMarkReadSingleAllowed;
	}

	@Override
	public boolean isPushActionIconAllowed() {
		return pushActionIconAllowed;
	}

	@Override
	public boolean isResourcesOverridden() {
		return resourcesOverridden;
	}

	@Nullable
	@Override
	public MetaThreadColors getColorsForMetaThread(long messageId) {
		// LongSparseArray.get returns null for an id with no entry, which is why this method is
		// marked Nullable.
		return metaThreadColors.get(messageId);
	}

	@Override
	public MetaThreadStatus getMetaThreadStatusForAccount(@NonNull String name) {
		// Delegates to the resolver built from the meta-thread settings; see
		// MetaThreadStatusResolver for how the domain is matched.
		return metaThreadStatusResolver.resolveStatus(name);
	}

	@Override
	public List<Long> getMetaThreadsFolderId() {
		return metaThreadsFolderIds;
	}

	@Override
	public boolean isMetaThreadsNewCounterEnabled() {
		return metaThreadsNewCounterEnabled;
	}

	@Override
	public boolean isMassOperationsEnabled() {
		return massOperationsEnabled;
	}

	@Override
	public MassOperationToolBarConfiguration getMassOpConfigWithUnread() {
		return massOpConfigWithUnread;
	}

	@Override
	public MassOperationToolBarConfiguration getMassOpConfigWithoutUnread() {
		return massOpConfigWithoutUnread;
	}

	private List<Long> massOpFolders;

	@Override
	public List<Long> getMassOpFolders() {
		return massOpFolders;
	}

	/**
	 * Equality covers only the fields checked below; stickers and meta-thread colours, among
	 * others, are not compared. Primitive fields are compared first because they are cheap.
	 * Reference fields are compared with equals on this side, so they must be non-null here; json
	 * is the one field checked for null.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		// Because the check uses getClass, a subclass instance is never equal to a
		// MailAppConfiguration, even when all fields match.
		if (object == null || getClass() != object.getClass()) return false;

		MailAppConfiguration that = (MailAppConfiguration) object;

		if (localPushesFetchPeriodSeconds != that.localPushesFetchPeriodSeconds) return false;
		if (unsubscribeEnabled != that.unsubscribeEnabled) return false;
		if (counterBadgeEnabled != that.counterBadgeEnabled) return false;
		if (checkFacebookInstalled != that.checkFacebookInstalled) return false;
		if (addContactFooterEnabled != that.addContactFooterEnabled) return false;
		if (libverifyEnabled != that.libverifyEnabled) return false;
		if (resourcesOverridden != that.resourcesOverridden) return false;
		if (connectionSamplingPeriodSeconds != that.connectionSamplingPeriodSeconds) return false;
		if (logsInCrashReportEnabled != that.logsInCrashReportEnabled) return false;
		if (msgBodyAdBlockEnabled != that.msgBodyAdBlockEnabled) return false;
		if (userDataRefreshEnabled != that.userDataRefreshEnabled) return false;
		if (shrinkEnabled != that.shrinkEnabled) return false;
		if (cloudUploadEnabled != that.cloudUploadEnabled) return false;
		if (moneyTransferEnabled != that.moneyTransferEnabled) return false;
		if (drawerScrollAngle != that.drawerScrollAngle) return false;
		if (firebasePerformanceEnabled != that.firebasePerformanceEnabled) return false;
		if (outDatePeriod != that.outDatePeriod) return false;
		if (personalDataProcessingDenialVisible != that.personalDataProcessingDenialVisible)
			return false;
		if (webViewMixedSourcesEnabled != that.webViewMixedSourcesEnabled) return false;
		if (autoBlockQuoteEnabled != that.autoBlockQuoteEnabled) return false;
		if (serverQuotationTrashold != that.serverQuotationTrashold) return false;
		if (smartReplyEnabled != that.smartReplyEnabled) return false;
		if (smartLockEnabled != that.smartLockEnabled) return false;
		if (accountManagerEnabled != that.accountManagerEnabled) return false;
		if (lightModeEnabled != that.lightModeEnabled) return false;
		if (issueTime != that.issueTime) return false;
		if (submitFormEnabled != that.submitFormEnabled) return false;
		if (!plates.equals(that.plates)) return false;
		if (!strings.equals(that.strings)) return false;
		if (!drawables.equals(that.drawables)) return false;
		// Compared with != (by reference identity), not with equals.
		if (allowedAdsManagement != that.allowedAdsManagement) return false;
		if (!bandwidthConstants.equals(that.bandwidthConstants)) return false;
		// Arrays.equals compares the arrays element by element, so two separately built arrays
		// with equal entries in the same order match.
		if (!Arrays.equals(transactionCategoriesForSearch, that.transactionCategoriesForSearch)) return false;
		if (!schedule.equals(that.schedule)) return false;
		if (!enabledAssertionsSet.equals(that.enabledAssertionsSet)) return false;
		if (!trustedUrls.equals(that.trustedUrls)) return false;
		if (!newApiConfig.equals(that.newApiConfig)) return false;
		// Also compared by reference identity, like allowedAdsManagement.
		if (dkimWarning != that.dkimWarning) return false;
		if (!soundKeys.equals(that.soundKeys)) return false;
		if (!distributors.equals(that.distributors)) return false;
		if (!behaviorName.equals(that.behaviorName)) return false;
		if (!minSupportedSBrowserVersion.equals(that.minSupportedSBrowserVersion)) return false;
		if (!subscriptionList.equals(that.subscriptionList)) return false;
		if (!dkimMoreUrl.equals(that.dkimMoreUrl)) return false;
		if (!domainsForSignInSuggests.equals(that.domainsForSignInSuggests)) return false;
		if (!accountManagerTypesForSignInSuggests
				.equals(that.accountManagerTypesForSignInSuggests)) return false;
		if (usingJsCalculatedHeight != that.usingJsCalculatedHeight) return false;
		if (radarStatsEnabled != that.radarStatsEnabled) return false;
		if (allowedRegistrationWithoutPhone != that.allowedRegistrationWithoutPhone) return false;
		if (!metaThreadsFolderIds.equals(that.metaThreadsFolderIds)) return false;
		if (metaThreadsNewCounterEnabled != that.metaThreadsNewCounterEnabled) return false;
		// Null-safe comparison: a null json equals only another null json.
		return json != null ? json.equals(that.json) : that.json == null;

	}

	/**
	 * Each step multiplies the running result by 31 and adds the next field's hash. Booleans
	 * contribute 1 or 0 and int fields add their own value. Reference fields other than json are
	 * dereferenced directly, so they must be non-null.
	 */
	@Override
	public int hashCode() {
		int result = plates.hashCode();
		result = 31 * result + strings.hashCode();
		result = 31 * result + drawables.hashCode();
		result = 31 * result + allowedAdsManagement.hashCode();
		result = 31 * result + bandwidthConstants.hashCode();
		result = 31 * result + Arrays.hashCode(transactionCategoriesForSearch);
		result = 31 * result + schedule.hashCode();
		result = 31 * result + enabledAssertionsSet.hashCode();
		result = 31 * result + trustedUrls.hashCode();
		result = 31 * result + newApiConfig.hashCode();
		result = 31 * result + dkimWarning.hashCode();
		result = 31 * result + soundKeys.hashCode();
		result = 31 * result + distributors.hashCode();
		result = 31 * result + localPushesFetchPeriodSeconds;
		result = 31 * result + (unsubscribeEnabled ? 1 : 0);
		result = 31 * result + (counterBadgeEnabled ? 1 : 0);
		result = 31 * result + (checkFacebookInstalled ? 1 : 0);
		result = 31 * result + (addContactFooterEnabled ? 1 : 0);
		result = 31 * result + (libverifyEnabled ? 1 : 0);
		result = 31 * result + (resourcesOverridden ? 1 : 0);
		result = 31 * result + behaviorName.hashCode();
		result = 31 * result + connectionSamplingPeriodSeconds;
		result = 31 * result + (logsInCrashReportEnabled ? 1 : 0);
		result = 31 * result + (msgBodyAdBlockEnabled ? 1 : 0);
		result = 31 * result + (userDataRefreshEnabled ? 1 : 0);
		result = 31 * result + (shrinkEnabled ? 1 : 0);
		result = 31 * result + minSupportedSBrowserVersion.hashCode();
		result = 31 * result + (cloudUploadEnabled ? 1 : 0);
		result = 31 * result + (moneyTransferEnabled ? 1 : 0);
		result = 31 * result + drawerScrollAngle;
		result = 31 * result + (firebasePerformanceEnabled ? 1 : 0);
		result = 31 * result + outDatePeriod;
		result = 31 * result + (personalDataProcessingDenialVisible ? 1 : 0);
		result = 31 * result + (webViewMixedSourcesEnabled ? 1 : 0);
		result = 31 * result + subscriptionList.hashCode();
		result = 31 * result + dkimMoreUrl.hashCode();
		result = 31 * result + (autoBlockQuoteEnabled ? 1 : 0);
		result = 31 * result + serverQuotationTrashold;
		result = 31 * result + (smartReplyEnabled ? 1 : 0);
		result = 31 * result + (smartLockEnabled ? 1 : 0);
		result = 31 * result + (accountManagerEnabled ? 1 : 0);
		result = 31 * result + (lightModeEnabled ? 1 : 0);
		result = 31 * result + (submitFormEnabled ? 1 : 0);
		result = 31 * result + domainsForSignInSuggests.hashCode();
		result = 31 * result + accountManagerTypesForSignInSuggests.hashCode();
		// Folds the long into an int. For example, issueTime 0x100000002 shifted right by 32 gives
		// 1; XOR gives 0x100000003, and the int cast keeps 3.
		result = 31 * result + (int) (issueTime ^ (issueTime >>> 32));
		// A null json contributes 0, matching how equals treats null json.
		result = 31 * result + (json != null ? json.hashCode() : 0);
		result = 31 * result + providersInfo.hashCode();
		result = 31 * result + (usingJsCalculatedHeight ? 1 : 0);
		result = 31 * result + (radarStatsEnabled ? 1 : 0);
		result = 31 * result + (allowedRegistrationWithoutPhone ? 1 : 0);
		result = 31 * result + metaThreadsFolderIds.hashCode();
		result = 31 * result + (metaThreadsNewCounterEnabled ? 1 : 0);
		return result;
	}

	/**
	 * String concatenation prints a null field as "null", so this never throws on null fields. The
	 * array is printed with Arrays.toString so that its entries appear, and the stored JSON text
	 * is included as is.
	 */
	@Override
	public String toString() {
		return "MailAppConfiguration{" +
				"mPlates=" + plates +
				", mStrings=" + strings +
				", mDrawables=" + drawables +
				", mAllowedAdsManagement=" + allowedAdsManagement +
				", mBandwidthConstants=" + bandwidthConstants +
				", mTransactionCategoriesForSearch=" + Arrays.toString(transactionCategoriesForSearch) +
				", mSchedule=" + schedule +
				", mEnabledAssertions=" + enabledAssertionsSet +
				", mTrustedUrls=" + trustedUrls +
				", mStickers=" + stickers +
				", mNewApiConfig=" + newApiConfig +
				", mDKIMWarning=" + dkimWarning +
				", mSoundKeys=" + soundKeys +
				", mDistributors=" + distributors +
				", mLocalPushedFetchPeriodSeconds=" + localPushesFetchPeriodSeconds +
				", mUnsubscribeEnabled=" + unsubscribeEnabled +
				", mCounterBadgeEnabled=" + counterBadgeEnabled +
				", mCheckFacebookInstalled=" + checkFacebookInstalled +
				", mAddContactFooterEnabled=" + addContactFooterEnabled +
				", mLibverifyEnabled=" + libverifyEnabled +
				", mIsResourcesOverridden=" + resourcesOverridden +
				", mBehaviorName='" + behaviorName + '\'' +
				", mConnectionSamplingPeriodSeconds=" + connectionSamplingPeriodSeconds +
				", mLogsInCrashReportEnabled=" + logsInCrashReportEnabled +
				", mMsgBodyAdBlockEnabled=" + msgBodyAdBlockEnabled +
				", mUserDataRefreshEnabled=" + userDataRefreshEnabled +
				", mShrinkEnabled=" + shrinkEnabled +
				", mMinSupportedSbrowserVersion='" + minSupportedSBrowserVersion + '\'' +
				", mCloudUploadEnabled=" + cloudUploadEnabled +
				", mMoneyTransferEnabled=" + moneyTransferEnabled +
				", mDrawerScrollAngle=" + drawerScrollAngle +
				", mFirebasePerformanceEnabled=" + firebasePerformanceEnabled +
				", mOutDatePeriod=" + outDatePeriod +
				", mPersonalDataProcessingDenialVisible=" + personalDataProcessingDenialVisible +
				", mWebviewMixedSourcesEnabled=" + webViewMixedSourcesEnabled +
				", mAdsSubscriptions=" + subscriptionList +
				", mDefaultDkimMoreUrl='" + dkimMoreUrl + '\'' +
				", mBackendQuoteEnabled=" + autoBlockQuoteEnabled +
				", mServerQuotationTrashold=" + serverQuotationTrashold +
				", mSmartReplyEnabled=" + smartReplyEnabled +
				", mSmartlockEnabled=" + smartLockEnabled +
				", mAmEnabled=" + accountManagerEnabled +
				", mIsLightModeEnabled=" + lightModeEnabled +
				", mAccountManagerDomains=" + domainsForSignInSuggests +
				", mAccountTypesForSuggests=" + accountManagerTypesForSignInSuggests +
				", mIssueTime=" + issueTime +
				", mJsonRepresentation='" + json + '\'' +
				", mProvidersInfo='" + providersInfo + '\'' +
				", mMetaThreadColors=" + metaThreadColors +
				", mMetaThreadStatus=" + metaThreadStatusResolver +
				", mMetaThreadsFolderId" + metaThreadsFolderIds +
				", mIsMetaThreadsNewCounterEnabled=" + metaThreadsNewCounterEnabled +
		        ", submitFormEnabled=" + isSubmitFormEnabled() +
				", mIsUsingJsCalculatedHeight=" + isUsingJsCalculatedHeight() +
				", mIsUsingJsCalculatedHeight=" + isRadarStatsEnabled() +
				", mIsAllowedRegistrationWithoutPhone=" + isAllowedRegistrationWithoutPhone() +
				'}';
	}

}
