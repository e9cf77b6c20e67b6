package ru.pelraro.fragments.adapter;

/**
 * The list events an adapter inside the banners wrapper can follow, as the list's listeners
 * (AdapterListeners) dispatch them.
 */
public interface AdapterCallbacks {

    /**
     * Told of the activity results the list's screen receives.
     */
    interface ActivityResultListener extends AdapterListeners.ActivityResultListener {
    }

    /**
     * Told of the scroll position of the list.
     */
    interface ScrollListener {
        void onScroll(int firstVisibleItem, int totalItemCount);
    }

    /**
     * Refreshes its own content when the list is reset or its data arrives, and is told when the
     * list goes away.
     */
    interface RefreshListener extends AdapterListeners.ResetListener, AdapterListeners.DataListener {
        void onRefresh();

        void onDestroy();

        @Override
        default void onReset() {
            onRefresh();
        }

        @Override
        default void onData(AdClickCallback<BannersAdapter.BannerViewHolder> callback) {
            onRefresh();
        }
    }
}
