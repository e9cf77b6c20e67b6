package ru.pelraro.mailbox.content.pushfilters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of the push filters of the accounts: for each group its group filter and the filters
 * of its senders, and the id of the last change the user made to them (the changes up to it are
 * sent to the server together). A new accessor holds no filters: every group is shown.
 */
public class FilterAccessor implements Parcelable {

    private final Map<PushFilter.Type, PushFilter> mGroupFilters = new EnumMap<>(PushFilter.Type.class);
    private final Map<PushFilter.Type, List<PushFilter>> mFilters = new EnumMap<>(PushFilter.Type.class);
    private long mLastActionId;

    public FilterAccessor() {
    }

    public FilterAccessor(List<PushFilter> groupFilters, List<PushFilter> filters, long lastActionId) {
        for (PushFilter groupFilter : groupFilters) {
            mGroupFilters.put(groupFilter.getFilterType(), groupFilter);
        }
        for (PushFilter filter : filters) {
            List<PushFilter> ofType = mFilters.get(filter.getFilterType());
            if (ofType == null) {
                ofType = new ArrayList<>();
                mFilters.put(filter.getFilterType(), ofType);
            }
            ofType.add(filter);
        }
        mLastActionId = lastActionId;
    }

    private FilterAccessor(Parcel in) {
        this(in.createTypedArrayList(PushFilter.CREATOR), in.createTypedArrayList(PushFilter.CREATOR), in.readLong());
    }

    public static final Creator<FilterAccessor> CREATOR = new Creator<FilterAccessor>() {
        @Override
        public FilterAccessor createFromParcel(Parcel source) {
            return new FilterAccessor(source);
        }

        @Override
        public FilterAccessor[] newArray(int size) {
            return new FilterAccessor[size];
        }
    };

    /**
     * The group's filter; a group without one is shown, under the id -1, which no change can
     * address.
     */
    public PushFilter getGroupFilter(PushFilter.Type type) {
        PushFilter groupFilter = mGroupFilters.get(type);
        return groupFilter != null ? groupFilter : new PushFilter(-1, type, null, true);
    }

    /**
     * The filters of the group's senders.
     */
    public List<PushFilter> get(PushFilter.Type type) {
        List<PushFilter> filters = mFilters.get(type);
        return filters != null ? Collections.unmodifiableList(filters) : Collections.<PushFilter>emptyList();
    }

    public long getLastActionId() {
        return mLastActionId;
    }

    /**
     * Whether any group or sender is switched off, that is whether the filters hide anything.
     */
    public boolean isEnabled() {
        for (PushFilter groupFilter : mGroupFilters.values()) {
            if (!groupFilter.getState()) {
                return true;
            }
        }
        for (List<PushFilter> filters : mFilters.values()) {
            for (PushFilter filter : filters) {
                if (!filter.getState()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(new ArrayList<>(mGroupFilters.values()));
        List<PushFilter> filters = new ArrayList<>();
        for (List<PushFilter> ofType : mFilters.values()) {
            filters.addAll(ofType);
        }
        dest.writeTypedList(filters);
        dest.writeLong(mLastActionId);
    }
}
