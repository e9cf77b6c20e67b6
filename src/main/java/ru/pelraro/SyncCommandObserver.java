package ru.pelraro;

import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * Keeps the sync command builder's push filters current: when the stored push filters change,
 * a filtering builder loads them again, so the next syncs filter with the new ones.
 */
class SyncCommandObserver extends ResourceObserver {

    private static final String CONTENT_TYPE_PREFIX = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.";

    private final SyncCommandBuilder mBuilder;

    SyncCommandObserver(SyncCommandBuilder builder) {
        super(CONTENT_TYPE_PREFIX + PushFilterEntity.TABLE_NAME,
                CONTENT_TYPE_PREFIX + PushGroupFilterEntity.TABLE_NAME,
                CONTENT_TYPE_PREFIX + PushFilterActionEntity.TABLE_NAME);
        mBuilder = builder;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        if (mBuilder instanceof FilterSyncCommandBuilder) {
            FilterSyncCommandBuilder builder = (FilterSyncCommandBuilder) mBuilder;
            builder.loadFilters(builder.getContext());
        }
    }
}
