/*
 * Fans out list, lifecycle and advertising events to groups of listeners. Each group is kept in
 * its own list and fed by its own dispatch method. Components register through the add methods,
 * and the owner calls the matching dispatch method. That method calls every listener of the group
 * in registration order on the calling thread. The lists allow duplicates, so a listener added
 * twice is called twice. Adding or removing a listener of the same group from inside its dispatch
 * loop throws a ConcurrentModificationException. ThreadLoadTracker is the bundled load listener
 * that resumes banner loading as the visible range grows.
 */
package ru.pelraro.fragments.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.AdvertisingCallbacks;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Log;

/**
 * Dispatches list events to the registered listeners.
 */
public class AdapterListeners {
	/**
	 * Quick action adapters registered here are only reached by clearQuickActionSelections.
	 */
	private List<QuickActionsAdapter> quickActions = new ArrayList<>();
	private List<ResumeListener> quickActionsRemovable = new ArrayList<>();
	/**
	 * Load trackers receive both dispatchLoad and dispatchPause, so a pause resets their progress.
	 * The pause listeners are reached separately through dispatchPauseListeners.
	 */
	private List<LoadListener> loadTrackers = new ArrayList<>();
	private List<BannerRemovalListener> bannerListeners = new ArrayList<>();
	private List<SelectionListener> selectionListeners = new ArrayList<>();
	private List<PauseListener> pauseListeners = new ArrayList<>();
	private List<BannersListener> bannersListeners = new ArrayList<>();
	private List<MailboxListener> mailboxListeners = new ArrayList<>();
	private List<DataListener> dataListeners = new ArrayList<>();
	private List<QuickActionsListener> quickActionsListeners = new ArrayList<>();
	private List<SaveStateListener> saveStateListeners = new ArrayList<>();
	private List<ActivityResultListener> activityResultListeners = new ArrayList<>();
	private List<ResetListener> resetListeners = new ArrayList<>();
	private List<StartListener> startListeners = new ArrayList<>();
	private List<ThreadsListener> threadsListeners = new ArrayList<>();

	/**
	 * Gives each save-state listener the creation bundle, so it can read back what it wrote during
	 * dispatchSave.
	 */
	public void dispatchCreate(Bundle bundle) {
		for (SaveStateListener listener : saveStateListeners) {
			listener.onCreate(bundle);
		}
	}

	public void dispatchSave(Bundle bundle) {
		for (SaveStateListener listener : saveStateListeners) {
			listener.onSave(bundle);
		}
	}

	/**
	 * Called when a quick action holder is attached. dispatchQuickActionDetached is its
	 * counterpart for detaching.
	 */
	public void dispatchQuickActionAttached(QuickActionsAdapter.QuickActionHolder quickAction) {
		for (QuickActionsListener listener : quickActionsListeners) {
			listener.onQuickActionsShown(quickAction);
		}
	}

	public void dispatchQuickActionDetached(QuickActionsAdapter.QuickActionHolder quickAction) {
		for (QuickActionsListener listener : quickActionsListeners) {
			listener.onQuickActionsHidden(quickAction);
		}
	}

	public void clearQuickActionSelections() {
		for (QuickActionsAdapter qa : quickActions) {
			qa.clearSelection();
		}
	}

	/**
	 * Forwards the scroll window, given as the first visible index and the visible count, to every
	 * load tracker.
	 */
	public void dispatchLoad(int firstVisibleItem, int visibleItemCount) {
		for (LoadListener listener : loadTrackers) {
			listener.onLoad(firstVisibleItem, visibleItemCount);
		}
	}

	public void dispatchActivityResult(RequestCode aRequestCode, int resultCode, Intent data) {
		for (ActivityResultListener listener : activityResultListeners) {
			listener.onActivityResult(aRequestCode, resultCode, data);
		}
	}

	public void dispatchPause() {
		for (LoadListener loadTracker : loadTrackers) {
			loadTracker.onPause();
		}
	}

	public void dispatchReset() {
		for (ResetListener listener : resetListeners) {
			listener.onReset();
		}
	}

	public void dispatchStart() {
		for (StartListener listener : startListeners) {
			listener.onStart();
		}
	}

	public void dispatchThreads(@NonNull List<MetaThread> threads, @NonNull List<Integer> banners, int count) {
		for (ThreadsListener listener : threadsListeners) {
			listener.onThreadsChanged(threads, banners, count);
		}
	}

	public void addQuickActionsListener(QuickActionsListener listener) {
		quickActionsListeners.add(listener);
	}

	public void removeQuickActionsListener(QuickActionsListener listener) {
		quickActionsListeners.remove(listener);
	}

	/**
	 * Tells every banner removal listener that this banner was removed.
	 */
	public void dispatchBanner(AdvertisingBanner banner) {
		for (BannerRemovalListener listener : bannerListeners) {
			listener.onBannerRemoved(banner);
		}
	}

	public void dispatchResume() {
		for (ResumeListener qa : quickActionsRemovable) {
			qa.onResume();
		}
	}

	public void dispatchSelection(boolean hasCheckedIds) {
		for (SelectionListener listener : selectionListeners) {
			listener.onSelectionChanged(hasCheckedIds);
		}
	}

	public void dispatchBannersContent(BannersContent bannersContent) {
		for (BannersListener loadResultListener : bannersListeners) {
			loadResultListener.onBannersContent(bannersContent);
		}
	}

