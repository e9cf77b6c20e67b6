/*
 * Turns a two-child frame into a swipeable row. Child 0 is the content; child 1 is a ViewGroup of
 * buttons drawn beneath it. setActionsSpec fills the buttons from the spec's view pool, and
 * setState attaches the per-item QuickActionState and snaps the content to it. Touch handling
 * moves the content's translationX between 0 and minus the buttons' width, writes the open or
 * closed result back to the state, and tells the selection callback only about changes.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.my.mail.R;

/**
 * A list row whose content (child 0) can be swiped towards the start to uncover its quick action
 * buttons (child 1, a QuickActionLayout). A click on a button runs the listener kept in its tag.
 * Opening the actions selects the row, closing them deselects it.
 */
public class QuickActionView extends FrameLayout {

    private final int mTouchSlop;
    private SelectionCallback mSelectionCallback;
    private QuickActionState mState;
    private ActionsSpec mActionsSpec;
    private float mDownX;
    private float mDownY;
    /**
     * Content translation at ACTION_DOWN, so a drag that starts on an open row continues from
     * minus the buttons' width instead of jumping to 0.
     */
    private float mStartTranslation;
    private boolean mDragging;

    public QuickActionView(Context context) {
        this(context, null);
    }

    public QuickActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // the actions lie under the content, which a swipe moves aside to uncover them
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Reverses drawing order. With two children, i=0 draws child 1 (the buttons) and i=1 draws
        // child 0 (the content), so the content covers the buttons.
        return childCount - 1 - i;
    }

    public int getActionLayoutId() {
        return R.layout.quick_action_view;
    }

    public void setSelectionCallback(SelectionCallback callback) {
        mSelectionCallback = callback;
    }

    public void setActionsSpec(ActionsSpec spec) {
        // Without a second child the spec is not stored at all, so the row never starts a drag.
        ViewGroup actions = getActionsLayout();
        if (actions == null) {
            return;
        }
        // Old buttons go back to the previous spec's pool before the new spec replaces it, so each
        // view returns to the pool it came from.
        if (mActionsSpec != null) {
            while (actions.getChildCount() > 0) {
                View view = actions.getChildAt(0);
                actions.removeViewAt(0);
                mActionsSpec.getViewPool().recycle(view);
            }
        }
        mActionsSpec = spec;
        for (int i = 0; i < spec.getCount(); i++) {
            View view = spec.getViewPool().obtainView();
            spec.bind(view, i);
            // Replaces any click listener that bind set. A button's own handler therefore has to
            // be the OnClickListener kept in its tag, and the row closes before that handler runs.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActions();
                    if (v.getTag() instanceof OnClickListener) {
                        ((OnClickListener) v.getTag()).onClick(v);
                    }
                }
            });
            actions.addView(view);
        }
    }

    public void setState(QuickActionState state) {
        mState = state;
        View content = getContentView();
        if (content != null) {
            // Cancelling a running animation keeps it from overwriting the snapped position.
            // Before the first layout the buttons' width is 0; onLayout re-applies the open
            // offset.
            content.animate().cancel();
            content.setTranslationX(state.isOpened() ? -getActionsWidth() : 0);
        }
    }

    public boolean isOpened() {
        return mState != null && mState.isOpened();
    }

    public void closeActions() {
        setOpened(false, true);
    }

    public void openActions() {
        setOpened(true, true);
    }

    private void setOpened(boolean opened, boolean animate) {
        View content = getContentView();
        if (content == null) {
            return;
        }
        // Read before the state changes, so the callback fires only on a real change. With no
        // state attached this is false every time, so each open reports onSelected and no close
        // reports onDeselected.
        boolean wasOpened = isOpened();
        if (mState != null) {
            mState.setOpened(opened);
        }
        float target = opened ? -getActionsWidth() : 0;
        if (animate) {
            content.animate().translationX(target).setDuration(150).start();
        } else {
            content.setTranslationX(target);
        }
        if (mSelectionCallback != null && wasOpened != opened) {
            if (opened) {
                mSelectionCallback.onSelected();
            } else {
                mSelectionCallback.onDeselected();
            }
        }
    }

    private View getContentView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private ViewGroup getActionsLayout() {
        return getChildCount() > 1 ? (ViewGroup) getChildAt(1) : null;
    }

    private int getActionsWidth() {
        ViewGroup actions = getActionsLayout();
        return actions == null ? 0 : actions.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View content = getContentView();
        if (content != null && isOpened()) {
            content.setTranslationX(-getActionsWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                View content = getContentView();
                mStartTranslation = content == null ? 0 : content.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Dragging starts once the horizontal distance passes the touch slop and exceeds
                // the vertical one, and only when the spec has buttons; e.g. slop 16, dx -20, dy 5
                // starts it. Returning true then sends the rest of the gesture to onTouchEvent.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && mActionsSpec != null
                        && mActionsSpec.getCount() > 0) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContentView();
        if (content == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    float translation = mStartTranslation + ev.getX() - mDownX;
                    // Clamped to [-width, 0]: with width 200 and start 0, dx -250 gives -200 and
                    // dx 30 gives 0.
                    content.setTranslationX(Math.max(-getActionsWidth(), Math.min(0, translation)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // CANCEL settles like UP: the row opens when more than half the buttons show,
                    // e.g. translation -120 with width 200 gives 120 > 100.
                    setOpened(-content.getTranslationX() > getActionsWidth() / 2f, true);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * The holder of the row: told when its actions are opened or closed.
     */
    public interface SelectionCallback {

        void onSelected();

        void onDeselected();
    }
}
