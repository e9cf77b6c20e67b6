package ru.pelraro.fragments.adapter;

/**
 * Told when the user taps a list item (a letter or a banner) by its holder. The holders call
 * {@link #onClick} or {@link #onBannerClick}; a handler implements the one of the names below
 * that fits it, and the others pass the tap on to it.
 */
public interface AdClickCallback<T> {

    default void onClick(T holder) {
        onMessageAction(holder);
    }

    default void onMessageAction(T holder) {
        onItemClick(holder);
    }

    default void onItemClick(T holder) {
        onAdClicked(holder);
    }

    default void onAdClicked(T holder) {
    }

    default void onBannerClick(T holder) {
        onClick(holder);
    }
}
