package ru.pelraro.mailbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Joins the selections of the adapters shown in one list (the mails and the meta threads above
 * them): each adapter reports its own change here, and the listener hears the change of the sum.
 */
public class AdapterGroup implements LogoutListener {

    private final LogoutListener mListener;
    private final List<ThreadListCallback> mAdapters = new ArrayList<>();

    public AdapterGroup(LogoutListener listener) {
        mListener = listener;
    }

    public void register(Collection<? extends ThreadListCallback> adapters) {
        mAdapters.addAll(adapters);
    }

    @Override
    public void onSelectionCountChanged(int oldCount, int newCount) {
        int total = 0;
        for (ThreadListCallback adapter : mAdapters) {
            total += adapter.getSelectedCount();
        }
        // The adapter that changed already counts its new selection in the total.
        mListener.onSelectionCountChanged(total - newCount + oldCount, total);
    }
}
