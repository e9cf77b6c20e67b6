package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.fragments.adapter.AppwallSection;

/**
 * Callbacks of the folder drawer.
 */
public final class FolderCallbacks {

    private FolderCallbacks() {
    }

    /**
     * Told when the appwall sections shown under the folders change.
     */
    public interface Listener {
        void updateAppwallSections(List<AppwallSection> updatedSections);
    }
}
