/*
 * Extends the support Toolbar so that callers can reach the child views it creates internally for
 * the title, the navigation button and the menu. Each setter that can make the base toolbar add
 * such a child raises a flag around the super call. The overridden addView then sees which flag is
 * up and records the child being added. Each slot is filled at most once, by the first child added
 * while its flag is raised. It also offers alpha helpers for a solid background colour and for the
 * recorded title view.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

public class CustomToolbar extends Toolbar {

    /**
     * Filled by recordChild and stay null until the matching child has been added.
     */
    private View titleChildView;
    private View navigationView;
    private View menuChildView;

    /**
     * Each in… flag marks that a setter is currently running; each …Added flag makes sure its slot
     * is only ever assigned once.
     */
    private boolean inTitleSet;
    private boolean titleAdded;

    private boolean inNavigationSet;
    private boolean navAdded;

    private boolean inMenuInflate;
    private boolean menuAdded;

    public CustomToolbar(Context context) {
        this(context, null);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public CustomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Remembers the first child added while the title, navigation or menu is being set up.
     */
    protected void recordChild(View child) {

        // The checks run in a fixed order, title, then navigation, then menu, so one child fills
        // at most one slot even if several flags are up; clearing the in… flag means later
        // children added during the same call are ignored.
        if (inTitleSet && !titleAdded) {
            titleChildView = child;
            titleAdded = true;
            inTitleSet = false;
        } else if (inNavigationSet && !navAdded) {
            navigationView = child;
            navAdded = true;
            inNavigationSet = false;
        } else if (inMenuInflate && !menuAdded) {
            menuChildView = child;
            menuAdded = true;
            inMenuInflate = false;
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Recording before super.addView means the reference is already available to any code that
        // runs while the child is being attached.
        recordChild(child);
        super.addView(child, params);
    }

    @Override
    public void setTitle(CharSequence title) {
        inTitleSet = true;
        // The flag is lowered afterwards as well, so a call that adds no child leaves it down.
        super.setTitle(title);
        inTitleSet = false;
    }

    @Override
    public void inflateMenu(int resId) {
        // The base inflateMenu builds the menu view if it does not yet exist, and the flag lets
        // that view be recorded as the menu child.
        inMenuInflate = true;
        super.inflateMenu(resId);
    }

    @Override
    public void setNavigationContentDescription(int resId) {
        // All three navigation setters raise the same flag, because whichever runs first may be
        // the one that makes the base toolbar create the navigation button.
        inNavigationSet = true;
        super.setNavigationContentDescription(resId);
        inNavigationSet = false;
    }

    @Override
    public void setNavigationIcon(@Nullable Drawable icon) {
        inNavigationSet = true;
        super.setNavigationIcon(icon);
        inNavigationSet = false;
    }

    @Override
    public void setNavigationOnClickListener(OnClickListener listener) {
        inNavigationSet = true;
        super.setNavigationOnClickListener(listener);
        inNavigationSet = false;
    }

    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
        super.setOnCreateContextMenuListener(l);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
    }

    @Override
    public Menu getMenu() {
        // The base getMenu creates and adds the menu view on first use, so the first call from
        // anywhere can be the one that records it.
        inMenuInflate = true;
        final Menu menu = super.getMenu();
        inMenuInflate = false;
        return menu;
    }

    /**
     * Replaces the alpha channel of a solid background color.
     */
    public void setBackgroundAlpha(float alpha){

        Drawable background = getBackground();
        if(background instanceof ColorDrawable){
            // Keeps the colour's RGB bits and replaces the top byte; for example alpha 0.5 gives
            // (int) 127.5 = 127, so 0xFF336699 becomes 0x7F336699. Backgrounds that are not a
            // ColorDrawable are left untouched.
            setBackgroundColor((((int) (255 * alpha)) << 24) | (((ColorDrawable) background).getColor() & 0x00ffffff));
        }
    }
    
    public void setTitleChildAlpha(float alpha){

        // Does nothing until a title child has been recorded, which only happens once setTitle has
        // caused one to be added.
        if(titleChildView != null)
            titleChildView.setAlpha(alpha);
    }

    public View getTitleChildView() {
        return titleChildView;
    }

    public View getNavigationView() {
        return navigationView;
    }

    public View getMenuChildView() {
        return menuChildView;
    }
}
