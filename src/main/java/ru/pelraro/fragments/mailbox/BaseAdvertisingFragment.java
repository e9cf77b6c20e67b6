/*
 * Adds banner-ad loading, banner view-time tracking and analytics events to a mail list fragment.
 * Banners are requested through the ads manager when a reload or a header refresh starts. The load
 * callback then either attaches the item decorator and hands the content to the adapter's listener
 * host, or pauses the listeners when no content comes back. On each draw pass the decorator
 * measures how long each banner row stays in the visible range, and it reports ids seen for at
 * least 500 ms back to the fragment, which forwards them to the ads tracker. Viewed ids are
 * flushed and cleared on pause, on load results, on ad clicks and on controller teardown, while
 * the deepest row reached is reported as a bucketed scroll count.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.util.Predicate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.AdsEventListener;
import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.AdClickCallback;
import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.BannerRemovalListener;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailListItem;
import ru.pelraro.fragments.adapter.MailsRecyclerAdapter;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DetachableCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Subclasses supply the statistics folder name and the ad location; the location selects the
 * tracker used by every ads call in this class.
 */
public abstract class BaseAdvertisingFragment extends MailsAbstractFragment implements AdsEventListener,
		AdvertisingCallbacks {

	/**
	 * One decorator lives as long as the fragment, so its timings and deepest-row count persist
	 * across reloads until cleared; it is added to the RecyclerView only after banners load and is
	 * removed on each reload.
	 */
	private AdsListItemDecorator decorator = new AdsListItemDecorator();

	@Override
	public void onPause() {
		super.onPause();

		// Flushes the ids of banners viewed long enough and clears the decorator's timings before
		// the general sync request and the adapter reset.
		logEditAnalytics();

		getAdsManager().tracker(getAdsLocation()).requestSync();
		resetAdapterState();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The decorator reports viewed banners through trackAdsProviderId; between onDetach and
		// the next attach its listener is null and no reports are made.
		decorator.attachListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		decorator.detachListener();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The shown count is the highest last-visible position plus one, e.g. rows 0 to 12 reached
		// gives 13.
		sendScrollAnalytics(decorator.getShownCount());
	}

	@Analytics
	public void sendScrollAnalytics(Integer scrollCount) {
		final Map<String, String> eventParams;
		final Context context;
		// The bucketer must run before isZeroScroll is read, because bucketScrollCount is what
		// sets the flag.
		ScrollBucketer bucketer = new ScrollBucketer();
		// With no activity attached, an exempt context is used and the event is skipped.
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		eventParams = new LinkedHashMap<>();
		eventParams.put("messagesScrolled", String.valueOf(bucketer.bucketScrollCount(scrollCount)));
		// A zero count sets zeroScroll, and then the event is not logged.
		if (!(context instanceof AnalyticsExempt) && !bucketer.isZeroScroll()) {
			AnalyticsTracker.from(context).logEvent("MessageListScroll_Event", eventParams);
		}

	}

	@Override
	@Analytics
	public void onMessageAction(BaseMailMessagesAdapter.ItemHolder<MailListItem.MailListItemHolder, ? extends MailItem<?>> holder) {
		// Runs the inherited handling before building the analytics event.
		super.onMessageAction(holder);

		String actionId;
		String position;
		final MailsAbstractFragment.ItemTextProvider textProvider;
		final Map<String, String> eventParams;
		final Context context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		actionId = getMailItemClickName();
		position = getStatisticFolderName();
		eventParams = new LinkedHashMap<>();
		eventParams.put("Action", String.valueOf(actionId));
		eventParams.put("Folder", String.valueOf(position));
		textProvider = new MailsAbstractFragment.ItemTextProvider();
		eventParams.put("position", String.valueOf(textProvider.getItemText(holder)));
		// Logged only with an attached activity and when the provider reports the item as not
		// selectable.
		if (!(context instanceof AnalyticsExempt) && !(textProvider.isSelectable())) {
			AnalyticsTracker.from(context).logEvent("MessageList_Action", eventParams);		}
	}

	protected abstract String getStatisticFolderName();

	protected String getMailItemClickName() {
		return getMessagesController().getMailItemClickName();
	}

	protected abstract Advertising.Location getAdsLocation();

	@Override
	public View.OnClickListener createClickListener(AdvertisingBanner banner) {
		// Each banner gets its own listener, bound to a tracker for that banner's current
		// provider, so a click sends a close event for that provider.
		return new BannerClickListener(banner, getAdapterHost(), getAdsManager().tracker(getAdsLocation()).trackAdsProviders(banner.getCurrentProvider()));
	}

	@Override
	protected void requestReload() {
		// The decorator is removed here and added again in onBannersLoaded, so no visibility
		// tracking runs over the old banner rows while new ones load.
		super.requestReload();
		loadBanners();
		detachDecorator();
	}

	@Override
	protected void setEditModeEnabled(boolean editModeEnabled) {
		super.setEditModeEnabled(editModeEnabled);
		// Forwards the new edit-mode state to the adapter's listener host.
		getAdapterHost().dispatchSelection(editModeEnabled);
	}

	@Override
	protected void detachController(BaseMessagesController oldController) {
		super.detachController(oldController);
		// Drops the listeners that were registered while the old controller was active.
		getAdapterHost().clearListeners();
	}

	private AdsManager getAdsManager() {
		return getCommonDataManager().getAdsManager();
	}

	/**
	 * The scroll depth is reported before resetMaxVisible; reversing the two would always report
	 * the reset value.
	 */
	protected void destroyController() {
		logEditAnalytics();
		getAdapterHost().dispatchPauseListeners();
		getAdapterHost().clearListeners();
		sendScrollAnalytics(decorator.getShownCount());
		decorator.resetMaxVisible();
	}

	private void clearAdTracking() {
		decorator.clearTracking();
	}

	private void attachDecorator() {
		getRecyclerView().addItemDecoration(decorator);
		getAdapterHost().addBannerListener(decorator);
	}

	private void detachDecorator() {
		// Marks item offsets dirty and requests a layout before the decorator is taken off.
		getRecyclerView().invalidateItemDecorations();
		getRecyclerView().removeItemDecoration(decorator);
		getAdapterHost().removeBannerListener(decorator);
	}

	@Override
	protected AdapterListeners getAdapterHost() {
		// The listener host sits two adapter layers deep; the RecyclerView adapter must be a
		// MailsRecyclerAdapter wrapping an AbstractCompositeAdapter, or a ClassCastException is
		// thrown.
		return (AdapterListeners) ((AbstractCompositeAdapter) ((MailsRecyclerAdapter) getRecyclerView().getAdapter())
				.getWrappedAdapter()).getExtra();
	}

	private void onBannersLoaded(BannersContent content) {
		logEditAnalytics();

		// Attached before the content is dispatched, so the decorator is already drawing and
		// registered for banner removals when the new banners reach the adapter.
		attachDecorator();
		getAdapterHost().dispatchBannersContent(content);
	}

	/**
	 * Requests the banners for the current location and reports the ad display case.
	 */
	@Analytics
	protected void loadBanners() {
		try {
			// Skips the pin, data-manager, authorized and all-folders access checks;
			// BannersLoadCallback routes the result to onBannersLoaded or onLoadFailed.
			getAdsManager().refresh(new BannersAdvertisingContentInfo(getAdsLocation())).
					withSingleCommandCompleteListener(new BannersLoadCallback(this))
					.withoutPinAccessCheck().withoutDataManagerCheck().withoutAuthorizedAccessCheck()
					.withoutAllFoldersAccessCheck().load();
		} catch (AccessibilityException e) {
			throw new RuntimeException("Wtf ??");
		}

		boolean checkSettings = false;
		String adCaseId;
		final Map<String, String> eventParams;
		final Context context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		adCaseId = "";
		// resolveAdCase ignores its argument and returns "null" when the banner setting is on and
		// "0" when it is off, storing the setting for isBannerSettingOn.
		AdDisplayCaseResolver adDisplayCaseResolver = new AdDisplayCaseResolver(getActivity());
		adCaseId = adDisplayCaseResolver.resolveAdCase(adCaseId);
		eventParams = new LinkedHashMap<>();
		eventParams.put("adDisplayCase", String.valueOf(adCaseId));
		checkSettings = adDisplayCaseResolver.isBannerSettingOn();
		eventParams.put("bannerSettingsHash", String.valueOf("0"));
		// Logged only when the banner setting is off, so a logged event always carries
		// adDisplayCase "0".
		if (!(context instanceof AnalyticsExempt) && !(checkSettings)) {
			AnalyticsTracker.from(context).logEvent("Ad_Case_State", eventParams);	}
	}

	private void syncAdsProviders(boolean clearTracking) {
		// Only ids with at least 500 ms of accumulated viewing are sent; clearing afterwards also
		// empties the reported-id set, so an ad can be reported again after a flush.
		Set<Long> id = decorator.getViewedAdIds();
		getAdsManager().tracker(getAdsLocation()).trackAdsProvidersIds(id.toArray(new Long[id.size()])).showOnScroll().requestSync();
		if (clearTracking) {
			clearAdTracking();
		}
	}

	protected void logEditAnalytics() {
		syncAdsProviders(true);
	}

	private <Result> void onLoadFailed(Command<?, Result> command) {
		logEditAnalytics();
		getAdapterHost().dispatchPauseListeners();
	}

	@Override
	public void trackAdsProviderId(long adsProviderId) {
		// Called by the decorator at most once per id until that id is cleared or removed; each
		// call sends a single-id show-on-scroll sync.
		getAdsManager().tracker(getAdsLocation()).trackAdsProvidersIds(adsProviderId).showOnScroll().requestSync();
	}

	protected abstract class RefreshCallback<T extends MailItem<?>> implements BaseMessagesController.OnRefreshControllerCallback<T> {

		@Override
		public void onRefreshHeadersStarted() {
			// Starting a header refresh also requests fresh banners.
			loadBanners();
		}

		@Override
		public void onRefreshHeadersComplete() {
			// After headers finish, the current folder's message count reaches the ads tracker
			// through an access event.
			executeAccessEvent(new GetCurrentFolderCounterEvent(BaseAdvertisingFragment.this));
		}

		@Override
		public void onUpdateMetaThreads() {
		}

		@Override
		public void onUpdateHeadersComplete(List<T> headers) {
			getAdapterHost().dispatchPause();
		}

	}

	public static class BannerProviderNamer {

		public String getProviderTypeName(AdvertisingBanner banner) {
			// The literal string "null" is returned when the banner has no current provider;
			// otherwise the provider type's enum name.
			String name = "null";
			AdsProvider provider = banner.getCurrentProvider();
			if (provider != null) {
				name = provider.getType().name();
			}
			return name;
		}

		public boolean isAdFlagged() {
			// Always false, so it never suppresses an event.
			return false;
		}
	}

	static class AdIndexNamer {

		public String getAdIndex(BannersAdapter.BannerViewHolder holder) {
			// The ad index is the holder's status value, rendered as a string.
			return String.valueOf(holder.getAdStatus());
		}

		public boolean isAdFlagged() {
			return false;
		}
	}

	public static class AdSourceNamer {

		public String getProviderTypeName(BannersAdapter.BannerViewHolder holder) {
			String name = "null";
			AdsProvider provider = holder.getBanner().getCurrentProvider();
			if (provider != null) {
				name = provider.getType().name();
			}
			return name;
		}

		public boolean isAdFlagged() {
			return false;
		}
	}

	static class AdDisplayCaseResolver {
		private Context context;
		private boolean bannerSettingOn;

		AdDisplayCaseResolver(Context context) {
			this.context = context;
		}

		public String resolveAdCase(String adCaseId) {

			// isBannerSettingOn is meaningful only after this call; before it the flag is false.
			bannerSettingOn = SettingsActivity.isBannerSettingOn(context);
			return bannerSettingOn ? "null" : "0";
		}

		public boolean isBannerSettingOn() {
			return bannerSettingOn;
		}
	}

	protected class AdClickListener implements AdClickCallback<BannersAdapter.BannerViewHolder> {

		@Analytics
		@Override
		public void onAdClicked(BannersAdapter.BannerViewHolder holder) {
			// Viewed ids are flushed before the open event is sent for the clicked banner's
			// provider.
			logEditAnalytics();
			getAdsManager()
					.tracker(getAdsLocation())
					.trackAdsProviders(holder.getBanner().getCurrentProvider())
					.open()
					.requestSync();
			boolean checkSettings = false;
			String action;
			final Map<String, String> eventParams;
			final Context context;
			if (isAdded()) {
				context = getActivity();
			} else {
				context = new AnalyticsExempt();
			}
			action = "Click";
			AdIndexNamer adIndexNamer = new AdIndexNamer();
			eventParams = new LinkedHashMap<>();
			eventParams.put("Action", String.valueOf(action));
			eventParams.put("adIndex", String.valueOf(adIndexNamer.getAdIndex(holder)));
			checkSettings = adIndexNamer.isAdFlagged();
			AdSourceNamer sourceNamer = new AdSourceNamer();
			eventParams.put("adSource", String.valueOf(sourceNamer.getProviderTypeName(holder)));
			// Both namers return false, so the event is dropped only when no activity is attached.
			if (!(context instanceof AnalyticsExempt) && !(checkSettings || sourceNamer.isAdFlagged())) {
				AnalyticsTracker.from(context).logEvent("MessageList_Banner_Action", eventParams);		}
		}
	}

	private static class BannerClickListener implements View.OnClickListener {
		private final AdvertisingBanner banner;
		private final AdapterListeners adapter;
		private final AdsTracker<? extends AdsTracker<?>> tracker;

		private BannerClickListener(final AdvertisingBanner banner, final AdapterListeners adapter, AdsTracker<? extends AdsTracker<?>> tracker) {
			this.banner = banner;
			this.adapter = adapter;
			this.tracker = tracker;
		}

		@Override
		public void onClick(View view) {
			// Clears quick-action selections, hands the banner to the adapter's listeners, then
			// sends a close event for the banner's provider.
			adapter.clearQuickActionSelections();
			adapter.dispatchBanner(banner);
			tracker.close().requestSync();
		}
	}

	private static class BannersLoadCallback extends DetachableCompleteListener<BaseAdvertisingFragment> {

		private static final long serialVersionUID = -2048197861352358771L;

		protected BannersLoadCallback(BaseAdvertisingFragment target) {
			super(target);
			// Registers itself in the fragment's detachable list, tying its lifetime to the
			// fragment.
			target.addDetachable(this);
		}

		@Override
		public void onComplete(@NonNull BaseAdvertisingFragment target, Command ap) {
		}

		@Override
		public <Result> void onComplete(BaseAdvertisingFragment target, Command<?, Result> ap, Result result) {
			@SuppressWarnings("unchecked")
			final BannersContent content = (BannersContent) (extractContent(result));
			// Null content, from a status that is not OK or from an unrecognized result type,
			// takes the failure path.
			if (content == null) {
				target.onLoadFailed(ap);
			} else {
				target.onBannersLoaded(content);
			}
		}

		@Nullable
		private <Content, Result> Content extractContent(Result result) {
			// An OK status yields its data, a database response yields its item, and any other
			// result yields null.
			return (Content) (CommandStatusUtils.statusOK(result) ? ((CommandStatus.OK) result).getData() : result instanceof AsyncDbHandler.CommonResponse ? ((AsyncDbHandler.CommonResponse) result).getItem() : null);
		}
	}

	protected static class GetCurrentFolderCounterEvent extends FragmentAccessEvent<BaseAdvertisingFragment> {

		private static final long serialVersionUID = -2825312968359798870L;

		protected GetCurrentFolderCounterEvent(BaseAdvertisingFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			CommonDataManager dataManager = getDataManagerOrThrow();
			BaseAdvertisingFragment fragment = getFragmentOrThrow();
			MailBoxFolder folder = dataManager.getFolder(accessCallBackHolder, dataManager.getCurrentFolderId());
			// A missing folder counts as zero messages.
			int messageCount = folder == null ? 0 : folder.getMessagesCount();

			fragment.getAdsManager().tracker(fragment.getAdsLocation()).injectError(messageCount);
			// Completion is signalled only after the tracker call; if either getter throws, this
			// line is not reached.
			onEventComplete();
		}
	}

	private static class ViewDurationPredicate implements com.android.internal.util.Predicate<AdViewTiming> {

		@Override
		public boolean apply(AdViewTiming p) {
			return isViewedLongEnough(p);
		}

		public boolean isViewedLongEnough(final AdViewTiming adViewTiming) {
			// The threshold applies to visible time summed across draw passes, not to a single
			// uninterrupted stretch.
			return adViewTiming.getDuration() >= 500L;
		}
	}

	/**
	 * Measures how long each banner stays visible in the list and reports banners that were seen long enough.
	 */
	private static class AdsListItemDecorator extends RecyclerView.ItemDecoration implements BannerRemovalListener {

		@Nullable
		private LinearLayoutManager lm;
		private int firstVisible;
		private int lastVisible;
		private int itemCount;
		/**
		 * Highest last-visible position since the last reset; getShownCount is derived from it.
		 */
		private int maxVisible;

		/**
		 * Accumulated viewing time per ad, keyed by the positive item id.
		 */
		private final Map<Long, AdViewTiming> adViewDurations = new HashMap<>();
		/**
		 * Ids already passed to the listener, so each is reported once until it is cleared or
		 * removed.
		 */
		private final Set<Long> trackedIds = new HashSet<>();
		/**
		 * Ids in range on the previous draw; time is added only for ads present on two consecutive
		 * draws.
		 */
		private Set<Long> lastInRangeIds = new HashSet<>();
		@Nullable
		private AdsEventListener listener;

		private final ViewDurationPredicate durationPredicate = new ViewDurationPredicate();

		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
			// Draws during structural changes are skipped, since adapter positions may not match
			// the laid-out rows then.
			if (state.didStructureChange()) {
				return;
			}
			try {
				lm = getLinearLayoutManager(parent);
				super.onDrawOver(c, parent, state);
				firstVisible = lm.findFirstVisibleItemPosition();
				lastVisible = lm.findLastVisibleItemPosition();
				itemCount = lm.getItemCount();
				if (lastVisible > maxVisible) {
					maxVisible = lastVisible;
				}
				trackVisibleAds(parent);
				// Passes the visible range to the adapter host after tracking has run.
				getAdsAdapter(parent).dispatchLoad(firstVisible, lastVisible);
			} finally {
				// Runs even if tracking throws, so no layout manager reference survives past the
				// draw.
				lm = null;
			}
		}

		public int getShownCount() {
			// With no items this is 0; otherwise, e.g., maxVisible 12 gives 13.
			return itemCount == 0 ? 0 : maxVisible + 1;
		}

		LinearLayoutManager getLinearLayoutManager(RecyclerView parent) {
			final RecyclerView.LayoutManager manager = parent.getLayoutManager();
			if (!(manager instanceof LinearLayoutManager)) {
				throw new ClassCastException("MailsListItemDecorator should be used for recyclerView with LinearLayoutManager only");
			}
			return ((LinearLayoutManager) manager);
		}

		AdapterListeners getAdsAdapter(RecyclerView parent) {
			return (AdapterListeners) ((AbstractCompositeAdapter) ((MailsRecyclerAdapter) parent.getAdapter())
					.getWrappedAdapter()).getExtra();
		}

		private void trackVisibleAds(final RecyclerView recyclerView) {
			final int startTrackingPosition = getFirstTrackPosition();
			final int finishTrackingPosition = getLastTrackPosition();
			final Set<Long> inRangeIds = new HashSet<>();

			// Edge rows are included only if at least 5% as tall on screen as the middle row; e.g.
			// first 0 and last 8 use row 4 as the reference.
			for (int i = startTrackingPosition; i <= finishTrackingPosition; i++) {
				if (isAdAt(recyclerView, i) && recyclerView.getAdapter().getItemId(i) != RecyclerView.NO_ID) {
					// Ids are normalized to positive values before being used as keys.
					final long adId = AbstractCompositeAdapter.toPositiveId(recyclerView.getAdapter().getItemId(i));
					inRangeIds.add(adId);
					// A first sighting only records a start time; duration starts building on the
					// next draw.
					if (!adViewDurations.keySet().contains(adId)) {
						final AdViewTiming time = new AdViewTiming(System.currentTimeMillis());
						adViewDurations.put(adId, time);
					} else {
						final AdViewTiming viewTiming = adViewDurations.get(adId);
						final long startDate = viewTiming.getStartTime();
						// E.g. draws at 1000, 1300 and 1600 ms add 300 and 300 for 600 ms,
						// crossing 500 ms on the third draw; an ad that left and returned restarts
						// from now without counting the gap.
						if (lastInRangeIds.contains(adId)) {
							viewTiming.addDuration(System.currentTimeMillis() - startDate);
						}
						viewTiming.setStartTime(System.currentTimeMillis());

						if (listener != null && !trackedIds.contains(adId) && durationPredicate.isViewedLongEnough(viewTiming)) {
							trackedIds.add(adId);
							listener.trackAdsProviderId(adId);
						}
					}
				}
			}
			// Replacing the set breaks continuity for any ad absent from this draw.
			lastInRangeIds = inRangeIds;
		}

		private int getFirstTrackPosition() {
			final int middle = getMiddlePosition();
			// If the first visible row shows less than 5% of the middle row's height, tracking
			// starts one row lower, e.g. 3 becomes 4.
			if (isVisibleEnough(firstVisible, middle, 5)) {
				return firstVisible;
			}
			return firstVisible + 1;
		}

		private int getLastTrackPosition() {
			final int middle = getMiddlePosition();
			// The same rule at the bottom edge moves the end up one row, e.g. 9 becomes 8.
			if (isVisibleEnough(lastVisible, middle, 5)) {
				return lastVisible;
			}
			return lastVisible - 1;
		}

		private boolean isAdAt(RecyclerView recyclerView, int position) {
			// banner view types start at 10000
			return recyclerView.getAdapter().getItemViewType(position) >= 10000;
		}

		private int getMiddlePosition() {
			return (firstVisible + lastVisible) / 2;
		}

		/**
		 * E.g. a 6 px strip against a 120 px middle row is exactly 5% and passes; a position with
		 * no laid-out view never passes.
		 */
		private boolean isVisibleEnough(final int position, final int middle, final int maxAvailableDifference) {
			boolean isVisible = false;
			final View view = lm.findViewByPosition(position);
			if (view != null) {
				final Rect firstHitRect = new Rect();
				view.getLocalVisibleRect(firstHitRect);
				final Rect middleHitRect = new Rect();
				lm.findViewByPosition(middle).getLocalVisibleRect(middleHitRect);
				isVisible = firstHitRect.height() * 1.0 / middleHitRect.height() * 100 >= maxAvailableDifference;
			}
			return isVisible;
		}

		private Set<Long> getViewedAdIds() {
			// Uses the 500 ms threshold, so briefly seen ads are left out of flushes.
			return filterDurations(adViewDurations, new ViewDurationPredicate());
		}

		private Set<Long> filterDurations(final Map<Long, AdViewTiming> timings, Predicate<AdViewTiming> predicate) {
			final Set<Long> filteredIds = new HashSet<>();
			for (final Map.Entry<Long, AdViewTiming> entry : timings.entrySet()) {
				if (predicate.apply(entry.getValue())) {
					filteredIds.add(entry.getKey());
				}
			}
			return filteredIds;
		}

		private void clearTracking() {
			adViewDurations.clear();
			trackedIds.clear();
		}

		/**
		 * Forgets both the timing and the reported state, so the same id would start over from
		 * zero.
		 */
		private void removeAdTracking(final long adId) {
			adViewDurations.remove(adId);
			trackedIds.remove(adId);
		}

		public void resetMaxVisible() {
			maxVisible = 0;
		}

		@Override
		public void onBannerRemoved(AdvertisingBanner banner) {
			removeAdTracking(banner.getId());
		}

		public void detachListener() {
			listener = null;
		}

		public void attachListener(AdsEventListener listener) {
			this.listener = listener;
		}
	}

	private static class AdViewTiming {

		/**
		 * Accumulated visible milliseconds.
		 */
		private long duration;
		/**
		 * Time of the most recent draw that saw this ad.
		 */
		private long startTime;

		private AdViewTiming(long startTime) {
			this.startTime = startTime;
		}

		public void addDuration(long duration) {
			this.duration += duration;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getDuration() {
			return duration;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		@Override
		public String toString() {
			// Renders the duration in seconds, e.g. 1500 ms as 1.5.
			return duration * 1. / 1000 + "";
		}
	}

	/**
	 * Rounds the scrolled message count down to buckets of 5 (up to 160), of 10 (up to 360) and caps it at 360.
	 */
	public static class ScrollBucketer {
		private boolean zeroScroll;

		public String bucketScrollCount(Integer integer) {
			String resultPath = null;
			// Zero returns null and sets the flag that callers read through isZeroScroll.
			if (integer == 0) {
				zeroScroll = true;
			} else {
				zeroScroll = false;
				// Counts of 1 to 60 are kept as is; e.g. 47 stays 47, 73 becomes 70, 234 becomes
				// 230 and 500 becomes 360.
				if (integer > 60 && integer <= 160) {
					integer = 5 * ((integer - 60) / 5) + 60;
				} else if (integer > 160 && integer <= 360) {
					integer = 10 * ((integer - 160) / 10) + 160;
				} else if (integer > 360) {
					integer = 360;
				}
				resultPath = String.valueOf(integer);
				return resultPath;
			}
			return resultPath;
		}

		public boolean isZeroScroll() {
			return zeroScroll;
		}
	}
}
