package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

/**
 * The list of the folder drawer: the folders and the menu sections one after another. A section
 * with a title gets a header row with it.
 */
public class CompositeMenuAdapter extends CompositeAdapter {

    public CompositeMenuAdapter(Context context) {
        super(context);
    }

    @Override
    protected View createHeaderView(String text, int sectionNumber, View convertView, ViewGroup parent) {
        View header = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.search_suggest_header, parent, false);
        ((TextView) header.findViewById(R.id.text)).setText(text);
        return header;
    }

    /**
     * A row of the drawer menu: an icon, a title and what a tap on it does.
     */
    public static class MenuItem {

        public final Runnable action;
        private final int iconResId;
        private final String title;

        public MenuItem(Runnable action, int iconResId, String title) {
            this.action = action;
            this.iconResId = iconResId;
            this.title = title;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getTitle() {
            return title;
        }
    }
}
