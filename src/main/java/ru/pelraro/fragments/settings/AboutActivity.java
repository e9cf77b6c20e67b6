/*
 * Shows the About screen: a toolbar above a RecyclerView. The list's CompositeAdapter holds a
 * parallax header with the version text, then the legal links, then an acknowledgements row.
 * ParallaxScrollListener turns the list's scroll offset into a header parallax offset and a
 * fade-in of the toolbar and its shadow. It reads the header through the headerItem field that
 * createHeader sets, so createAdapter must run before the listener is built. Each lifecycle
 * override records its timestamp with Firebase's AppStartTrace before calling super, and onCreate
 * logs a view event unless the activity implements AnalyticsExempt.
 */
package ru.pelraro.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.SessionHolder;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.utils.AdapterItem;
import ru.pelraro.fragments.utils.CompositeAdapter;
import ru.pelraro.fragments.utils.DefaultNavigationClickListener;
import ru.pelraro.fragments.utils.LinksItem;
import ru.pelraro.fragments.view.VerticalParallaxHeaderView;
import ru.pelraro.fragments.view.VerticalRecyclerView;
import ru.pelraro.ui.BackgroundLoader;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.CustomToolbar;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.safeutils.SafeIntentResolver;

public class AboutActivity extends BaseMailActivity {

