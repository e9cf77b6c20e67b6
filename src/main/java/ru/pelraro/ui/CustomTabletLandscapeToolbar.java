/*
 * Puts an action menu at a position read from a style attribute and fits the toolbar's title and
 * custom view around it. The menu is inflated from an attribute resource when inflation finishes,
 * and it is added as a child only if it has visible items. Each layout pass lets the base toolbar
 * lay out first. It then places the menu vertically centred, ending at the configured offset. The
 * title's right edge is set to the menu's left edge, and the custom view with id custom_view is
 * moved left by the menu's width. Menu clicks go to whatever listener was passed to
 * setOnMenuItemClickListener.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailapp.AppResourceIds;
import ru.pelraro.utils.ActivityUtils;

public class CustomTabletLandscapeToolbar extends CustomToolbar {

    /**
     * Created lazily by getMenuView, so it stays null until something asks for the menu; onLayout
     * skips menu placement while it is null.
     */
    private ActionMenuView menuView;
    private TextView titleView;
    /**
     * X coordinate, in pixels, where the menu's right margin ends; the menu's left edge is derived
     * from it in onLayout.
     */
    private int menuOffset;
    private int menuEndMargin;
    /**
     * Menu resource from the style, or 0 when the attribute is absent, in which case no menu is
     * inflated.
     */
    private Integer menuResId;

    /**
     * Raised only for the duration of setTitle, so addView can tell which child the base toolbar
     * adds for the title.
     */
    private boolean inTitleSet = false;
    private boolean titleAssigned;

    private boolean interceptEnabled = true;
    private Toolbar.OnMenuItemClickListener menuItemClickListener;

    /**
     * The menu view is a separate ActionMenuView rather than the toolbar's own menu, so its clicks
     * are forwarded to the stored toolbar listener; without a listener a click reports not
     * handled.
     */
    private final ActionMenuView.OnMenuItemClickListener menuClickForwarder = new ActionMenuView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return menuItemClickListener != null && menuItemClickListener.onMenuItemClick(item);
        }
    };

    public CustomTabletLandscapeToolbar(Context context) {
        this(context, null);
    }

    public CustomTabletLandscapeToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public CustomTabletLandscapeToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Indexes follow the attribute array: 0 is the menu offset, 1 the menu resource and 2 the end
     * margin, with each dimension defaulting to 0 pixels.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, AppResourceIds.StyleableAttrs.tabletToolbarAttrs, defStyleAttr, 0
        );

        try {
            menuOffset = array.getDimensionPixelSize(0, 0);
            menuEndMargin = array.getDimensionPixelSize(2, 0);
            menuResId = array.getResourceId(1, 0);
        } finally {
            array.recycle();
        }
    }

    @Override
    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        // The listener is kept here as well, because the base toolbar only delivers clicks from
        // its own menu and not from menuView.
        super.setOnMenuItemClickListener(listener);
        menuItemClickListener = listener;
    }

    public ActionMenuView getMenuView() {

        if (menuView == null) {
            menuView = new ActionMenuView(getContext());
            menuView.setOnMenuItemClickListener(menuClickForwarder);
        }

        return menuView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both the inflation and the addView call run only after super.onFinishInflate, once the
        // children declared in XML already exist.
        if (menuResId != 0) {
            final MenuInflater inflater = createMenuInflater();
            inflater.inflate(menuResId, getMenuView().getMenu());

            if (getMenuView().getMenu().hasVisibleItems()) {
                addView(getMenuView());
            }
        }
    }

    private MenuInflater createMenuInflater() {
        return new SupportMenuInflater(getContext());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Worked example: menuOffset 600, width 100 and end margin 16 give a menu from 484 to 584;
        // with height 56, padding 4 and 4 and menu height 48, the top is 4 + (56 - 8 - 48) / 2 =
        // 4.
        super.onLayout(changed, l, t, r, b);

        if (menuView == null || !menuView.getMenu().hasVisibleItems()) {
            return;
        }

        final int w = menuView.getMeasuredWidth();
        final int h = menuView.getMeasuredHeight();

        final int menuL = menuOffset - w - menuEndMargin;

        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();
        final int menuT = topPadding + (getHeight() - topPadding - bottomPadding - h) / 2;

        menuView.layout(menuL, menuT, menuL + w, menuT + h);

        // Both helpers re-measure and re-lay out views that super.onLayout has already placed, so
        // they must run after it; otherwise the base layout would overwrite them.
        layoutTitleView(menuL);
        layoutCustomView(menuL, menuL + w);
    }

    private void layoutCustomView(int l, int menuR) {

        final View customView = findViewById(R.id.custom_view);

        if (customView != null) {

            // Shifts the left edge left by the menu width and sets the right edge to the menu's
            // left edge; with menu 484 to 584 and an original left of 300, the view spans 200 to
            // 484, 284 pixels wide.
            final int customViewL = customView.getLeft() - (menuR - l);
            final int customViewT = customView.getTop();
            final int customViewB = customView.getBottom();

            final int widthSpec = MeasureSpec.makeMeasureSpec(l - customViewL, MeasureSpec.EXACTLY);
            final int heightSpec = MeasureSpec.makeMeasureSpec(customViewB - customViewT, MeasureSpec.EXACTLY);
            customView.measure(widthSpec, heightSpec);
            customView.layout(customViewL, customViewT, l, customViewB);
        }
    }

    private void layoutTitleView(int leftBorder) {

        if (titleView != null) {

            final int l = titleView.getLeft();
            final int b = titleView.getBottom();
            final int t = titleView.getTop();

            // Keeps the title's left and vertical bounds and stretches or shrinks its right edge
            // to leftBorder, re-measuring with EXACTLY specs so the text lays out within the new
            // width.
            final int widthSpec = MeasureSpec.makeMeasureSpec(leftBorder - l, MeasureSpec.EXACTLY);
            final int heightSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY);
            titleView.measure(widthSpec, heightSpec);
            titleView.layout(l, t, leftBorder, b);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // This flag is separate from the parent's private flag of the same name; super.setTitle
        // sets the parent's one, and the base toolbar adds the title child while both are raised.
        inTitleSet = true;
        super.setTitle(title);
        inTitleSet = false;
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {

        // the first view added while the title is being set holds the title text
        if (inTitleSet && !titleAssigned) {
            titleView = ActivityUtils.findViewOfType(child, TextView.class);
            // Limits the title to a single line, because layoutTitleView squeezes the title to end
            // where the menu begins.
            titleView.setMaxLines(1);
            titleAssigned = true;
            inTitleSet = false;
        }

        super.addView(child, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // When interception is disabled, touches to the right of the title are taken by the
        // toolbar itself and do not reach its children.
        if (!interceptEnabled && ev.getX() > titleView.getRight()) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setMenuVisible(boolean visible) {
        // GONE also makes the menu's width count for nothing in later measuring; this call creates
        // the menu view if needed but does not add it to the toolbar.
        getMenuView().setVisibility(visible ? VISIBLE : GONE);
    }

}
