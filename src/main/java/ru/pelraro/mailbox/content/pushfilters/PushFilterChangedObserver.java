package ru.pelraro.mailbox.content.pushfilters;

import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * Tells a push settings screen that the stored push filters changed (the data manager posts the
 * filter's uri after each mark), so the screen reloads them. One kind watches the filter groups,
 * the other the single filters.
 */
public class PushFilterChangedObserver extends ResourceObserver {

    private static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.";

    private final FilterChangeListener mListener;

    private PushFilterChangedObserver(FilterChangeListener listener, String... resources) {
        super(resources);
        mListener = listener;
    }

    public static PushFilterChangedObserver createGroupFiltersChangeObserver(FilterChangeListener listener) {
        return new PushFilterChangedObserver(listener, contentType());
    }

    public static PushFilterChangedObserver createFiltersChangeObserver(FilterChangeListener listener) {
        return new PushFilterChangedObserver(listener, contentType());
    }

    /**
     * Groups and single filters are posted under the same table of the filters' content uri.
     */
    private static String contentType() {
        return ITEM_TYPE + PushFilterEntity.CONTENT_URI.getAuthority() + "." + PushFilterEntity.CONTENT_URI.getPathSegments().get(0);
    }

    @Override
    public void onChanged() {
        super.onChanged();
        mListener.onFiltersChanged();
    }

    public interface FilterChangeListener {
        void onFiltersChanged();
    }
}
