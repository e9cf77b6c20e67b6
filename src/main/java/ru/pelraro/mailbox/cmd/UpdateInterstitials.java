/*
 * Writes an interstitial together with its ad providers. For a new interstitial, the superclass
 * inserts it and then its providers are created. For an update, the providers stored under the
 * existing interstitial are deleted, the superclass updates it, and then the providers it holds
 * are created.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Stores the interstitial of a location with its providers; an update replaces the providers
 * stored for the location before.
 */
public class UpdateInterstitials extends UpdatePubNativeResultCommand<Interstitial> {

    public UpdateInterstitials(Context context, @NonNull Interstitial params) {
        super(context, params);
    }

    @Override
    protected Interstitial newContent() {
        return new Interstitial();
    }

    @Override
    protected void insertContent(Dao<Interstitial, Long> dao, Interstitial content) throws SQLException {
        super.insertContent(dao, content);
        createProviders(content);
    }

    @Override
    protected void updateContent(Dao<Interstitial, Long> dao, Interstitial existingContent, Interstitial params) throws SQLException {
        Dao<AdsProvider, Long> providerDao = getDao(AdsProvider.class);
        // The old providers are removed before the update, so the newly created ones replace them
        // rather than add to them.
        providerDao.delete(providerDao.queryForEq(AdsProvider.COL_NAME_INTERSTITIAL, existingContent.getId()));
        super.updateContent(dao, existingContent, params);
        createProviders(existingContent);
    }

    private void createProviders(Interstitial content) throws SQLException {
        Dao<AdsProvider, Long> providerDao = getDao(AdsProvider.class);
        // An interstitial with an empty provider list stores no provider rows.
        for (AdsProvider provider : content.getProviders()) {
            providerDao.create(provider);
        }
    }
}
