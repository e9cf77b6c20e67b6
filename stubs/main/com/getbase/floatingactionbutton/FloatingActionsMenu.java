// Stand-in for the menu of a fork of getbase's floatingactionbutton library, called by obfuscated
// member names that the served com.getbase:floatingactionbutton:1.10.1 does not have. A vertical
// column: added views on top, then the action buttons, then the main button, which expands the
// menu on a long click. Collapsed, the menu is as high as its main button, the action buttons
// (transparent and not clickable) lying under it. There are no animations, so each change reports
// its start and end at once.
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionsMenu extends LinearLayout {

    private final List<FloatingActionButton> actionButtons = new ArrayList<>();
    private FloatingActionButton mainButton;
    private b listener;
    private boolean expanded;

    public FloatingActionsMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** setOnFloatingActionsMenuUpdateListener. */
    public void a(b listener) {
        this.listener = listener;
    }

    /** Sets the main button, shown last; a long click on it expands or collapses the menu. */
    public void a(FloatingActionButton button) {
        mainButton = button;
        addView(button);
        button.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (expanded) {
                    b();
                } else if (mainButton.isExpandable()) {
                    expand();
                }
                return true;
            }
        });
    }

    /** addButton: an action button, above the main button. */
    public void b(FloatingActionButton button) {
        actionButtons.add(button);
        addView(button, mainButton == null ? getChildCount() : indexOfChild(mainButton));
        showAction(button, expanded);
    }

    /** Adds a view on top of the buttons. */
    public void a(View view) {
        addView(view, 0);
    }

    /** collapse(). */
    public void b() {
        if (!expanded) {
            return;
        }
        if (listener != null) {
            listener.c();
        }
        setExpanded(false);
        if (listener != null) {
            listener.d();
        }
    }

    /** isExpanded(). */
    public boolean e() {
        return expanded;
    }

    /** Whether an expand or collapse animation runs: never, there are none. */
    public boolean f() {
        return false;
    }

    private void expand() {
        if (listener != null) {
            listener.a();
        }
        setExpanded(true);
        if (listener != null) {
            listener.b();
        }
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (FloatingActionButton button : actionButtons) {
            showAction(button, expanded);
        }
        requestLayout();
    }

    private boolean isCollapsedToMainButton() {
        return !expanded && mainButton != null && mainButton.getVisibility() != GONE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isCollapsedToMainButton()) {
            setMeasuredDimension(getMeasuredWidth(), getPaddingTop() + mainButton.getMeasuredHeight() + getPaddingBottom());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isCollapsedToMainButton()) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        // every child where the main button is, the main button (the last child) drawn on top
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    private static void showAction(FloatingActionButton button, boolean shown) {
        button.setAlpha(shown ? 1f : 0f);
        button.setClickable(shown);
    }

    /** The listener told when the menu expands (a, b: start, end) and collapses (c, d). */
    public interface b {

        void a();

        void b();

        void c();

        void d();
    }
}