    private HeaderItem headerItem;
    private CustomToolbar toolbar;
    private View toolbarShadow;

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.AboutActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new DefaultNavigationClickListener(this));

        toolbar.setTitle(R.string.mapp_set_other_about);

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getCopyright());
        }
        VerticalRecyclerView recyclerView = (VerticalRecyclerView) findViewById(R.id.legal_information);
        // This must come first: it assigns headerItem, which the listener's constructor already
        // reads through updateAlpha.
        recyclerView.setAdapter(createAdapter());
        recyclerView.setOnScrollListener(new ParallaxScrollListener(recyclerView));

        Map<String, String> analyticsParam = new LinkedHashMap<String, String>();
        if (!((Object) this instanceof AnalyticsExempt)) {
            // The event is logged with an empty parameter map.
            AnalyticsTracker.from(this).logEvent("Settings_About_View", analyticsParam);
        }
    }

    private CompositeAdapter createAdapter() {
        CompositeAdapter adapter = new CompositeAdapter();
        adapter.addItem(createHeader());
        adapter.addItem(createLegalInfo());
        adapter.addItem(new AcknowledgementsItem());

        return adapter;
    }

    private HeaderItem createHeader() {
        headerItem = new HeaderItem();
        return headerItem;
    }

    private LinksItem createLegalInfo() {
        final List<LinksItem.Link> items = LinksItem.fromResources(
                this, R.array.legal_information_keys, R.array.legal_information_values);
        final SessionHolder holder = Locator.from(this).locate(SessionHolder.class);
        // An empty or null opt-out URL adds no link; otherwise the link goes after the
        // resource-defined legal entries.
        final String nielsen = holder.getOptOutUrl();
        if (!TextUtils.isEmpty(nielsen)) {
            // Appending requires LinksItem.fromResources to return a modifiable list.
            items.add(new LinksItem.Link(getString(R.string.nielsen_optout), Uri.parse(nielsen)));
        }
        // Uses the same row-height dimension as the acknowledgements item, so all rows below the
        // header match.
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.list_item_height);
        return new LinksItem(items, R.layout.about_list_item, itemHeight);
    }

    @SuppressLint("StringFormatMatches")
    public String getCopyright() {
        return getString(R.string.copyright, new GregorianCalendar().get(Calendar.YEAR),
                getString(R.string.copyright_app_name));
    }

    public String getVersionText() {
        String datetime = getBuildDate();
        return getString(R.string.mapp_vers, getVersionName(), datetime);
    }

    public String getVersionName() {
        // Stays empty when the package lookup fails, so the version text then shows only the build
        // date.
        String versionName = "";
        PackageInfo packageInfo = SafeIntentResolver.from(this)
                .getPackageInfo(getPackageName(), 0)
                .withDefault(null)
                .get();
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    private String getBuildDate() {
        String datetime;
        try {
            // The build_date resource is parsed with the dd.MM.yyyy pattern, then reformatted as a
            // locale-aware date with the year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            Date date = sdf.parse(getString(R.string.build_date));
            datetime = DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR);
        } catch (ParseException e) {
            // If the resource does not match the pattern, its raw text is shown instead.
            datetime = getString(R.string.build_date);
        }
        return datetime;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.AboutActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.AboutActivity");
        super.onStart();
    }

    private class ParallaxScrollListener extends RecyclerView.OnScrollListener {

        public ParallaxScrollListener(final VerticalRecyclerView recyclerView) {
            super();

            // Applies the starting offset right away so the toolbar alpha is correct before any
            // scroll. It is applied once more after the first layout, when the laid-out items can
            // change the offset.
            onScrollOffset(recyclerView.getScrollOffset());

            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(
                        View v,
                        int left,
                        int top,
                        int right,
                        int bottom,
                        int oldLeft,
                        int oldTop,
                        int oldRight,
                        int oldBottom) {
                    // The listener removes itself first, so the re-apply happens on one layout
                    // pass only.
                    v.removeOnLayoutChangeListener(this);

                    onScrollOffset(recyclerView.getScrollOffset());
                }
            });
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // This cast assumes the listener is only ever attached to a VerticalRecyclerView.
            VerticalRecyclerView verticalRecyclerView = (VerticalRecyclerView) recyclerView;
            onScrollOffset(verticalRecyclerView.getScrollOffset());
        }

        private void onScrollOffset(int offsetY) {
            updateHeaderOffset(offsetY);
            updateAlpha(offsetY);
        }

        private void updateAlpha(float offsetY) {
            // offsetY is a float, so the division keeps its fraction; with int division the
            // toolbar would stay transparent until fully scrolled. Example: header height 300 px
            // at offset 150 gives alpha 0.5, and offset 450 is capped at 1.
            final float alpha = Math.min(1.0f, offsetY / headerItem.getItemHeight(0));
            toolbar.setBackgroundAlpha(alpha);
            toolbar.setTitleChildAlpha(alpha);
            toolbarShadow.setAlpha(alpha);
        }

        private void updateHeaderOffset(int offsetY) {
            // parallaxArea is null before the header view is created and after it is recycled, so
            // offsets are dropped at those times.
            if (headerItem.getParallaxArea() != null) {
                headerItem.getParallaxArea().setOffset(offsetY);
            }
        }
    }

    private class AcknowledgementsItem extends AdapterItem {

        private final int itemHeight;

        public AcknowledgementsItem() {
            super();

            // The same dimension as the legal links, read once when the item is built.
            itemHeight = getResources().getDimensionPixelSize(R.dimen.list_item_height);
        }

        @Override
        protected View createView(final ViewGroup parent) {
            final TextView textView = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.about_list_item, parent, false);

            textView.setText(R.string.acknowlegements);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(AboutActivity.this, AcknowledgementsActivity.class)
                            .setPackage(AboutActivity.this.getPackageName());
                    startActivity(i);
                }
            });

            return textView;
        }

        @Override
        public int getItemHeight(int spanSize) {
            return itemHeight;
        }
    }

    private class HeaderItem extends AdapterItem {

        private final int headerHeight;
        private VerticalParallaxHeaderView parallaxArea;

        public HeaderItem() {
            super();

            headerHeight = getResources().getDimensionPixelSize(R.dimen.about_header_height);
        }

        @Override
        protected View createView(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.about_header, parent, false);
            // Kept so scroll updates can shift the parallax area; it is cleared again in
            // onViewRecycled.
            parallaxArea = (VerticalParallaxHeaderView) view.findViewById(R.id.parallax_area);
            final TextView version = (TextView) view.findViewById(R.id.version);
            version.setText(getVersionText());
            // The background image is loaded each time the header view is created, using
            // R.color.main_background_color as the fallback color.
            BackgroundLoader.create(AboutActivity.this, (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color).load();

            return view;
        }

        @Override
        public int getItemHeight(int spanSize) {
            return headerHeight;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Dropping the reference stops scroll updates from reaching a recycled view;
            // updateHeaderOffset checks for null.
            parallaxArea = null;
        }

        public VerticalParallaxHeaderView getParallaxArea() {
            return parallaxArea;
        }
    }
}
