/*
 * Shows advertising banners as RecyclerView rows with per-row quick actions. Content arrives
 * through updateContent (or onBannersContent), which replaces the list only when the set of
 * banners differs, drops closed ones, and creates one binder per banner in bannerControllers.
 * Binding and detaching a row then delegate to that binder. A banner leaves the list when it is
 * closed or when its binder reports a failure, and a provider switch refreshes its row on a later
 * handler turn. The row layout comes from BannerViewType, chosen by the banner's provider type or,
 * for other providers, by the avatar and snippet preference bits in displayFlags.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.AdvertisingCallbacks;
import ru.pelraro.fragments.mailbox.BaseAdvertisingFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.RoundedImageView;
import ru.pelraro.fragments.view.quickactions.ActionsSpec;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.ui.BannerDebugActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BannersAdapter", logLevel = Level.D)
public class BannersAdapter extends QuickActionsAdapter
        implements MultiProviderBannerAdapter.BannerSwitchListener, BannerRemovalListener,
                   AdapterListeners.SelectionListener,
                   AdapterListeners.StartListener,
                   AdapterListeners.PauseListener,
                   AdapterListeners.MailboxListener,
                   AdapterListeners.DataListener,
                   AdapterListeners.BannersListener {

    private final static Log LOG = Log.getLog(BannersAdapter.class);

    /**
     * Rows in display order; an index here is the adapter position, and every lookup by position
     * (getBanner, getItemId, positionOf) reads this list.
     */
    private final List<AdvertisingBanner> banners = new ArrayList<AdvertisingBanner>();
    /**
     * Held weakly so the adapter does not keep the activity alive; createController passes
     * whatever get() returns at that moment.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Bound to the Looper of the thread that constructs the adapter; onBannerSwitched posts row
     * refreshes to it.
     */
    private final Handler handler = new Handler();
    /**
     * One binder per banner, keyed by the banner object itself, so lookups rely on
     * AdvertisingBanner equality and hashing. Entries are created lazily by getController and
     * removed by releaseBanner or clearBanners; DebugClickListener reads this same map.
     */
    private final Map<AdvertisingBanner, BaseBannerBinder> bannerControllers = new HashMap<AdvertisingBanner, BaseBannerBinder>();
    /**
     * Must be set before the actions of a closable banner are built, since buildActions asks it
     * for the close listener.
     */
    private AdvertisingCallbacks mailbox;
    /**
     * Handed to each holder created after it is set; holders made earlier keep the callback they
     * were given.
     */
    private AdClickCallback holderCallback;
    /**
     * Bit flags of the appearance settings: 1 - avatars, 2 - snippets
     */
    private int displayFlags;
    /**
     * Pushed to a binder through setVisible each time getController runs for it, so a change shows
     * only on later binds or lookups.
     */
    private boolean isEnabled = true;
    /**
     * Recomputes the flags and redraws all rows when either appearance preference changes; any
     * other key is ignored. Subscribed while a data observer is registered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("prefs_key_appearance_avatar".equals(key) || "prefs_key_appearance_snippets".equals(key)) {
                displayFlags = computeSettingsFlags();
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Stable ids are on and come from each banner's current provider, so a provider change also
     * changes the row's id.
     */
    public BannersAdapter(Context context, Activity activity) {
        super(context);
        setHasStableIds(true);
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public RecyclerView.ViewHolder createHolder(QuickActionView contentView, int viewType) {
        return createBannerHolder(contentView, viewType);
    }

    @Analytics
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are created by createBannerHolder, hence the cast.
        bindBannerView((BannerViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        bannerAttached((BannerViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        bannerDetached((BannerViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        bannerRecycled((BannerViewHolder) holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        // Each observer registration also subscribes the preference listener and reads the current
        // flags, so view types match the settings from the first layout.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(preferencesListener);
        displayFlags = computeSettingsFlags();
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        // Unsubscribes in step with registration, so preference changes stop triggering redraws
        // once the observer is gone.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(preferencesListener);
    }

    public void setMailbox(AdvertisingCallbacks mailbox) {
        this.mailbox = mailbox;
    }

    public void setHolderCallback(AdClickCallback callback) {
        holderCallback = callback;
    }

    public int positionOf(AdvertisingBanner banner) {
        // indexOf compares with equals; a banner not in the list is an error rather than -1, so
        // callers never get a negative position.
        int validIndex = getBanners().indexOf(banner);
        if (validIndex == -1) {
            throw new IllegalStateException("Banner : " + banner + " doesn't exist in  current dataSet ");
        }
        return validIndex;
    }

    /**
     * Bit 0 is avatars and bit 1 is snippets: avatars on and snippets off gives 1, both on gives
     * 3. The value doubles as an index into BannerViewType through find.
     */
    private int computeSettingsFlags() {
        int result = 0;
        //avatars display
        if (BaseSettingsActivity.isAvatarsEnabled(getContext())) {
            result += 1;
        }
        //snippets display
        if (BaseSettingsActivity.isSnippetsEnabled(getContext())) {
            result += 1 << 1;
        }
        return result;
    }

    /**
     * Empties the list and drops every binder; rows stay empty until the next updateContent.
     */
    public void reloadBanners() {
        clearBanners();
        notifyDataSetChanged();
    }

    public void resumeBannerLoad(int itemPosition) {
        // Creates the binder first if this banner has none yet.
        getController(getBanner(itemPosition)).onResumeLoad();
    }

    @Override
    public int getItemViewType(int position) {
        // For big-banner provider types the flags are ignored; for others they pick one of the
        // first four view types. Example: snippets only gives flags 2, which selects
        // SNIPPET_NO_AVATAR.
        BannerViewType type = BannerViewType.find(displayFlags, getBanner(position).getCurrentProvider().getType());
        return type.ordinal();
    }

    private void clearBanners() {
        LOG.d("clear");
        banners.clear();
        // Only binders that currently hold a view are unbound; the rest are dropped with the map.
        for (BaseBannerBinder binder : bannerControllers.values()) {
            if (binder.getView() != null) {
                binder.unbind();
            }
        }
        bannerControllers.clear();
    }


    private View inflateView(BannerViewType viewType) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, so the layout root's layout params are not applied here.
        return inflater.inflate(viewType.getItemViewResource(), null);
    }


    @Override
    public View createContentView(ViewGroup parent, int viewType) {
        // viewType is the ordinal returned by getItemViewType, mapped back to the enum.
        return inflateView(BannerViewType.values()[viewType]);
    }

    /**
     * The holder receives the holderCallback current at creation time.
     */
    public BannerViewHolder createBannerHolder(QuickActionView contentView, int viewType) {
        BannerViewType type = BannerViewType.values()[viewType];
        return (type).createHolder(contentView, holderCallback);
    }

    @Override
    public long getItemId(int position) {
        // After moveToNext or a provider switch, the same banner can report a different id.
        return banners.get(position).getCurrentProvider().getId();
    }

    @Override
    public ActionsSpec createBinder(int position, ViewPool pool) {
        LOG.d("create QA ActionsAdapterImpl");
        // Quick actions are rebuilt from the banner at this position each time a binder is
        // requested.
        return new ActionsBinder(buildActions(position), pool);
    }

    private List<QuickAction> buildActions(int position) {
        List<QuickAction> actions = new ArrayList<QuickAction>();
        final AdvertisingBanner banner = getBanner(position);
        // The debug action comes first when debug mode is on and the close action after it, so the
        // close action is last whenever both appear.
        if (BannerDebugActivity.isDebugEnabled()) {
            actions.add(new QuickAction(R.drawable.ic_keyboard_toolbar_tabs_car, createDebugClickListener(banner)));
        }
        if (banner.canBeClosed()) {
            View.OnClickListener listener = mailbox.createCloseClickListener(banner);
            actions.add(new QuickAction(R.drawable.ic_list_banner_close_contrast, listener));
        }
        return actions;
    }

    @NonNull
    private View.OnClickListener createDebugClickListener(final AdvertisingBanner banner) {
        // The listener keeps the live controller map rather than a binder, so a click sees
        // whatever binder the banner has at click time.
        return new DebugClickListener(banner, bannerControllers);
    }

    @Override
    public int getItemCount() {
        return getBanners().size();
    }

    private List<AdvertisingBanner> getBanners() {
        return banners;
    }

    @Analytics
    public void bindBannerView(final BannerViewHolder holder, int position) {
        // Base binding runs first, then the banner's binder (created if needed) fills the holder,
        // then a view event is tracked; this happens on every bind, rebinds of the same row
        // included.
        super.onBindViewHolder(holder, position);
        LOG.d("bindView " + position);
        final AdvertisingBanner banner = getBanner(position);
        getController(banner).bind(holder);
        trackAdView(holder, position);
    }

    protected void trackAdView(final BannerViewHolder holder, int position) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        BaseAdvertisingFragment.AdSourceNamer adSourceNamer = new BaseAdvertisingFragment.AdSourceNamer();
        // The source name is derived from the holder, and the namer's flag is read only after that
        // call.
        params.put("adSource", String.valueOf(adSourceNamer.getProviderTypeName(holder)));
        boolean isAdFlagged = adSourceNamer.isAdFlagged();
        params.put("adIndex", String.valueOf(position));
        boolean isAdIndexTracked = isAdFlagged;
        // The view event is skipped for a context marked AnalyticsExempt and for an ad the namer
        // flagged.
        if (!(context instanceof AnalyticsExempt) && !isAdIndexTracked) {
            AnalyticsTracker.getInstance(context).sendEvent("MessageList_Banner_View", params);
        }
    }

    public void bannerRecycled(BannerViewHolder holder) {
        super.onViewRecycled(holder);
        // Per-holder extras are emptied so a recycled holder carries nothing into its next banner.
        holder.clearExtras();
    }

    public void bannerAttached(BannerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        attachBanner(holder.getBanner());
    }

    public void bannerDetached(BannerViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Uses the banner the holder last showed and unbinds its binder once the row leaves the
        // window.
        detachBanner(holder.getBanner());
    }

    public AdvertisingBanner getBanner(int position) {
        return banners.get(position);
    }

    @Override
    public Object getItemKey(int position) {
        // The key is the boxed item id, so it changes together with the current provider.
        return getItemId(position);
    }

    protected void attachBanner(AdvertisingBanner banner) {
        getController(banner).onDetach();
    }

    protected void detachBanner(AdvertisingBanner banner) {
        getController(banner).unbind();
    }

    private boolean isSameContent(BannersContent ads) {
        // Compares as sets both ways, so the same banners in another order or with repeats count
        // as the same content. Example: current [A, B] and new [B, A, A] match, and nothing is
        // reset.
        return getBanners().containsAll(ads.getBanners()) && ads.getBanners().containsAll(getBanners());
    }

    @Analytics
    public void updateContent(BannersContent ads) {
        // Null content is rejected before any state changes.
        if (ads == null) {
            throw new IllegalArgumentException("Invalid arguments. Ads content == null");
        }
        if (!isSameContent(ads)) {
            // Differing content replaces everything: old binders are unbound, closed banners are
            // filtered out, each remaining banner advances to its next provider, and binders are
            // created up front before the redraw.
            clearBanners();
            // Copied into a new list so filtering never touches the content's own list.
            List<AdvertisingBanner> adsList = filterOpenBanners(new ArrayList(ads.getBanners()));
            getBanners().addAll(adsList);
           advanceBanners();
            prepareBanners();
            notifyDataSetChanged();
        }
        // Tracking runs whether or not the list changed.
        trackInsertInsertInMessagesList(ads);
    }

    protected void trackInsertInsertInMessagesList(BannersContent ads) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        InsertAdTracker insertAdTracker = new InsertAdTracker();
        // The error text is the fixed label from trackInsert, which also marks the tracker for
        // non-null content.
        params.put("Error", String.valueOf(insertAdTracker.trackInsert(ads)));
        boolean isAdFlagged = insertAdTracker.isTracked();
        // The event goes out only for a context not marked AnalyticsExempt and a tracker that was
        // not marked.
        if (!(context instanceof AnalyticsExempt) && !isAdFlagged) {

            AnalyticsTracker.getInstance(context).sendEvent("Bad_Ad_Error", params);
        }
    }

    private void advanceBanners() {
        for (AdvertisingBanner banner : banners) {
            // Each call moves a banner on to its next provider; this runs once per content
            // replacement.
            banner.moveToNext();
        }
    }

    private void prepareBanners() {
        for (AdvertisingBanner banner : banners) {
            // Called only to create and register a binder for each banner.
            getController(banner);
        }
    }

    private List<AdvertisingBanner> filterOpenBanners(List<AdvertisingBanner> ads) {
        List<AdvertisingBanner> result = new ArrayList<AdvertisingBanner>();
        for (AdvertisingBanner ad : ads) {
            // Only banners whose close timestamp is 0 are kept.
            if (ad.getCloseTimestamp() == 0) {
                result.add(ad);
            }
        }
        return result;
    }

    private void removeBanner(AdvertisingBanner banner) {
        // The position is read before removal so notifyItemRemoved gets the index the row had;
        // positionOf throws if the banner is already gone.
        int position = positionOf(banner);
        getBanners().remove(banner);
        releaseBanner(banner);
        notifyItemRemoved(position);
    }

    private void releaseBanner(AdvertisingBanner banner) {
        // Unbinds only if the binder still holds a view, then forgets it; a banner with no binder
        // leaves nothing to do.
        BaseBannerBinder binder = bannerControllers.get(banner);
        if (binder != null) {
            if (binder.getView() != null) {
                binder.unbind();
            }
            bannerControllers.remove(banner);
        }
    }

    private BaseBannerBinder getController(AdvertisingBanner banner) {
        // Lazily creates and caches the binder; visibility is reapplied on every call, which is
        // where isEnabled takes effect.
        BaseBannerBinder result = bannerControllers.get(banner);
        if (result == null) {
            result = createController(banner);
            bannerControllers.put(banner, result);
        }
        result.setVisible(isEnabled());
        return result;
    }

    /**
     * activityRef.get() returns null once the activity is collected; the controller then receives
     * a null activity. The adapter registers itself to hear about provider switches and failures.
     */
    protected BaseBannerBinder createController(final AdvertisingBanner banner) {
        // The binder also receives the location of the BannersContent the banner belongs to.
        MultiProviderBannerAdapter holder = new MultiProviderBannerAdapter(getContext(), activityRef.get(), banner, banner.getBannersContent().getLocation());
        holder.setSwitchListener(this);
        // a banner that none of its providers filled leaves the list
        holder.setBannerListener(new BannerCallback() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailed() {
                removeBanner(banner);
            }
        });
        return holder;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        // Only stores the flag; a bound row sees it the next time getController runs for its
        // banner.
        isEnabled = enabled;
    }

    @Override
    @Analytics
    public void onBannerClose(AdvertisingBanner banner) {
        // Tracking runs before removal so the reported index is the banner's position while it is
        // still listed.
        trackCloseBanner(banner);
        removeBanner(banner);
    }

    protected void trackCloseBanner(AdvertisingBanner banner) {
        Context context = getContext();
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        paramMap.put("Action", String.valueOf("Close"));
        BaseAdvertisingFragment.BannerProviderNamer namer = new BaseAdvertisingFragment.BannerProviderNamer();
        paramMap.put("adSource", String.valueOf(namer.getProviderTypeName(banner)));
        boolean isAdFlagged = namer.isAdFlagged();
        // The index is looked up in the live list; a banner not in it yields -1.
        BannerIndex index = new BannerIndex(getBanners());
        paramMap.put("adIndex", String.valueOf(index.getIndexString(banner)));
        // BannerIndex.isTracked returns false, so only the namer's flag and an AnalyticsExempt
        // context suppress the event.
        boolean isAdIndexTracked = isAdFlagged || index.isTracked();
        if (!(context instanceof AnalyticsExempt) && !isAdIndexTracked) {
            AnalyticsTracker.getInstance(context).sendEvent("MessageList_Banner_Action", paramMap);
        }
    }

    @Override
    public void onSelectionChanged(boolean isHidden) {
        // A hidden selection disables banners; a visible one enables them.
        setEnabled(isHidden == false);
    }

    @Override
    public void onStart() {
        // Each start clears the list and binders; content has to arrive again through
        // onBannersContent.
        reloadBanners();
    }

    @Override
    public void onBannersContent(BannersContent result) {
        updateContent(result);
    }

    @Override
    public void onCallbacksChanged(AdvertisingCallbacks mailbox) {
        setMailbox(mailbox);
    }

    @Override
    public void onData(AdClickCallback<BannerViewHolder> holderCallback) {
        setHolderCallback(holderCallback);
    }

    @Override
    public void onPauseRequested() {
        LOG.d("OnMailItemsAppeared");
        // Only asks for a redraw; each row rebinds through bindBannerView.
        notifyDataSetChanged();
    }

    @Override
    public void onBannerSwitched(MultiProviderBannerAdapter holder) {
        // The position is taken now, while the banner is in the list; positionOf throws if it is
        // not.
        final int position = positionOf(holder.getBanner());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The post runs later, after removals may have shrunk the list, so an out-of-range
                // position is skipped. Example: position 3 captured, then two removals leave 2
                // items, so 3 < 2 fails and nothing is refreshed.
                if (position < getItemCount()) {
                    notifyItemChanged(position);
                }
            }
        });
    }


    /**
     * Row holder shared by every banner layout: it looks up the common views, reports row clicks
     * to the click callback and records the status values from banner events. Subclasses add their
     * own views by extending initViews.
     */
    public static class BannerViewHolder extends QuickActionHolder
            implements View.OnClickListener, BannerEventListener {

        public TextView subjectView;
        public TextView snippetView;
        public Button installButton;
        public View progressBar;
        public TextView googleLabel;
        public NativeAppInstallAdView googleAppInstallView;
        public NativeContentAdView googleContentView;
        public ViewGroup rootLayout;
        public View itemBase;

        /**
         * Fixed at construction and shared by onClick and notifyHolder.
         */
        final AdClickCallback<BannerViewHolder> holderCallback;
        AdvertisingBanner banner;
        /**
         * Last value passed to onBannerShown.
         */
        int adStatus;
        /**
         * Last value passed to onBannerClosed.
         */
        int adState;
        /**
         * Taken from the BannerViewType that created the holder.
         */
        private final int snippetLines;
        private final int marginFactor;
        /**
         * Scratch data for the current banner, emptied when the holder is recycled.
         */
        private final Bundle extras = new Bundle();

        public BannerViewHolder(ViewGroup contentView, AdClickCallback<BannerViewHolder> callback, int marginFactor, int snippetLines) {
            super(contentView);
            holderCallback = callback;
            this.marginFactor = marginFactor;
            this.snippetLines = snippetLines;
            // The whole row is clickable and reports to the callback.
            contentView.setOnClickListener(this);
            // initViews runs inside this constructor, before subclass constructors finish, so
            // subclass fields assigned there must not have initializers, which would run
            // afterwards and reset them.
            initViews();
        }

        protected void initViews() {
            rootLayout = (ViewGroup) itemView.findViewById(R.id.item_root);
            itemBase = itemView.findViewById(R.id.item_view_base_internal);
            subjectView = (TextView) itemView.findViewById(R.id.subject);
            snippetView = (TextView) itemView.findViewById(R.id.snippet);
            installButton = (Button) itemView.findViewById(R.id.install);
            progressBar = itemView.findViewById(R.id.progress_bar);
            googleLabel = (TextView) itemView.findViewById(R.id.google_ad_label);
            googleAppInstallView = (NativeAppInstallAdView) itemView.findViewById(R.id.google_ad_application);
            googleContentView = (NativeContentAdView) itemView.findViewById(R.id.google_ad_content);
        }

        public AdvertisingBanner getBanner() {
            return banner;
        }

        public int getAdStatus() {
            return adStatus;
        }

        @Override
        public void onBannerShown(int status) {
            adStatus = status;
        }

        @Override
        public void onBannerClosed(int status) {
            adState = status;
        }

        @Override
        public void onClick(View v) {
            holderCallback.onBannerClick(this);
        }

        /**
         * Same report as a click, but skipped when no callback was given.
         */
        public void notifyHolder() {
            if (holderCallback != null) {
                holderCallback.onBannerClick(this);
            }
        }

        /**
         * INVISIBLE keeps the text views' space so the row height holds steady while loading; the
         * Google views are removed from layout with GONE.
         */
        public void showLoading() {
            progressBar.setVisibility(View.VISIBLE);
            subjectView.setVisibility(View.INVISIBLE);
            snippetView.setVisibility(View.INVISIBLE);
            installButton.setVisibility(View.INVISIBLE);
            googleLabel.setVisibility(View.INVISIBLE);
            googleAppInstallView.setVisibility(View.GONE);
            googleContentView.setVisibility(View.GONE);
        }

        /**
         * Shows the plain text parts and keeps the Google label and views out of layout.
         */
        public void showContent() {
            progressBar.setVisibility(View.INVISIBLE);
            subjectView.setVisibility(View.VISIBLE);
            snippetView.setVisibility(View.VISIBLE);
            installButton.setVisibility(View.VISIBLE);
            googleLabel.setVisibility(View.GONE);
            googleAppInstallView.setVisibility(View.GONE);
            googleContentView.setVisibility(View.GONE);
        }

        public View getDisplayView() {
            return contentView;
        }

        public int getSnippetLines() {
            return snippetLines;
        }

        public int getMarginFactor() {
            return marginFactor;
        }

        public void clearExtras() {
            extras.clear();
        }
    }

    /**
     * Holder for the plain layouts, adding a label that follows the loading and content states.
     */
    public static class LabelBannerViewHolder extends BannerViewHolder {

        public TextView labelView;

        public LabelBannerViewHolder(ViewGroup contentView, AdClickCallback<BannerViewHolder> callback, int marginFactor, int snippetLines) {
            super(contentView, callback, marginFactor, snippetLines);
        }

        @Override
        protected void initViews() {
            super.initViews();
            labelView = (TextView) itemView.findViewById(R.id.label);
        }

        @Override
        public void showContent() {
            super.showContent();
            labelView.setVisibility(View.VISIBLE);
        }

        @Override
        public void showLoading() {
            super.showLoading();
            labelView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds a rounded image on the avatar layouts; rounding is set up once, right after lookup.
     */
    public static class AvatarBannerViewHolder extends LabelBannerViewHolder {

        public RoundedImageView checkbox;

        public AvatarBannerViewHolder(ViewGroup contentView, AdClickCallback callback, int marginFactor, int snippetLines) {
            super(contentView, callback, marginFactor, snippetLines);
        }

        @Override
        protected void initViews() {
            super.initViews();
            checkbox = (RoundedImageView) itemView.findViewById(R.id.checkbox);
            checkbox.initRounding();
        }

        @Override
        public void showLoading() {
            super.showLoading();
            checkbox.setVisibility(View.INVISIBLE);
        }

        @Override
        public void showContent() {
            super.showContent();
            checkbox.setVisibility(View.VISIBLE);
        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            // Dropping the drawable keeps a recycled row from showing the previous banner's image.
            checkbox.setImageDrawable(null);
        }
    }

    /**
     * Order matters: the first four ordinals must match the displayFlags values 0 to 3 (none,
     * avatars, snippets, both), since find indexes values() with the flags, and every ordinal
     * doubles as the RecyclerView view type.
     */
    enum BannerViewType {
        /**
         * Arguments are snippet line count and margin factor: one line with margin factor 0.
         */
        NO_AVATAR(1, 0) {
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mail_list_banner;
            }

            BannerViewHolder createHolder(ViewGroup contentView, AdClickCallback callback) {
                return new LabelBannerViewHolder(contentView, callback, mMarginFactor, mSnippetLinesCount);
            }
        },
        AVATAR_NO_SNIPPET(1, 0) {
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mail_list_banner_avatars;
            }

            BannerViewHolder createHolder(ViewGroup contentView, AdClickCallback callback) {
                return new AvatarBannerViewHolder(contentView, callback, mMarginFactor, mSnippetLinesCount);
            }
        },
        /**
         * The snippet layouts use two snippet lines and margin factor 1.
         */
        SNIPPET_NO_AVATAR(2, 1) {
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mail_list_banner_snippets;
            }

            BannerViewHolder createHolder(ViewGroup contentView, AdClickCallback callback) {
                return new LabelBannerViewHolder(contentView, callback, mMarginFactor, mSnippetLinesCount);
            }
        },
        AVATAR_EXPAND_SNIPPET(2, 1) {
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mail_list_banner_snippets_avatars;
            }

            BannerViewHolder createHolder(ViewGroup contentView, AdClickCallback callback) {
                return new AvatarBannerViewHolder(contentView, callback, mMarginFactor, mSnippetLinesCount);
            }
        },

        /**
         * Big banners use the no-argument constructor, which gives 0 snippet lines and margin
         * factor 0.
         */
        RB_SERVER_BIG_BANNER {
            @LayoutRes
            int getItemViewResource() {
                return R.layout.mytarget_email_list_big_banner;
            }

            BannerViewHolder createHolder(ViewGroup contentView, AdClickCallback callback) {
                return new RbBigBannerViewHolder(contentView, callback, mMarginFactor, mSnippetLinesCount);
            }
        },
        FACEBOOK_BIG_BANNER {
            @LayoutRes
            @Override
            int getItemViewResource() {
                return R.layout.facebook_email_list_big_banner;
            }

            @Override
            BannerViewHolder createHolder(ViewGroup contentView, AdClickCallback callback) {
                return new FacebookBigBannerViewHolder(contentView, callback, mMarginFactor, mSnippetLinesCount);
            }
        },
        GOOGLE_BIG_BANNER {
            @LayoutRes
            @Override
            int getItemViewResource() {
                return R.layout.google_email_list_big_banner;
            }

            @Override
            BannerViewHolder createHolder(ViewGroup contentView, AdClickCallback callback) {
                return new GoogleBigBannerViewHolder(contentView, callback, mMarginFactor, mSnippetLinesCount);
            }
        };

        static final int SIMPLE_SNIPPET_LINES_COUNT = 1;
        static final int EXPAND_SNIPPET_LINES_COUNT = 2;
        static final int DEFAULT_MARGIN_FACTOR = 0;
        static final int EXPAND_MARGIN_FACTOR = 1;
        /**
         * Set once per constant by the constructor and copied into each holder it creates.
         */
        protected int mSnippetLinesCount;
        protected int mMarginFactor;


        /**
         * The provider type wins: big-banner types map to fixed layouts, with MY_TARGET_BIG and
         * RB_SERVER_BIG sharing one. Any other type uses localViewType as an ordinal, so from
         * displayFlags it is 0 to 3.
         */
        public static BannerViewType find(int localViewType, AdsProvider.Type code) {
            BannerViewType result;
            switch (code) {
                case MY_TARGET_BIG:
                case RB_SERVER_BIG:
                    result = RB_SERVER_BIG_BANNER;
                    break;
                case FACEBOOK_BIG:
                    result = BannerViewType.FACEBOOK_BIG_BANNER;
                    break;
                case GOOGLE_BIG:
                    result = BannerViewType.GOOGLE_BIG_BANNER;
                    break;
                default:
                    result = BannerViewType.values()[localViewType];
            }
            return result;
        }


        BannerViewType() {
            // Both values come from DEFAULT_MARGIN_FACTOR, which is 0.
            this(DEFAULT_MARGIN_FACTOR, DEFAULT_MARGIN_FACTOR);
        }

        BannerViewType(int snippetLinesCount, int marginFactor) {
            mSnippetLinesCount = snippetLinesCount;
            mMarginFactor = marginFactor;
        }

        @LayoutRes
        abstract int getItemViewResource();

        abstract BannerViewHolder createHolder(ViewGroup contentView, AdClickCallback callback);
    }


    /**
     * Opens the debug screen with the binder's description, or shows a toast when the banner has
     * no binder or its binder cannot show.
     */
    private static class DebugClickListener implements View.OnClickListener {
        private final AdvertisingBanner banner;
        private final Map<AdvertisingBanner, BaseBannerBinder> controllers;

        DebugClickListener(AdvertisingBanner banner, Map<AdvertisingBanner, BaseBannerBinder> controllers) {
            this.banner = banner;
            this.controllers = controllers;
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            Intent intent = new Intent(v.getContext(), BannerDebugActivity.class);
            BaseBannerBinder binder = controllers.get(banner);
            if (binder == null || !binder.canShow()) {
                Toast.makeText(context, "Ads not found", Toast.LENGTH_SHORT).show();
            } else {
                intent.putExtra("extra_info", binder.describe());
                context.startActivity(intent);
            }
        }
    }


    /**
     * Reports a banner's position, as text, in the list given at construction; isTracked always
     * returns false.
     */
    static class BannerIndex {

        private final List<AdvertisingBanner> banners;

        BannerIndex(List<AdvertisingBanner> bannerList) {
            this.banners = bannerList;
        }

        public String getIndexString(AdvertisingBanner ad) {
            return String.valueOf(banners.indexOf(ad));
        }

        public boolean isTracked() {
            return false;
        }
    }

    /**
     * trackInsert marks the tracker for any non-null content and always returns the same label.
     */
    static class InsertAdTracker {
        private boolean tracked;

        public String trackInsert(AdvertisingContent ads) {
            if (ads != null) {
                tracked = true;
            }
            return "Insert_In_Messages_List";
        }

        public boolean isTracked() {
            return tracked;
        }
    }

    /**
     * Big-banner holder for the MY_TARGET_BIG and RB_SERVER_BIG types, with icon, rating and app
     * details. Its loading and content states only toggle the progress bar and do not call the
     * base versions.
     */
    public static class RbBigBannerViewHolder extends BaseBigBannerViewHolder {

        RoundedImageView iconView;
        TextView ageRestrictionView;
        TextView additionalInfoView;
        TextView appTypeView;
        RatingBar ratingBar;
        TextView voteNumberView;

        public RbBigBannerViewHolder(ViewGroup contentView, AdClickCallback<BannerViewHolder> callback,
                                     int marginFactor, int snippetLines) {
            super(contentView, callback, marginFactor, snippetLines);
        }

        @Override
        protected void initViews() {
            super.initViews();
            iconView = (RoundedImageView) itemView.findViewById(R.id.ad_icon);
            additionalInfoView = (TextView) itemView.findViewById(R.id.additional_info);
            ageRestrictionView = (TextView) itemView.findViewById(R.id.age_restriction);
            appTypeView = (TextView) itemView.findViewById(R.id.app_type);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ad_social_rating);
            voteNumberView = (TextView) itemView.findViewById(R.id.vote_number);
            iconView.initRounding();
        }

        @Override
        public View getDisplayView() {
            // Big layouts hand out the inner base view instead of the whole content view.
            return itemBase;
        }

        @Override
        public void showLoading() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void showContent() {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            // imageView is the main image found by BaseBigBannerViewHolder.
            imageView.setImageDrawable(null);
            iconView.setImageDrawable(null);
        }
    }

    public static class FacebookBigBannerViewHolder extends BaseBigBannerViewHolder {

        RoundedImageView iconView;
        ImageView choicesView;
        TextView socialContextView;
        ImageView imageView2;
        public TextView titleView;

        public FacebookBigBannerViewHolder(ViewGroup contentView, AdClickCallback<BannerViewHolder> callback, int marginFactor, int snippetLines) {
            super(contentView, callback, marginFactor, snippetLines);
        }

        @Override
        protected void initViews() {
            super.initViews();
            iconView = (RoundedImageView) itemView.findViewById(R.id.ad_icon);
            // The base class also looks up ad_image into imageView, so both fields point to the
            // view found for that id.
            imageView2 = (ImageView) itemView.findViewById(R.id.ad_image);
            choicesView = (ImageView) itemView.findViewById(R.id.ad_choices);
            socialContextView = (TextView) itemView.findViewById(R.id.ad_social_context);
            titleView = (TextView) itemView.findViewById(R.id.ad_title);
            iconView.initRounding();
        }

        @Override
        public View getDisplayView() {
            return itemBase;
        }

        @Override
        public void showLoading() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void showContent() {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            iconView.setImageDrawable(null);
            imageView2.setImageDrawable(null);
            choicesView.setImageDrawable(null);
        }
    }

    public static class GoogleBigBannerViewHolder extends BaseBigBannerViewHolder {

        RoundedImageView iconView;
        RatingBar ratingBar;
        TextView voteNumberView;
        TextView appTypeView;
        TextView additionalInfoView;
        TextView ageRestrictionView;

        public GoogleBigBannerViewHolder(ViewGroup contentView, AdClickCallback<BannerViewHolder> callback,
                                         int marginFactor, int snippetLines) {
            super(contentView, callback, marginFactor, snippetLines);
        }

        @Override
        protected void initViews() {
            super.initViews();
            iconView = (RoundedImageView) itemView.findViewById(R.id.ad_icon);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ad_social_rating);
            voteNumberView = (TextView) itemView.findViewById(R.id.vote_number);
            appTypeView = (TextView) itemView.findViewById(R.id.app_type);
            additionalInfoView = (TextView) itemView.findViewById(R.id.additional_info);
            ageRestrictionView = (TextView) itemView.findViewById(R.id.age_restriction);
            iconView.initRounding();
        }

        @Override
        public View getDisplayView() {
            return itemBase;
        }

        @Override
        public void showLoading() {
            progressBar.setVisibility(View.VISIBLE);
            // bringToFront keeps the progress bar drawn above its siblings while loading.
            progressBar.bringToFront();
        }

        @Override
        public void showContent() {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void clearExtras() {
            super.clearExtras();
            iconView.setImageDrawable(null);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Shared parts of the big-banner layouts, namely body container, main image and error text,
     * looked up after the common views.
     */
    public static abstract class BaseBigBannerViewHolder extends BannerViewHolder {

        RelativeLayout bodyContainer;
        TextView errorText;
        ImageView imageView;

        public BaseBigBannerViewHolder(ViewGroup contentView, AdClickCallback<BannerViewHolder> callback, int marginFactor, int snippetLines) {
            super(contentView, callback, marginFactor, snippetLines);
        }

        @Override
        protected void initViews() {
            super.initViews();
            bodyContainer = (RelativeLayout) itemView.findViewById(R.id.ad_body_container);
            imageView = (ImageView) itemView.findViewById(R.id.ad_image);
            errorText = (TextView) itemView.findViewById(R.id.error_text);
        }

        public TextView getErrorText() {
            return errorText;
        }

        public ImageView getImageView() {
            return imageView;
        }

        public RelativeLayout getBodyContainer() {
            return bodyContainer;
        }
    }
}