	/**
	 * Unlike dispatchPause, which resets load trackers, this asks the pause listeners to pause.
	 */
	public void dispatchPauseListeners() {
		for (PauseListener listener : pauseListeners) {
			listener.onPauseRequested();
		}
	}

	public void dispatchCallbacks(AdvertisingCallbacks advertisingCallbacks) {
		for (MailboxListener mailboxListener : mailboxListeners) {
			mailboxListener.onCallbacksChanged(advertisingCallbacks);
		}
	}

	/**
	 * Hands the ad click callback for banner view holders to every data listener.
	 */
	public void dispatchData(AdClickCallback<BannersAdapter.BannerViewHolder> list) {
		for (DataListener callback : dataListeners) {
			callback.onData(list);
		}
	}

	public void addQuickAction(QuickActionsAdapter quickAction) {
		this.quickActions.add(quickAction);
	}

	public void addLoadTracker(LoadListener tracker) {
		this.loadTrackers.add(tracker);
	}

	public void addBannerListener(BannerRemovalListener listener) {
		this.bannerListeners.add(listener);
	}

	public void removeBannerListener(BannerRemovalListener bannerRemovalListener) {
		bannerListeners.remove(bannerRemovalListener);
	}

	public void addSelectionListener(SelectionListener toolbar) {
		selectionListeners.add(toolbar);
	}

	public void addBannersListener(BannersListener loadResultListener) {
		bannersListeners.add(loadResultListener);
	}

	public void addPauseListener(PauseListener listener) {
		pauseListeners.add(listener);
	}

	public void addStartListener(StartListener listener) {
		startListeners.add(listener);
	}

	public void addMailboxListener(MailboxListener mailboxListener) {
		mailboxListeners.add(mailboxListener);
	}

	public void addDataListener(DataListener listener) {
		dataListeners.add(listener);
	}

	public void addSaveStateListener(SaveStateListener saveStateListener) {
		saveStateListeners.add(saveStateListener);
	}

	public void addResetListener(ResetListener listener) {
		resetListeners.add(listener);
	}

	public void addThreadsListener(ThreadsListener listener) {
		threadsListeners.add(listener);
	}

	/**
	 * After this call no dispatch method reaches the cleared groups. Start listeners are not among
	 * the lists cleared here and stay registered.
	 */
	public void clearListeners() {
		loadTrackers.clear();
		quickActions.clear();
		bannerListeners.clear();
		selectionListeners.clear();
		bannersListeners.clear();
		pauseListeners.clear();
		mailboxListeners.clear();
		dataListeners.clear();
		quickActionsListeners.clear();
		saveStateListeners.clear();
		quickActionsRemovable.clear();
		activityResultListeners.clear();
		threadsListeners.clear();
		resetListeners.clear();
	}

	public interface LoadListener {
		void onPause();
		void onLoad(int firstVisibleItem, int visibleItemCount);
	}

	public interface ActivityResultListener {
		void onActivityResult(RequestCode aRequestCode, int resultCode, Intent data);
	}

	public interface ResumeListener {
		void onResume();
	}

	public interface SelectionListener {
		void onSelectionChanged(boolean hasCheckedIds);
	}

	public interface BannersListener {
		void onBannersContent(BannersContent bannersContent);
	}

	public interface PauseListener {
		void onPauseRequested();
	}

	public interface StartListener {
		void onStart();
	}

	public interface MailboxListener {
		void onCallbacksChanged(AdvertisingCallbacks advertisingCallbacks);
	}

	public interface DataListener {
		void onData(AdClickCallback<BannersAdapter.BannerViewHolder> callback);
	}

	public interface QuickActionsListener {
		void onQuickActionsShown(QuickActionsAdapter.QuickActionHolder quickAction);

		void onQuickActionsHidden(QuickActionsAdapter.QuickActionHolder quickAction);
	}

	public interface SaveStateListener {
		void onCreate(Bundle bundle);

		void onSave(Bundle bundle);
	}

	public interface ResetListener {
		void onReset();
	}

	public interface ThreadsListener {
		void onThreadsChanged(List<MetaThread> threads, List<Integer> allBanners, int bannersCount);
	}

	/**
	 * Resumes banner loading for new positions as the list scrolls further. Each range is handled
	 * only once until onPause resets the tracker.
	 */
	public static class ThreadLoadTracker implements LoadListener {

		private static final Log log = Log.getLog(ThreadLoadTracker.class);
		private PositionsConverter converter;
		private BannersAdapter adapter;
		/**
		 * Highest prefetch position already handled. A value of 0 means nothing has been loaded
		 * since creation or the last pause.
		 */
		private int lastLoadedPosition;

		public ThreadLoadTracker(PositionsConverter converter, BannersAdapter adapter) {
			this.converter = converter;
			this.adapter = adapter;
		}

		@Override
		public void onLoad(int firstVisibleItem, int visibleItemCount) {
			BannersAdapter currentAdapter = adapter;
			// The prefetch position is derived from the visible count alone; firstVisibleItem is
			// not used here.
			int lastVisiblePosition = converter.getPrefetchPosition(visibleItemCount);
			if (lastVisiblePosition > lastLoadedPosition) {
				for (Integer position : converter.notifyRangeChanged(lastLoadedPosition, lastVisiblePosition)) {
					currentAdapter.resumeBannerLoad(position.intValue());
				}
				lastLoadedPosition = lastVisiblePosition;
			}
		}

		@Override
		public void onPause() {
			lastLoadedPosition = 0;
		}
	}
}
