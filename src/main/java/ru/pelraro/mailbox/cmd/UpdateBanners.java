/*
 * Writes a banners content with its settings, its banners and each banner's providers, through the
 * superclass's insert and update steps. A new content gets its settings created first, then the
 * content row, then its banners and providers. An update first deletes the providers of every
 * banner stored under the existing content and then those banners. It then creates the settings,
 * lets the superclass update the content, and creates the banners the existing content holds after
 * that update.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.BannersContent;

/**
 * Stores the banners content of a location with its settings, banners and their providers; an
 * update replaces the banners and providers stored for the location before.
 */
public class UpdateBanners extends UpdatePubNativeResultCommand<BannersContent> {

    public UpdateBanners(Context context, @NonNull BannersContent params) {
        super(context, params);
    }

    @Override
    protected BannersContent newContent() {
        return new BannersContent();
    }

    @Override
    protected void insertContent(Dao<BannersContent, Long> dao, BannersContent content) throws SQLException {
        createSettings(content);
        super.insertContent(dao, content);
        createBanners(content.getBanners());
    }

    @Override
    protected void updateContent(Dao<BannersContent, Long> dao, BannersContent existingContent, BannersContent params) throws SQLException {
        Dao<AdvertisingBanner, Long> bannerDao = getDao(AdvertisingBanner.class);
        Dao<AdsProvider, Long> providerDao = getDao(AdsProvider.class);
        List<AdvertisingBanner> oldBanners = bannerDao.queryForEq(AdvertisingBanner.COL_NAME_CONTENT, existingContent.getId());
        for (AdvertisingBanner banner : oldBanners) {
            // Providers are deleted before their banners, so no provider row is left pointing at a
            // banner that is gone.
            providerDao.delete(providerDao.queryForEq(AdsProvider.COL_NAME_BANNER, banner.getId()));
        }
        bannerDao.delete(oldBanners);
        createSettings(existingContent);
        super.updateContent(dao, existingContent, params);
        // Banners are read from existingContent after the superclass update, so the set written is
        // whatever that update leaves in it.
        createBanners(existingContent.getBanners());
    }

    private void createSettings(BannersContent content) throws SQLException {
        AdvertisingSettingsImpl settings = content.getSettings();
        // Null settings are skipped, so content without settings stores only its own row and its
        // banners.
        if (settings != null) {
            this.<AdvertisingSettingsImpl, Long>getDao(AdvertisingSettingsImpl.class).create(settings);
        }
    }

    private void createBanners(List<AdvertisingBanner> banners) throws SQLException {
        Dao<AdvertisingBanner, Long> bannerDao = getDao(AdvertisingBanner.class);
        Dao<AdsProvider, Long> providerDao = getDao(AdsProvider.class);
        for (AdvertisingBanner banner : banners) {
            bannerDao.create(banner);
            for (AdsProvider provider : banner.getAdsProviders()) {
                providerDao.create(provider);
            }
        }
    }
}
