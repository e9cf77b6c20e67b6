package ru.pelraro.mailbox.content.pushfilters;

import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * Reloads the push filters of a settings screen whenever the data manager reports a change of
 * them: a sender's filter ("push_filter_item/&lt;id&gt;") or a group's ("push_filter_group/&lt;id&gt;"),
 * both rows of the push filters table.
 */
public class PushFilterChangedObserver extends ResourceObserver {

    private static final String PUSH_FILTERS_ITEM = "vnd.android.cursor.item/vnd.com.my.mailbox.content.push_filters";
    private static final String PUSH_FILTERS_DIR = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.push_filters";

    private final PushController mController;

    private PushFilterChangedObserver(PushController controller) {
        super(PUSH_FILTERS_ITEM, PUSH_FILTERS_DIR);
        mController = controller;
    }

    /**
     * For a screen of one group's senders.
     */
    public static PushFilterChangedObserver createFiltersChangeObserver(PushController controller) {
        return new PushFilterChangedObserver(controller);
    }

    /**
     * For a screen that shows the state of the groups.
     */
    public static PushFilterChangedObserver createGroupFiltersChangeObserver(PushController controller) {
        return new PushFilterChangedObserver(controller);
    }

    @Override
    public void onChanged() {
        super.onChanged();
        mController.loadFilters();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        mController.loadFilters();
    }

    /**
     * Loads the filters anew and hands them to the screen.
     */
    public interface PushController {
        void loadFilters();
    }
}
