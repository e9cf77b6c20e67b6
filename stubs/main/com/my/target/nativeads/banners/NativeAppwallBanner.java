// Stand-in for myTarget's NativeAppwallBanner (mytarget-sdk): one app in an appwall, with the link
// a tap on it opens; a sub item is one of those the appwall's "more" lists. The stand-in appwall
// loads only those a test hands it, so nothing creates these but tests.
package com.my.target.nativeads.banners;

import com.my.target.nativeads.models.ImageData;

public class NativeAppwallBanner {

    private final String id;
    private final String title;
    private final String description;
    private final String url;
    private final boolean subItem;

    public NativeAppwallBanner(String id, String title, String description, String url, boolean subItem) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.url = url;
        this.subItem = subItem;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public ImageData getIcon() {
        return null;
    }

    public ImageData getCrossNotifIcon() {
        return null;
    }

    public boolean isItemHighlight() {
        return false;
    }

    public boolean isSubItem() {
        return subItem;
    }

    public boolean isRequireCategoryHighlight() {
        return false;
    }
}
