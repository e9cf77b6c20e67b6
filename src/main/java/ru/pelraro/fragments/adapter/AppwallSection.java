package ru.pelraro.fragments.adapter;

import java.util.ArrayList;
import java.util.List;

import com.my.target.nativeads.banners.NativeAppwallBanner;

/**
 * A titled section of app promotion banners in the folder list: its main banners, and the sub
 * banners that are reached through its "more" footer. A highlighted section shows a label.
 */
public class AppwallSection {

    private final List<NativeAppwallBanner> items = new ArrayList<>();
    private final List<NativeAppwallBanner> subItems = new ArrayList<>();
    private String title;
    private boolean highlighted;
    private boolean footerEnabled = true;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasRightLabel() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void addItem(NativeAppwallBanner banner) {
        items.add(banner);
    }

    public void addSubItem(NativeAppwallBanner banner) {
        subItems.add(banner);
    }

    public List<NativeAppwallBanner> getBanners() {
        return items;
    }

    public List<NativeAppwallBanner> getFooter() {
        return subItems;
    }

    public boolean isFooterEnabled() {
        return footerEnabled;
    }

    public void setFooterEnabled(boolean footerEnabled) {
        this.footerEnabled = footerEnabled;
    }

    @Override
    public String toString() {
        return "AppwallSection{" + title + " items=" + items.size() + " subItems=" + subItems.size() + "}";
    }
}
