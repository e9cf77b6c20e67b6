/*
 * Lists drawer menu items in rows inflated from one layout and reused. Each row gets its item's
 * icon and title. Only the first and last rows can show a divider, and their visibility comes from
 * two hooks that subclasses override; here both hide it. The item list is copied at construction
 * and has no mutators, so the count and positions stay fixed.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of menu rows in the folder drawer, with optional dividers above and below it. A
 * section that depends on the style shows its titles in the theme's secondary text color.
 */
public class MenuAdapter extends BaseAdapter {

    private final Context context;
    private final List<CompositeMenuAdapter.MenuItem> items;
    private final boolean dependOnStyle;

    public MenuAdapter(Context context, List<CompositeMenuAdapter.MenuItem> items, boolean dependOnStyle) {
        this.context = context;
        // Copied, so later changes to the caller's list do not reach this adapter.
        this.items = new ArrayList<>(items);
        this.dependOnStyle = dependOnStyle;
    }

    public MenuAdapter(Context context, List<CompositeMenuAdapter.MenuItem> items) {
        this(context, items, false);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CompositeMenuAdapter.MenuItem getItem(int position) {
        return getMenuItem(position);
    }

    public CompositeMenuAdapter.MenuItem getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, which works because the items never change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.drawer_menu_item, parent, false);
        CompositeMenuAdapter.MenuItem item = getMenuItem(position);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(item.getIconResId());
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(item.getTitle());
        if (dependOnStyle) {
            // The color is resolved from the context's theme on every bind, and the TypedArray is
            // recycled once it has been read.
            TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
            title.setTextColor(colors.getColorStateList(0));
            colors.recycle();
        }
        // With one row, position 0 is also the last, so both the top and bottom hooks apply to it.
        view.findViewById(R.id.top_divider).setVisibility(position == 0 ? getTopDividerVisibility() : View.GONE);
        view.findViewById(R.id.bottom_divider).setVisibility(position == getCount() - 1 ? getBottomDividerVisibility() : View.GONE);
        return view;
    }

    protected int getTopDividerVisibility() {
        return View.GONE;
    }

    protected int getBottomDividerVisibility() {
        return View.GONE;
    }
}
