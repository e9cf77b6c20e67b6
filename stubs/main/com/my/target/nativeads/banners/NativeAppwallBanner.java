// Stand-in for myTarget's NativeAppwallBanner (mytarget-sdk): one app in an appwall. The stand-in
// appwall never loads any, so nothing creates these but tests.
package com.my.target.nativeads.banners;

import com.my.target.nativeads.models.ImageData;

public class NativeAppwallBanner {

    private final String id;
    private final String title;
    private final String description;

    public NativeAppwallBanner(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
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
        return false;
    }

    public boolean isRequireCategoryHighlight() {
        return false;
    }
}
