/*
 * Merges the mail messages list with banner, meta-thread and extra adapters into one RecyclerView
 * list, whose row order comes from a PositionsConverter used as the item source. Each adapter is
 * placed on a numbered chain: banners on chain 1 through an IntervalStrategy, meta threads on
 * chain 2 through the shared PrefetchPositions, and extra entries on chains 3 and up. The
 * constructors wire one shared AdapterListeners so quick-action, selection and banner events reach
 * every child adapter, then lay out the rows once. When banner content arrives, its settings are
 * applied, the rows are laid out again and an analytics event describes how the ads were placed.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadsAdapter;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BannersAdapterWrapper")
public class BannersAdapterWrapper extends AbstractCompositeAdapter<AdapterListeners> implements AdapterListeners.ThreadsListener, AdapterListeners.BannersListener {

    private final static Log log = Log.getLog(BannersAdapterWrapper.class);

    /**
     * Supplies the Context for analytics; it is also the first child adapter in every constructor.
     */
    private BaseMailMessagesAdapter<?, ?> messagesAdapter;

    private BannersAdapter bannerAdapter;

    /**
     * Stays null unless a constructor taking a MetaThreadsAdapter is used; onThreadsChanged does
     * nothing while it is null.
     */
    @Nullable
    private MetaThreadsAdapter metaThreadAdapter;

    /**
     * The chain-2 strategy holds this same object, so onThreadsChanged can change its positions in
     * place without registering the strategy again.
     */
    @NonNull
    private PrefetchPositions viewState = new PrefetchPositions();

    /**
     * getBannerController reads super.getDataSource, so this override does not call itself.
     */
    @Override
    protected ItemSource getDataSource() {
        return getBannerController();
    }

    /**
     * Every public constructor ends here. Stable ids follow the messages adapter, and updateAll
     * lays out the first rows. Chain 1 is only added in applySettings, so no banner rows exist
     * until settings arrive.
     */
    private BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, ItemSource source, RecyclerView.Adapter<? extends DataItem>... recyclerAdapters) {
        super(source, new AdapterListeners(), recyclerAdapters);
        setHasStableIds(adapter.hasStableIds());
        setMessagesAdapter(adapter);
        getBannerController().updateAll();
    }


    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter,
                                 AdapterEntry... recyclerAdapters) {
        // Resolves to the overload taking an AdapterConfig, with ids taken from the messages
        // adapter's item states.
        this(adapter, createIdProvider(adapter), recyclerAdapters);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter,
                                 BannersAdapter bannerAdapter, MetaThreadsAdapter metaThreadsAdapter,
                                 AdapterEntry... recyclerAdapters) {
        // Resolves to the overload taking a DelegatingAdapter id provider together with the banner
        // and meta-thread adapters.
        this(adapter, createIdProvider(adapter), bannerAdapter, metaThreadsAdapter, recyclerAdapters);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter,
                                 BannersAdapter bannersAdapter, MetaThreadsAdapter proxyAdapter,
                                 PlateValueFactory cartFactory, AdapterEntry... recyclerAdapters) {
        // Child adapters are ordered messages, banners, meta threads, then the extras. The banner
        // and meta-thread adapters get their listeners only after the private constructor has
        // already run its first layout.
        this(adapter, attachSource(createIdProvider(adapter), recyclerAdapters, cartFactory), createController(adapter, bannersAdapter, proxyAdapter, recyclerAdapters));
        setBannerAdapter(bannersAdapter);
        setMetaThreadAdapter(proxyAdapter);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, AdapterPositionsBase.AdapterConfig mailIdProvider,
                                 AdapterEntry... recyclerAdapters) {
        // No banner or meta-thread adapter is attached here, so only the messages adapter and the
        // extras are children.
        this(adapter, attachSource(mailIdProvider, recyclerAdapters, new PlateValueFactory()), appendAdapters(adapter, recyclerAdapters));
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, StrategyPositionConverter.DelegatingAdapter mailIdProvider,
                                 BannersAdapter bannersAdapter, MetaThreadsAdapter proxyAdapter,
                                 AdapterEntry... recyclerAdapters) {
        this(adapter, attachSource(mailIdProvider, recyclerAdapters, new PlateValueFactory()), createController(adapter, bannersAdapter, proxyAdapter, recyclerAdapters));
        setBannerAdapter(bannersAdapter);
        setMetaThreadAdapter(proxyAdapter);
    }

    /**
     * The messages adapter must also implement QuickActionsAdapter and
     * AdapterListeners.SelectionListener, or these casts throw ClassCastException.
     */
    public void setMessagesAdapter(BaseMailMessagesAdapter<?, ?> messagesAdapter) {
        this.messagesAdapter = messagesAdapter;
        // getExtra returns the AdapterListeners handed to the super constructor; each setter
        // checks it for null before registering.
        AdapterListeners listeners = getExtra();
        if (listeners != null) {
            listeners.addQuickAction((QuickActionsAdapter) messagesAdapter);
            listeners.addSelectionListener((AdapterListeners.SelectionListener) messagesAdapter);
            messagesAdapter.registerListener(new QuickActionsListener(messagesAdapter));
        }
    }

    /**
     * A non-null banners adapter must implement every listener interface cast below. Adding this
     * wrapper as a BannersListener is what makes onBannersContent run when banner content arrives.
     */
    private void setBannerAdapter(BannersAdapter bannersAdapter) {
        bannerAdapter = bannersAdapter;
        AdapterListeners listeners = getExtra();
        if (listeners != null && bannersAdapter != null) {
            listeners.addLoadTracker(new AdapterListeners.ThreadLoadTracker(getBannerController(), bannersAdapter));
            listeners.addQuickAction((QuickActionsAdapter) bannersAdapter);
            listeners.addBannerListener((BannerRemovalListener) bannersAdapter);
            listeners.addSelectionListener((AdapterListeners.SelectionListener) bannersAdapter);
            listeners.addBannersListener((AdapterListeners.BannersListener) bannersAdapter);
            listeners.addStartListener((AdapterListeners.StartListener) bannersAdapter);
            listeners.addBannersListener(this);
            listeners.addPauseListener((AdapterListeners.PauseListener) bannersAdapter);
            listeners.addMailboxListener((AdapterListeners.MailboxListener) bannersAdapter);
            listeners.addDataListener((AdapterListeners.DataListener) bannersAdapter);
            bannersAdapter.registerListener(new QuickActionsListener(bannersAdapter));
        }
    }

    /**
     * Meta threads use chain 2, placed by the shared viewState, which onThreadsChanged fills in
     * before each relayout.
     */
    private void setMetaThreadAdapter(MetaThreadsAdapter proxyAdapter) {
        metaThreadAdapter = proxyAdapter;
        AdapterListeners listeners = getExtra();
        if (listeners != null && metaThreadAdapter != null) {
            listeners.addThreadsListener(this);
            listeners.addQuickAction(metaThreadAdapter);
            listeners.addSelectionListener(metaThreadAdapter);
            metaThreadAdapter.registerListener(new QuickActionsListener(metaThreadAdapter));
            // Rows on this chain are identified by the meta-thread adapter's own item ids.
            getBannerController().addStrategy(2,
                    new AdapterPositionsBase.AdapterConfig(metaThreadAdapter) {
                        @Override
                        public Comparable<?> getCustomId(int adapterPosition) {
                            return getAdapter().getItemId(adapterPosition);
                        }
                    }, viewState);
        }
    }

    /**
     * Rows are identified by the id of each item's state, not by RecyclerView item ids.
     */
    private static <T extends BaseMailMessagesAdapter<?, ?>> AdapterPositionsBase.AdapterConfig createIdProvider(T adapter) {
        return new AdapterPositionsBase.AdapterConfig(adapter) {
            @Override
            public Comparable<?> getCustomId(int adapterPosition) {
                return ((BaseMailMessagesAdapter) getAdapter()).getItemState(adapterPosition).getId();
            }
        };
    }

    /**
     * Entry i is put on chain i + 3. For example, two entries land on chains 3 and 4, which keeps
     * chains 1 and 2 free for banners and meta threads. Each entry's strategy is read once, here.
     */
    private static PositionsConverter attachSource(StrategyPositionConverter.DelegatingAdapter idProvider, AdapterEntry[] recyclerAdapters, PlateValueFactory factory) {
        PositionsConverter source = new PositionsConverter(idProvider, factory);
        for (int i = 0; i < recyclerAdapters.length; i++) {
            source.addStrategy(i + 3, recyclerAdapters[i].getIdProvider(), recyclerAdapters[i].getStrategy());
        }
        return source;
    }

    /**
     * Lays out every chain's rows from scratch. Banners go on chain 1, starting at the first
     * position and repeating at the interval. updateAll runs before setSettings, so layout uses
     * the strategies alone.
     */
    public void applySettings(AdvertisingSettings settings) {
        // clearAll takes out the placed rows of every chain, not their strategies: updateAll lays
        // out the meta-thread and extra chains again together with the banner chain.
        getBannerController().clearAll();
        // Each call registers chain 1 again with an interval built from the new settings. Banner
        // rows are identified by the banner adapter's item ids.
        getBannerController().addStrategy(1, new AdapterPositionsBase.AdapterConfig(bannerAdapter) {
            @Override
            public Comparable<?> getCustomId(int adapterPosition) {
                return getItemIdAt(adapterPosition);
            }

            public Long getItemIdAt(int position) {
                return getAdapter().getItemId(position);
            }
        }, new IntervalStrategy(settings.getFirstPosition(), settings.getInterval(), settings.getLetterInjectionMin()));
        getBannerController().updateAll();
        getBannerController().setSettings(settings);
    }

    /**
     * Registers a chain without laying out again, so its rows show only after the next updateAll,
     * for example through reset.
     */
    public void attachSource(int chain, AdapterPositionsBase.AdapterConfig<? extends DataItem, ? extends Comparable> idProvider, ItemSpacingRule strategy) {
        getBannerController().addStrategy(chain, idProvider, strategy);
    }

    /**
     * Clears the layout and recomputes it from the strategies registered so far.
     */
    public void reset() {
        getBannerController().clearAll();
        getBannerController().updateAll();
    }

    /**
     * Produces the child adapters: the messages adapter first, then each entry's adapter in order.
     */
    private static RecyclerView.Adapter<? extends DataItem>[] appendAdapters(BaseMailMessagesAdapter<?, ?> messagesAdapter, AdapterEntry... recyclerAdapters) {
        List<RecyclerView.Adapter> rules = new ArrayList<RecyclerView.Adapter>();
        rules.add(messagesAdapter);
        return appendAdapters(rules, recyclerAdapters);
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.Adapter<? extends DataItem>[] createController(BaseMailMessagesAdapter<?, ?> messagesAdapter,
                                                                               BannersAdapter bannersAdapter, MetaThreadsAdapter proxyAdapter,
                                                                               AdapterEntry... recyclerAdapters) {
        // This order is fixed and matches the chains: messages, then banners, then meta threads,
        // then the extra entries.
        List<RecyclerView.Adapter> entries = new ArrayList<RecyclerView.Adapter>();
        entries.add(messagesAdapter);
        entries.add(bannersAdapter);
        entries.add(proxyAdapter);
        return appendAdapters(entries, recyclerAdapters);
    }

    /**
     * Appends each entry's adapter to the given list and returns the result as an unchecked raw
     * array.
     */
    private static RecyclerView.Adapter<? extends DataItem>[] appendAdapters(List<RecyclerView.Adapter> result, AdapterEntry... recyclerAdapters) {
        for (AdapterEntry entry : recyclerAdapters) {
            result.add(entry.getAdapter());
        }
        return result.toArray(new RecyclerView.Adapter[result.size()]);
    }

    protected PositionsConverter getBannerController() {
        return (PositionsConverter) super.getDataSource();
    }

    /**
     * A position equal to the count gets Long.MIN_VALUE instead of going to the base class. For
     * example, with 10 rows, position 10 returns Long.MIN_VALUE.
     */
    @Override
    public long getItemId(int position) {
        return position == getItemCount() ? Long.MIN_VALUE : super.getItemId(position);
    }

    /**
     * The converter's count covers the placed rows of every chain, not just the messages.
     */
    @Override
    public int getItemCount() {
        return getBannerController().getCount();
    }

    Context getContext() {
        return messagesAdapter.getContext();
    }

    /**
     * Settings are applied first, so the display case below sees the new banner layout. The three
     * isX checks return false in every helper shown, so the event is sent whenever the Context is
     * not AnalyticsExempt.
     */
    @Analytics
    @Override
    public void onBannersContent(BannersContent banners) {
        applySettings(banners.getSettings());
        Context context = getContext();
        // LinkedHashMap keeps the event keys in the order they are put.
        Map<String, String> event = new LinkedHashMap<>();
        AdDisplayCase adDisplayCase = new AdDisplayCase(getSelf());
        event.put("adDisplayCase", String.valueOf(adDisplayCase.describeAdCase(banners)));
        boolean skipEvent = adDisplayCase.isAdCaseLogged();
        SettingsHashInfo hashInfo = new SettingsHashInfo();
        event.put("bannerSettingsHash", String.valueOf(hashInfo.hashSettings(banners)));
        skipEvent = skipEvent || hashInfo.isSettingsChanged();
        ClosedBannersInfo closedBannersInfo = new ClosedBannersInfo();
        event.put("closedBanners", String.valueOf(closedBannersInfo.describeClosedBanners(banners)));
        skipEvent = skipEvent || closedBannersInfo.isClosedBannersShown();
        if (!(context instanceof AnalyticsExempt) && !skipEvent) {
            AnalyticsTracker.from(context).sendEvent("Ad_Case_State", event);
        }
    }

    private BannersAdapterWrapper getSelf() {
        return this;
    }

    /**
     * The order matters: the layout is cleared, the shared viewState and the adapter get the new
     * threads, and only then does updateAll place chain 2 from them.
     */
    @Override
    public void onThreadsChanged(List<MetaThread> metaThreads, List<Integer> orderedPositions, int minPosition) {
        if (metaThreadAdapter != null) {
            getBannerController().clearAll();
            viewState.setPositions(orderedPositions);
            viewState.setMinIndex(minPosition);
            metaThreadAdapter.setMetaThreads(metaThreads);
            getBannerController().updateAll();
        }
    }

    /**
     * Gives the settings' hashCode as a decimal string. isSettingsChanged returns false, so it
     * never suppresses the event.
     */
    static class SettingsHashInfo {

        public String hashSettings(BannersContent banners) {
            return String.valueOf(banners.getSettings().hashCode());
        }

        public boolean isSettingsChanged() {
            return false;
        }
    }

    /**
     * Lists the indices of banners whose close timestamp is above zero, each followed by ", ". For
     * example, if banners 0 and 2 were closed, the result is "0, 2, ". With no closed banners it
     * is an empty string.
     */
    static class ClosedBannersInfo {

        public String describeClosedBanners(BannersContent banners) {
            int index = 0;
            StringBuilder builder = new StringBuilder();
            for (AdvertisingBanner banner : banners.getBanners()) {
                if (banner.getCloseTimestamp() > 0) {
                    builder.append(index);
                    builder.append(", ");
                }
                index++;
            }
            return builder.toString();
        }

        public boolean isClosedBannersShown() {
            return false;
        }
    }

    /**
     * Gives "1" if any banner index has a placed row. Otherwise it gives "2" when the list has
     * fewer rows than the first banner position, and "3" in all other cases. For example, with no
     * banner placed, 3 rows and a first position of 5, the result is "2".
     */
    static class AdDisplayCase {

        private final BannersAdapterWrapper wrapper;

        AdDisplayCase(BannersAdapterWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public String describeAdCase(BannersContent banners) {
            return hasPositionedBanners(banners) ? "1" :
                    wrapper.getItemCount() < banners.getSettings().getFirstPosition() ? "2" : "3";
        }

        private boolean hasPositionedBanners(BannersContent banners) {
            boolean hasBanners = false;
            for (int i = 0; i < banners.getBanners().size(); i++) {
                // A negative result from findAdPosition counts as not placed. The loop checks
                // every index without stopping early.
                if (wrapper.getBannerController().findAdPosition(i) >= 0) {
                    hasBanners = true;
                }
            }
            return hasBanners;
        }

        public boolean isAdCaseLogged() {
            return false;
        }
    }

    /**
     * Defaults to ContentHost(0, 0) spacing with item-id identity. setStrategy only has an effect
     * if it is called before the entry is passed to a constructor, because attachSource reads the
     * strategy only then.
     */
    public static class AdapterEntry {

        private RecyclerView.Adapter<? extends DataItem> adapter;
        private ItemSpacingRule strategy;
        private AdapterPositionsBase.AdapterConfig idProvider;

        public AdapterEntry(RecyclerView.Adapter<? extends DataItem> adapter) {
            this.adapter = adapter;
            this.strategy = new ContentHost(0, 0);
            this.idProvider = new AdapterPositionsBase.ItemIdAdapter(this.adapter);
        }

        public void setStrategy(ItemSpacingRule strategy) {
            this.strategy = strategy;
        }

        public RecyclerView.Adapter<? extends DataItem> getAdapter() {
            return adapter;
        }

        public ItemSpacingRule getStrategy() {
            return strategy;
        }

        public AdapterPositionsBase.AdapterConfig getIdProvider() {
            return idProvider;
        }
    }

    /**
     * One instance is registered per child adapter. It forwards quick-action attach and detach to
     * the shared listeners, and when this adapter gains a selection, it clears the selection of
     * every other quick-action child.
     */
    private class QuickActionsListener implements QuickActionsAdapter.SelectionListener<QuickActionsAdapter.QuickActionHolder> {

        private final RecyclerView.Adapter<?> adapter;

        QuickActionsListener(@NonNull RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onSelectionChanged(boolean isQuickAction, QuickActionsAdapter.QuickActionHolder holder) {
            AdapterListeners listeners = getExtra();
            if (listeners != null) {
                if (isQuickAction) {
                    listeners.dispatchQuickActionAttached(holder);
                } else {
                    listeners.dispatchQuickActionDetached(holder);
                }
            }
            if (isQuickAction) {
                // only one adapter at a time keeps its quick action selection
                for (RecyclerView.Adapter adapter : getAdapters()) {
                    if (adapter != this.adapter && adapter instanceof QuickActionsAdapter) {
                        ((QuickActionsAdapter) adapter).clearSelection();
                    }
                }
            }
        }
    }
}
