package ru.pelraro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;

import ru.pelraro.fragments.view.drawer.DrawerLayout;

/**
 * The main screen's drawer: the folders panel is as wide as the screen less one toolbar height
 * (so a strip of the mail list stays visible), but never wider than the material maximum.
 */
public class ExpandedDrawerLayout extends DrawerLayout {

    private static final int MAX_DRAWER_WIDTH_DP = 400;
    private static final int TOOLBAR_HEIGHT_DP = 56;

    public ExpandedDrawerLayout(Context context) {
        super(context);
    }

    public ExpandedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static int getDrawerWidth(Context context) {
        Resources resources = context.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int toolbarHeight = dp(resources, TOOLBAR_HEIGHT_DP);
        return Math.min(screenWidth - toolbarHeight, dp(resources, MAX_DRAWER_WIDTH_DP));
    }

    /**
     * The height of the status bar the drawer is drawn under, 0 when the system has none.
     */
    public static int getTopInset(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    private static int dp(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}
