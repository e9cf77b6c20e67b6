/*
 * Shows a list of title and address pairs, one row per link, each inflated from the given layout
 * and all of the same height. fromResources pairs two string arrays by index. bindView puts the
 * title on the row and sets a click listener that starts a view intent for the address. The
 * layout's root must be a TextView, since bindView casts the row to one.
 */
package ru.pelraro.fragments.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.ArrayRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list part of links: each row shows a title and opens its address in the browser when tapped.
 */
public class LinksItem extends AdapterItem {

    /**
     * The given list is used as it is, and getCount reads its size on every call.
     */
    private final List<Link> mLinks;
    private final int mLayout;
    /**
     * Returned for every span size by getItemHeight.
     */
    private final int mItemHeight;

    public LinksItem(List<Link> links, @LayoutRes int layout, int itemHeight) {
        mLinks = links;
        mLayout = layout;
        mItemHeight = itemHeight;
    }

    /**
     * Links from two string arrays of the same length: the titles and their addresses.
     */
    public static List<Link> fromResources(Context context, @ArrayRes int titles, @ArrayRes int addresses) {
        String[] titleValues = context.getResources().getStringArray(titles);
        String[] addressValues = context.getResources().getStringArray(addresses);
        List<Link> links = new ArrayList<>(titleValues.length);
        // Pairs stop at the shorter array: 3 titles and 2 addresses give 2 links, and the extra
        // title is dropped.
        for (int i = 0; i < titleValues.length && i < addressValues.length; i++) {
            links.add(new Link(titleValues[i], Uri.parse(addressValues[i])));
        }
        return links;
    }

    @Override
    protected View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
    }

    @Override
    public int getCount() {
        return mLinks.size();
    }

    @Override
    public void bindView(View view, int position) {
        // position is this part's own row, counted from its first link.
        final Link link = mLinks.get(position);
        ((TextView) view).setText(link.title);
        // The listener is set again on every bind, so a reused row opens the link it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_VIEW with the link's Uri lets the system choose which app opens the
                    // address, started from the row's own context.
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, link.uri));
                } catch (ActivityNotFoundException ignored) {
                    // no browser: the tap does nothing
                }
            }
        });
    }

    @Override
    public int getItemHeight(int spanSize) {
        return mItemHeight;
    }

    public static class Link {

        /**
         * Package-private and final: bindView reads them and nothing changes them after
         * construction.
         */
        final String title;
        final Uri uri;

        public Link(String title, Uri uri) {
            this.title = title;
            this.uri = uri;
        }
    }
}
