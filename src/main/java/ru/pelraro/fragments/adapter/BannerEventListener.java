package ru.pelraro.fragments.adapter;

/**
 * A list row holder inside a composite adapter, told its item's position in its own adapter
 * (onBannerShown) and its adapter's offset (onBannerClosed), the DataItem calls under the names
 * the holders use.
 */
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
