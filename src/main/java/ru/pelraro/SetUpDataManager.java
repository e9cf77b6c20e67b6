/*
 * Lazy service setup registered under CommonDataManager.class. It creates the default data manager
 * for the last active profile login and installs MailResources built from the application's
 * current resources. It also subscribes the manager to activity lifecycle events and defers
 * registering a sync-command observer to the main thread.
 */
package ru.pelraro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.utils.Locator;

class SetUpDataManager extends LazyServiceSetup {

    @Override
    public Object create(MailApplication application) {
        return createDataManager(application);
    }

    protected SetUpDataManager() {
        super(CommonDataManager.class);
    }

    public CommonDataManager createDataManager(MailApplication application) {
        DefaultDataManagerImpl cdm = new DefaultDataManagerImpl(application, CommonDataManager.getLastActiveProfileLogin(application));
        // mMailResources is still null here, so getResources returns the base resources that
        // MailResources wraps.
        application.setMailResources(new MailResources(cdm, application.getResources()));
        application.getLifecycleHandler().registerListener(cdm);
        // Posted rather than run inline, so the observer is registered only after create has
        // returned. run() then finds the manager again through CommonDataManager.from and the
        // Locator.
        new Handler(Looper.getMainLooper()).post(new InitSyncCmdBuilderTask(application));
        return cdm;
    }

    private static class InitSyncCmdBuilderTask implements Runnable {

        private final Context mContext;

        public InitSyncCmdBuilderTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            final Locator locator = Locator.from(mContext);
            SyncCommandBuilder syncCommandBuilder = locator.locate(SyncCommandBuilder.class);
            CommonDataManager.from(mContext).registerObserver(new SyncCommandObserver(syncCommandBuilder));
        }
    }

}
