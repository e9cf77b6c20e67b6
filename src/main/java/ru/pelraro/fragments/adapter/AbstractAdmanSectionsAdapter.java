/*
 * Turns a list of appwall sections into one flat list of rows, each section drawn as a header row,
 * its visible banners and an optional footer row. The row count, the item at a position and the
 * view type are all worked out again on each call by walking the sections in order and adding up
 * their sizes from countSectionItems, so all three stay consistent. getView sends each row to one
 * of three abstract factories by type. It also reports each banner as shown the first time its row
 * is drawn, keyed by banner id, until resetShownBanners clears that record.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ads.MyTargetAdsManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AbstractAdmanSectionsAdapter")
public abstract class AbstractAdmanSectionsAdapter extends BaseAdapter {

    private static final Log log = Log.getLog(AbstractAdmanSectionsAdapter.class);

    /**
     * Kept by reference and read again on every call, so editing the list without calling
     * setSections leaves the list view stale until it is notified some other way.
     */
    private List<AppwallSection> sections;
    /**
     * Ids of banners already reported through onBannerShown; a banner is reported again only after
     * resetShownBanners.
     */
    private List<String> shownBannerIds = new ArrayList<>();
    private final Context context;

    public AbstractAdmanSectionsAdapter(List<AppwallSection> sections, Context context) {
        this.sections = sections;
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public void setSections(List<AppwallSection> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    public int getCount() {
        int count = 0;
        for (AppwallSection section : sections) {
            count += countSectionItems(section);
        }
        return count;
    }

    /**
     * A section takes one row per visible banner, one footer row when the footer is both enabled
     * and present, and one header row only when at least one other row exists. Example: 3 visible
     * banners plus a footer gives 3 + 1 + 1 = 5 rows; no visible banners and no footer gives 0, so
     * the section disappears, header included; no banners but a footer gives 2.
     */
    private int countSectionItems(AppwallSection section) {
        int count = 0;
        for (NativeAppwallBanner appwallBanner : section.getBanners()) {
            if (isBannerVisible(appwallBanner)) {
                count++;
            }
        }
        if (section.isFooterEnabled() && hasFooter(section)) {
            count++;
        }
        if (count > 0) {
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int location) {
        int sectionsPosition = 0;
        for (AppwallSection section : sections) {
            // pos is the row's offset inside the current section: 0 is the header, 1 up to the
            // visible-banner count are banners, and the last row may be the footer.
            int pos = location - sectionsPosition;
            if (pos < countSectionItems(section)) {
                // Both the header and the footer row map to the section object itself;
                // getItemViewType tells them apart. Banner rows subtract 1 to skip the header, so
                // in the 5-row example pos 1..3 give visible banners 0..2.
                return pos == 0 || isFooterAt(section, pos) ? section : getBannerInSection(section, pos - 1);
            }
            sectionsPosition += countSectionItems(section);
        }
        return null;
    }

    /**
     * Counts only visible banners, so index is a position among visible ones, not in the raw list;
     * an index past the last visible banner throws.
     */
    private NativeAppwallBanner getBannerInSection(AppwallSection section, int index) {
        int i = 0;
        List<NativeAppwallBanner> slotBanners = section.getBanners();
        for (int j = 0; j < slotBanners.size(); j++) {
            if (isBannerVisible(slotBanners.get(j))) {
                if (i == index) {
                    return slotBanners.get(j);
                }
                i++;
            }
        }
        throw new IllegalArgumentException("index = " + index + ", section = " + section);
    }

    private boolean isFooterAt(AppwallSection section, int pos) {
        // Must test the same two footer conditions as countSectionItems, otherwise the last row
        // would be taken for a footer while it is really a banner, or the other way round.
        return pos == countSectionItems(section) - 1 && hasFooter(section) && section.isFooterEnabled();
    }

    public long getItemId(int location) {
        return location;
    }

    @Override
    public int getViewTypeCount() {
        // Fixed at three to match the types returned below: 0 header, 1 banner, 2 footer.
        return 3;
    }

    @Override
    public int getItemViewType(int location) {
        int type = 0;
        int sectionsPosition = 0;

        for (AppwallSection section : sections) {
            int pos = location - sectionsPosition;
            if (pos < countSectionItems(section)) {
                if (pos == 0) {
                    type = 0;
                } else {
                    type = isFooterAt(section, pos) ? 2 : 1;
                }
                return type;
            }
            sectionsPosition += countSectionItems(section);
        }
        // Reached only for a location past the last row; BaseAdapter then returns 0.
        return super.getItemViewType(location);
    }

    @Override
    public View getView(int location, View v, ViewGroup parent) {
        switch (getItemViewType(location)) {
            case 0: {
                AppwallSection section = (AppwallSection) getItem(location);
                return createSectionView(location, section, v, parent);
            }
            case 1: {
                NativeAppwallBanner appwallBanner = (NativeAppwallBanner) getItem(location);
                // Reports the impression before the view is built, and only once per id, since
                // list views call getView again for the same row while scrolling.
                if (!shownBannerIds.contains(appwallBanner.getId())) {
                    shownBannerIds.add(appwallBanner.getId());
                    onBannerShown(appwallBanner);
                }
                return createBannerView(location, appwallBanner, v, parent);
            }
            case 2: {
                AppwallSection section = (AppwallSection) getItem(location);
                return createFooterView(location, section, v, parent);
            }
        }
        return null;
    }

    protected void onBannerShown(NativeAppwallBanner appwallBanner) {
        MyTargetAdsManager.from(getContext()).onBannerShow(appwallBanner);
    }

    public void resetShownBanners() {
        shownBannerIds.clear();
    }

    /**
     * Hook for subclasses; hiding a banner here changes row counts, positions and banner indexes
     * all at once because every lookup goes through it.
     */
    protected boolean isBannerVisible(NativeAppwallBanner appwallBanner) {
        return true;
    }

    /**
     * Subclasses may override; the default counts a footer as present only when the section's
     * footer is not empty.
     */
    protected boolean hasFooter(AppwallSection section) {
        return !section.getFooter().isEmpty();
    }

    protected abstract View createFooterView(int position, AppwallSection section, View convertView, ViewGroup parent);

    protected abstract View createSectionView(int position, AppwallSection section, View convertView, ViewGroup parent);

    protected abstract View createBannerView(int location, NativeAppwallBanner appwallBanner, View v, ViewGroup parent);

}
