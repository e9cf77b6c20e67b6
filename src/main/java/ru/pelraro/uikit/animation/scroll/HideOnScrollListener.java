package ru.pelraro.uikit.animation.scroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import ru.pelraro.uikit.animation.VisibilityAnimator;

/**
 * Hides the bars of the controller while a list is scrolled down and shows them again when it is
 * scrolled up (past the touch slop).
 */
public class HideOnScrollListener extends RecyclerView.OnScrollListener {

    private final VisibilityAnimator.ScrollTracker mTracker;

    public HideOnScrollListener(Context context, VisibilityAnimator.VisibilityController controller) {
        mTracker = new VisibilityAnimator.ScrollTracker(context, controller);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        mTracker.onScroll(dy);
    }
}
