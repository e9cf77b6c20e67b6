package ru.pelraro.mailbox.content;

import android.content.Context;

import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.impl.UpdatableObjectsDao;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.util.push.NewMailPush;

/**
 * The mail database: accounts, folders, threads, messages with their contents and attachments,
 * messages queued for sending, filters, meta threads, push filters, new-mail pushes, ads (their
 * settings, banner and interstitial slots, banners and providers) and the recent searches.
 * Every entity's DAO is an {@link UpdatableObjectsDao}.
 */
public class SqliteHelper extends BaseSqliteOpenHelper {

    static final String DATABASE_NAME = "mailbox.db";
    private static final int DATABASE_VERSION = 1;

    private static final List<Class<?>> ENTITIES = Collections.unmodifiableList(Arrays.<Class<?>>asList(
            MailboxProfile.class,
            MailBoxFolder.class,
            MailThread.class,
            MailThreadRepresentation.class,
            MailMessage.class,
            Attach.class,
            AttachCloud.class,
            AttachCloudStock.class,
            AttachLink.class,
            AttachMoney.class,
            // after its attachments: ormlite joins a DAO's foreign collections to the DAOs registered when
            // it is made, so the content reads its attachments through theirs (and their object cache)
            MailMessageContent.class,
            SendMessagePersistParamsImpl.class,
            AttachPersistInfo.class,
            Filter.class,
            MetaThread.class,
            PushFilterEntity.class,
            PushGroupFilterEntity.class,
            PushFilterActionEntity.class,
            NewMailPush.class,
            AdvertisingParameters.class,
            AdvertisingSettingsImpl.class,
            AdvertisingUrl.class,
            AdsStatistic.class,
            BannersContent.class,
            Interstitial.class,
            AdvertisingBanner.class,
            AdsProvider.class,
            UserProfileData.class,
            RecentMailboxSearch.class));

    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
        try {
            for (Class<?> entity : ENTITIES) {
                DaoManager.registerDao(connectionSource, new UpdatableObjectsDao<>(connectionSource, entity));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to set up the DAOs of " + DATABASE_NAME, e);
        }
    }

    public static List<Class<?>> getEntities() {
        return ENTITIES;
    }

    @Override
    protected List<Class<?>> getEntityClasses() {
        return ENTITIES;
    }
}
