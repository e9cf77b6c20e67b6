package ru.pelraro.fragments.mailbox;

import android.view.View;

/**
 * The kinds of views a {@link FooterContainer} holds. Every item owns one child of the
 * container: a frame around its view.
 */
public final class FooterItems {

    private FooterItems() {
    }

    /**
     * An item of the footer; the order of the enum constants is the order of the views.
     */
    public interface Item {
        Delegate getDelegate();
    }

    /**
     * Attaches the view of an item to the container.
     */
    public interface Delegate {
        void attachView(FooterContainer<?> container, View view, int position);
    }
}
