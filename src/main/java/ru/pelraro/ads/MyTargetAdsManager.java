/*
 * Loads app-wall ad banners from the native ad SDK and groups them into one list section for
 * display. Each ad instance is built with a slot id from preferences and custom targeting params,
 * and its results are cached for an hour. refresh swaps in a fresh ad whose cache is bypassed for
 * one load. load wraps the current ad in a command on the shared data manager; that command blocks
 * until the SDK reports, then returns the sections to the caller's listener.
 */
package ru.pelraro.ads;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.my.target.ads.CustomParams;
import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.pelraro.AdsCampaignHelper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "MyTargetAdsManager")
public class MyTargetAdsManager implements AdsService {
    private static final Log LOG = Log.getLog(AppwallSection.class);
    private final Context context;
    private final CommonDataManager dataManager;
    /**
     * refresh replaces this ad, so load and the banner callbacks act on the most recently created
     * one.
     */
    private NativeAppwallAd appwallAd;

    public MyTargetAdsManager(Context context) {
        this.context = context.getApplicationContext();
        this.dataManager = CommonDataManager.from(context);
        appwallAd = createAd();
        appwallAd.setCachePeriod(3600000L);  // 1 hour
    }

    /**
     * Each new ad reads the slot id and account emails when it is created. Changes to preferences
     * or accounts take effect only at the next construction or refresh.
     */
    private NativeAppwallAd createAd() {
        NativeAppwallAd ad = new NativeAppwallAd(Integer.parseInt(getSlotId()), this.context);
        applyCustomParams(ad.getCustomParams());
        return ad;
    }

    public static AdsService from(Context context) {
        return Locator.from(context.getApplicationContext()).locate(AdsService.class);
    }

    @Override
    public void refresh() {
        // The zero cache period is set on the new ad before loading. The completion listener
        // restores the hour by reading the field at that moment, not the ad created here.
        appwallAd = createAd();
        appwallAd.setCachePeriod(0L);
        load(new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                appwallAd.setCachePeriod(3600000L);
            }
        });
    }

    @Override
    public void load(CommandCompleteListener listener) {
        AppwallLoadCommand command = new AppwallLoadCommand(context, appwallAd);
        dataManager.submitRequest(command, listener);
    }

    private void applyCustomParams(CustomParams customParams) {
        customParams.setEmails(getAccountEmails());
        final String campaignId = getCampaignId();
        // A null or empty campaign id leaves the custom param unset rather than sending an empty
        // value.
        if (!TextUtils.isEmpty(campaignId)) {
            customParams.setCustomParam("install_compaign_id", campaignId);
        }
    }

    private static String getCampaignId() {
        return AdsCampaignHelper.getInstallCampaignId();
    }

    /**
     * Yields an empty array when no accounts of that type exist.
     */
    private String[] getAccountEmails() {
        Account[] accounts = Authenticator.from(context).getAccountsByType("com.my.mail");
        String[] res = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            res[i] = accounts[i].name;
        }
        return res;
    }

    private String getSlotId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Integer.parseInt in createAd throws NumberFormatException if the stored or default slot
        // value is not a decimal integer.
        return prefs.getString("adman_slot_key", context.getString(com.my.mail.R.string.adman_default_slot));
    }

    @Override
    public void onBannerClick(NativeAppwallBanner banner) {
        appwallAd.handleBannerClick(banner);
    }

    @Override
    public void onBannerShow(NativeAppwallBanner banner) {
        appwallAd.handleBannerShow(banner);
    }

    /**
     * Keeps the ad it was created with, so a refresh during loading does not change which ad this
     * command reads banners from.
     */
    private static class AppwallLoadCommand extends Command {

        private NativeAppwallAd appwallAd;
        private final Context context;

        AppwallLoadCommand(Context context, NativeAppwallAd appwallAd) {
            super(null);
            this.context = context;
            this.appwallAd = appwallAd;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getSingleCommandExecutor("ADVERTISING");
        }

        @Override
        protected Object onExecute(CommandContext commandContext) {
            return loadSections(commandContext);
        }

        protected List<AppwallSection> loadSections(final CommandContext commandContext) {
            final List<AppwallSection> sections = new ArrayList<>();
            // The listener is installed before load, so a result delivered at once still releases
            // the latch. The await has no timeout, so this executor thread stays blocked until
            // onLoad or onNoAd fires.
            final CountDownLatch latch = new CountDownLatch(1);
            appwallAd.setListener(new AppwallListener(latch));
            appwallAd.load();
            try {
                latch.await();
            } catch (InterruptedException e) {
                // ignore
            }
            LOG.d("Loaded sections " + appwallAd.getBanners());
            // With no banners the list is empty; otherwise a single section holds them all. For
            // example, three banners of which one is a sub-item give two items and one sub-item.
            // One banner requiring highlight marks the whole section highlighted.
            if (appwallAd.getBanners().size() != 0) {
                AppwallSection mainSection = new AppwallSection();
                mainSection.setTitle(context.getResources().getString(com.my.mail.R.string.adman_wall_section));

                for (NativeAppwallBanner b: appwallAd.getBanners()) {
                    if (b.isRequireCategoryHighlight()) {
                        mainSection.setHighlighted(true);
                    }
                    if (b.isSubItem()) {
                        mainSection.addSubItem(b);
                    } else {
                        mainSection.addItem(b);
                    }
                }
                sections.add(mainSection);
            }
            return sections;
        }

        /**
         * Only the load outcome matters here: success and no-ad both count down the latch, while
         * dismiss and click do nothing.
         */
        private static class AppwallListener implements NativeAppwallAd.AppwallAdListener {

            private final CountDownLatch latch;

            AppwallListener(CountDownLatch latch){
                this.latch = latch;
            }
            @Override
            public void onLoad(NativeAppwallAd ad) {
                latch.countDown();
            }

            @Override
            public void onNoAd(String reason, NativeAppwallAd ad) {
                latch.countDown();
            }

            @Override
            public void onDismissDialog(NativeAppwallAd ad) {

            }

            @Override
            public void onClick(NativeAppwallBanner banner, NativeAppwallAd ad) {

            }
        }

    }
}
