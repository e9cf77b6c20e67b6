/*
 * Holds footer views in an inflated LinearLayout and keeps them ordered by a sorted list of enum
 * items, so that an item's index in the list matches its child slot in the container. addItem
 * inserts the item and lets its delegate attach the view at that index, removeItem drops the slot
 * and the entry together, and the offset and height queries read child heights by the same index.
 * Only the last child carries the configured bottom padding. As a viewability listener it reports
 * the part of a footer view that lies within the container's parent, or an empty rect when the
 * footer is hidden, detached or disabled.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.AdvertisingView;
import ru.pelraro.utils.datastructures.SortedList;

public class FooterContainer<T extends Enum<T> & FooterItems.Item> implements AdvertisingView.ViewabilityListener {

    public interface FooterCallback {
        boolean isFooterEnabled();
    }

    @NonNull
    private final LinearLayout container;
    @NonNull
    private final FooterCallback callback;
    private int bottomPadding;
    @NonNull
    private SortedList<T> items = new SortedList<>();

    public FooterContainer(@NonNull Context context, @NonNull FooterCallback callback) {
        container = createContainer(context);
        this.callback = callback;
    }

    private LinearLayout createContainer(Context context) {
        // Inflated with no parent, so isAttached stays false until a caller places getContainer()
        // in a view tree.
        return (LinearLayout) LayoutInflater.from(context).inflate(R.layout.footer_container, null);
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
        reapplyPadding();
    }

    public void addItem(@NonNull View view, T item) {
        // A null view, or one already inside the container, is ignored.
        if (isOutsideContainer(view)) {
            // Removing first keeps an item from being listed twice when it is added again.
            removeItem(item);
            int pos = items.insert(item);
            // attachView has not yet run, so child 0 is still the slot of the item that was first
            // before the insert; its first view is removed when it has one.
            if (pos == 0 && items.size() > 1 && ((ViewGroup) container.getChildAt(0)).getChildCount() > 0) {
                ((ViewGroup) container.getChildAt(0)).removeViewAt(0);
            }
            // removeItem and the height queries rely on the delegate putting this view's slot at
            // child index pos.
            item.getDelegate().attachView(this, view, pos);
        }
    }

    public void removeItem(T item) {
        // A missing item gives a negative search result, and the range check turns that into a
        // no-op.
        int pos = items.binarySearch(item);
        if (pos >= 0 && pos < items.size()) {
            ((ViewGroup) container.getChildAt(pos)).removeAllViews();
            container.removeViewAt(pos);
            items.remove(pos);
        }
    }

    /**
     * Returns 0 for an absent item, the same value as for the first item.
     */
    public int getOffsetOf(T item) {
        int offset = 0;
        if (contains(item)) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == item) break;
                // The sum of the heights of all the children before the item.
                offset += container.getChildAt(i).getHeight();
            }
        }
        return offset;
    }

    /**
     * 0 when the item is absent.
     */
    public int getHeightOf(T item) {
        int height = 0;
        if (contains(item)) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == item) {
                    height = container.getChildAt(i).getHeight();
                }
            }
        }
        return height;
    }

    public boolean contains(T item) {
        return items.contains(item);
    }

    private boolean isOutsideContainer(View view) {
        return view != null && !isDescendant(view, container);
    }

    private boolean isDescendant(View descendant, View root) {
        // A view counts as its own descendant, so the container itself is treated as inside.
        if (descendant == root) return true;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (isDescendant(descendant, vg.getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    private View getLastChild() {
        // null when the container has no children; setPaddingBottom ignores null.
        return container.getChildAt(container.getChildCount() - 1);
    }

    // Only the last child carries the bottom padding
    void reapplyPadding() {
        applyBottomPadding(getLastChild());
        clearPaddings();
    }

    private void clearPaddings() {
        // Stops before the last child, which applyBottomPadding has just padded.
        for (int i = 0; i < container.getChildCount() - 1; i++)
            setPaddingBottom(container.getChildAt(i), 0);
    }

    private void applyBottomPadding(View view) {
        setPaddingBottom(view, bottomPadding);
    }

    private void setPaddingBottom(View view, int size) {
        if (view != null)
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), size);
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void computeVisibleRect(@NonNull View view, @NonNull RectF rect) {
        // isAttached is checked before the parent is read below, so getParent is non-null there.
        if (isVisibleInContainer(view) && isAttached() && callback.isFooterEnabled()) {
            View parent = (View) container.getParent();
            // Clamps the view's span to [0, parent height] in parent coordinates. Example:
            // container y 900, view y 50, height 200, parent height 1000 gives top 950 and bottom
            // min(1150, 1000) = 1000.
            float top = Math.max(0, Math.min(container.getY() + view.getY(), parent.getHeight()));
            float bottom = Math.max(0, Math.min(container.getY() + view.getY() + view.getHeight(), parent.getHeight()));
            rect.set(container.getLeft(), top, container.getRight(), bottom);
        } else {
            rect.setEmpty();
        }
    }

    @Override
    public void onViewabilityChanged(@NonNull View view, @NonNull RectF visibleRect) {
        // Writes into the caller's rect in place instead of returning a new one.
        computeVisibleRect(view, visibleRect);
    }

    private boolean isVisibleInContainer(View view) {
        return view != null && isDescendant(view, container) && view.getVisibility() == View.VISIBLE;
    }

    private boolean isAttached() {
        return container.getParent() != null;
    }
}
