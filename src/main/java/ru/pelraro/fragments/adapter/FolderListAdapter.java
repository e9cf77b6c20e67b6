/*
 * Builds the rows of a sectioned app-wall list: section title rows, banner rows and a closing
 * "more" row, each filled into a recycled view when one is supplied. Banner and footer rows share
 * one layout and holder type, and section rows use their own. Each banner row that is built also
 * sends an analytics event with its position, unless the context implements AnalyticsExempt.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;
import com.my.target.nativeads.banners.NativeAppwallBanner;
import com.my.target.nativeads.models.ImageData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;

public class FolderListAdapter extends AbstractAdmanSectionsAdapter {

    private final LayoutInflater inflater;

    public FolderListAdapter(Context context) {
        this(context, new ArrayList<AppwallSection>());
    }

    public FolderListAdapter(Context context, List<AppwallSection> sections) {
        super(sections, context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected View createSectionView(int position, AppwallSection sectionData, View convertView, ViewGroup parent) {
        // Inflates only when nothing is recycled. The empty click listener makes the row
        // clickable, so tapping a section title has no effect.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_section_item, parent, false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //do nothing
                }
            });
        }
        final SectionViewHolder holder = getSectionHolder(convertView);
        holder.text.setText(sectionData.getTitle());
        // The right label is GONE rather than INVISIBLE when absent, so it takes up no space.
        holder.rightLabel.setVisibility(sectionData.hasRightLabel() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private SectionViewHolder getSectionHolder(View convertView) {
        // Reuses a holder stored as the view's tag; with no tag, the child views are looked up
        // again.
        SectionViewHolder holder = null;
        if (convertView.getTag() == null) {
            holder = new SectionViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.rightLabel = convertView.findViewById(R.id.section_right_label);
        } else {
            holder = (SectionViewHolder) convertView.getTag();
        }
        return holder;
    }

    @Override
    @Analytics
    protected View createBannerView(int position, NativeAppwallBanner banner, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }
        final BannerViewHolder holder = getBannerHolder(convertView);
        holder.title.setText(banner.getTitle());
        // An empty or null description is hidden, though its text is still set.
        holder.description.setVisibility(TextUtils.isEmpty(banner.getDescription()) ? View.GONE : View.VISIBLE);
        holder.description.setText(banner.getDescription());
        bindIcon(holder.icon, banner.getIcon());
        // Highlight and cross-promo icon exclude each other: the highlight shows only for a
        // highlighted banner with no cross icon, and INVISIBLE keeps the space of whichever is
        // hidden.
        holder.highlight.setVisibility(banner.isItemHighlight() && banner.getCrossNotifIcon() == null ? View.VISIBLE : View.INVISIBLE);
        holder.crossIcon.setVisibility(banner.getCrossNotifIcon() == null ? View.INVISIBLE : View.VISIBLE);
        bindIcon(holder.crossIcon, banner.getCrossNotifIcon());

        final Context context = getContext();
        Map<String, String> event = new LinkedHashMap<>();
        event.put("Action", String.valueOf("App_View"));
        event.put("adPosition", String.valueOf(position));
        // Runs on every call, so each rebind of a banner row sends another event.
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("FolderList_Action", event);
        }

        return convertView;
    }

    private void bindIcon(ImageView view, ImageData icon) {
        // Falls back to the placeholder when the icon or its bitmap is missing.
        if (icon != null && icon.getBitmap() != null) {
            view.setImageBitmap(icon.getBitmap());
        } else {
            view.setImageResource(R.drawable.ic_adman_folders_placeholder);
        }
    }

    @Override
    protected View createFooterView(int position, AppwallSection sectionData, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }
        // The footer reuses the banner layout and holder, setting a fixed title and icon and
        // hiding the description, highlight and cross icon.
        final BannerViewHolder holder = getBannerHolder(convertView);
        holder.title.setText(getContext().getString(R.string.more));
        holder.icon.setImageResource(R.drawable.ic_all_apps);
        holder.description.setVisibility(View.GONE);
        holder.highlight.setVisibility(View.INVISIBLE);
        holder.crossIcon.setVisibility(View.INVISIBLE);
        return convertView;
    }

    private BannerViewHolder getBannerHolder(View convertView) {
        BannerViewHolder holder = null;
        if (convertView.getTag() == null) {
            holder = new BannerViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.left_icon);
            holder.crossIcon = (ImageView) convertView.findViewById(R.id.icon_crosspromo);
            holder.highlight = convertView.findViewById(R.id.icon_highlighted);
            holder.description = (TextView) convertView.findViewById(R.id.description);
        } else {
            holder = (BannerViewHolder) convertView.getTag();
        }
        return holder;
    }

    /**
     * Views of the layout shared by banner and footer rows.
     */
    private static class BannerViewHolder {

        TextView title;
        ImageView icon;
        ImageView crossIcon;
        TextView description;
        View highlight;
    }

    private static class SectionViewHolder {

        TextView text;
        View rightLabel;
    }
}
