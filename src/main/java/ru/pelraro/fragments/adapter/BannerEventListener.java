/*
 * Routes DataItem callbacks to banner events: bindPosition passes its position to onBannerShown,
 * and setIdOffset passes its offset to onBannerClosed.
 */
package ru.pelraro.fragments.adapter;

public interface BannerEventListener extends DataItem {

    void onBannerShown(int visibilityPercent);

    void onBannerClosed(int visibilityPercent);

    @Override
    default void bindPosition(int position) {
        onBannerShown(position);
    }

    @Override
    default void setIdOffset(int offset) {
        onBannerClosed(offset);
    }
}
