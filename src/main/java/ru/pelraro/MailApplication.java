/*
 * Runs the startup steps returned by the setup factory, then flushes pending analytics and marks
 * the first time any activity comes to the foreground. Most services, including the data manager,
 * lifecycle handler, push transport and analytics logger, are resolved by class through one shared
 * Locator. Those getters therefore depend on what the setup steps placed there. The
 * package-private setters let setup steps inject the account store, permission history, shrink
 * alarm receiver and upgrade flag. The class also redirects two ad-library activity intents to
 * in-app activities, can serve MailResources in place of the base resources, and schedules a
 * periodic database shrink alarm.
 */
package ru.pelraro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import java.util.Calendar;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AnalyticsFlushCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.service.ShrinkAlarmReceiver;
import ru.pelraro.util.analytics.SessionTracker;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.lifecycle.ActivityLifecycleHandler;
import ru.pelraro.utils.lifecycle.LifecycleCallbacks.BackgroundForegroundListener;

@LogConfig(logLevel = Level.V)
public class MailApplication extends MultiDexApplication implements AppServices {

	/**
	 * One unit of startup work; setUpApplication calls each step in the order the factory returns
	 * them, passing this application.
	 */
	public interface SetUpStep {

		void setUp(MailApplication application);
	}

	public static final String PREF_KEY_SHOW_TUTORIAL_EDIT_MODE = "tutorial_edit_menu_key";
	public static final String KEY_PREF_APP_VERSION = "app_version";

	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000); the shrink alarm repeats every two days,
	 * 172,800,000 ms, starting at the hour of day held in DB_SHRINK_HOUR.
	 */
	private static final long DAY = 86400000L;
	private static final long DB_SHRINK_INTERVAL = 2 * DAY;
	private static final int DB_SHRINK_HOUR = 4;

	public static final String PREF_KEY_CURRENT_ACCOUNT = "cur_account_login";

	public static final boolean DEBUG = false;

	public static final Log LOG = Log.getLog(MailApplication.class);

	public static final String EXTRA_LOGIN = "account_login";

	private PermissionAccess.History mPermissionAccessHistory;
	private ShrinkAlarmReceiver mShrinkAlarmReceiver;
	private AccountStore mAccountManagerWrapper;

	/**
	 * Created with the object, so getLocator never returns null, even while setup steps are still
	 * running.
	 */
	private final Locator mLocator = new Locator();

	private boolean mAppUpgraded = false;

	private MailResources mMailResources;

	@Override
	@TargetApi(14)
	public void onCreate() {
		LOG.d("Mail application is creating...");
		super.onCreate();
		// The base onCreate runs first, so its initialisation is complete before any setup step
		// receives this application.
		setUpApplication();
	}

	protected void setUpApplication() {
		for (SetUpStep step : createSetUpFactory().createSetUpSteps()) {
			step.setUp(this);
		}
		// Both calls below use services resolved after setup (the request arbiter and the
		// lifecycle handler), so they must stay after the step loop.
		sendSessionTracking();
		trackForegroundSession();
	}

    private void sendSessionTracking() {
        try {
            AnalyticsFlushCommand command = new AnalyticsFlushCommand(this);
            command.execute(RequestArbiter.from(this));
        } catch (IllegalStateException e) {
            LOG.e("Cannot resolve", e);
        }
    }

    private void trackForegroundSession() {
        // One-shot listener: the first foreground transition marks the UI visible and then
        // unregisters itself, so later transitions do not mark it again.
        getLifecycleHandler().registerListener(new BackgroundForegroundListener() {

            @Override
            public void onForeground(Activity activity) {
                SessionTracker.from(MailApplication.this).markUiVisible();
                getLifecycleHandler().unregisterListener(this);
            }

            @Override
            public void onBackground(Activity activity) {
            }
        });
    }

	@Override
	public void onLowMemory() {
		LOG.w("onLowMemory(), start clearing cache");
		ImageLoader.from(this).clearCache();
		super.onLowMemory();
	}

	@Override
	public AccountStore getAccountManagerWrapper() {
		return mAccountManagerWrapper;
	}

	/**
	 * Package-private factory; setUpApplication takes the list of steps from it on each call.
	 */
	SetUpFactory createSetUpFactory() {
		return new SetUpFactory();
	}

	@Override
	public void startActivity(Intent intent) {
		// Both startActivity overloads pass through forwardIntent first, because it may change the
		// intent's component in place before launch.
		forwardIntent(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		forwardIntent(intent);
		super.startActivity(intent, options);
	}

	private void forwardIntent(Intent intent) {
		// Only explicit intents with a non-empty class name are examined. An intent aimed at one
		// of the two ad-library activity classes is retargeted to the matching activity in this
		// package. Any other intent is launched unchanged.
		if (intent != null && intent.getComponent() != null) {
			String className = intent.getComponent().getClassName();
			if (!TextUtils.isEmpty(className)) {
				if (className.equals("com.google.android.gms.ads.AdActivity")) {
					intent.setComponent(new ComponentName(this, "ru.pelraro.fragments.mailbox.GoogleInterstitialActivity"));
				} else if (intent.getComponent().getClassName().equals("com.facebook.ads.InterstitialAdActivity")) {
					intent.setComponent(new ComponentName(this, "ru.pelraro.fragments.mailbox.FbInterstitial"));
				}
			}
		}
	}

	public PermissionAccess.History getPermissionsAccessHistory() {
		return mPermissionAccessHistory;
	}

	/**
	 * Synchronized like enableShrinkScheduler and disableShrinkScheduler, so the receiver cannot
	 * be replaced while an alarm is being set or cancelled.
	 */
	synchronized void setShrinkAlarmReceiver(ShrinkAlarmReceiver shrinkAlarmReceiver) {
		mShrinkAlarmReceiver = shrinkAlarmReceiver;
	}

	void setAccountManagerWrapper(AccountStore accountManagerWrapper) {
		this.mAccountManagerWrapper = accountManagerWrapper;
	}

	void setAppUpgraded(boolean appUpgraded) {
		mAppUpgraded = appUpgraded;
	}

	void setPermissionAccessHistory(PermissionAccess.History permissionAccessHistory) {
		mPermissionAccessHistory = permissionAccessHistory;
	}

	public void updatePushTransport() {
		Locator locator = getLocator();
		locator.locate(PushUpdater.class).update();
	}

	public PushMessagesTransport getPushTransport() {
		return getLocator().locate(PushMessagesTransport.class);

	}

	@Override
	public Locator getLocator() {
		return mLocator;
	}

	public ActivityLifecycleHandler getLifecycleHandler() {
		return getLocator().locate(ActivityLifecycleHandler.class);
	}

	public CommonDataManager getDataManager() {
		return getLocator().locate(CommonDataManager.class);
	}

	public MailboxContext getMailboxContext() {
		return getDataManager().getMailboxContext();
	}

	public boolean getAppUpgraded() {
		return mAppUpgraded;
	}

	/**
	 * Only the hour is replaced, and minutes and seconds are kept. At 15:30 the calendar becomes
	 * 04:30 today, which is already past, so one DAY is added and the start is 04:30 tomorrow. At
	 * 02:10 the start is 04:10 today.
	 */
	private long getShrinkScheduleStartDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, DB_SHRINK_HOUR);
		long startTimeInMillis = calendar.getTimeInMillis();
		if (startTimeInMillis < System.currentTimeMillis()) {
			startTimeInMillis += DAY;
		}
		return startTimeInMillis;
	}

	/**
	 * Requires setShrinkAlarmReceiver to have been called by a setup step; the first alarm fires
	 * at the next 04:xx, then every DB_SHRINK_INTERVAL.
	 */
	public synchronized void enableShrinkScheduler() {
		LOG.d("Enable shrink schedule");
		mShrinkAlarmReceiver.setAlarm(this, getShrinkScheduleStartDate(), DB_SHRINK_INTERVAL);
	}

	public synchronized void disableShrinkScheduler() {
		LOG.d("Disable shrink schedule");
		mShrinkAlarmReceiver.cancelAlarm();
	}

	@Override
	public AnalyticsListener getAnalyticsLogger() {
		return mLocator.locate(AnalyticsListener.class);
	}

	public void setMailResources(MailResources mailResources) {
		mMailResources = mailResources;
	}

	public MailResources getMailResources() {
		return mMailResources;
	}

	@Override
	public Resources getResources() {
		// Until a MailResources is installed, and whenever the configuration does not ask for the
		// override, the base resources are returned. SetUpDataManager relies on this to build
		// MailResources from the base resources.
		return getMailResources() == null || !isResourcesOverridden() ? super.getResources() : getMailResources();
	}

	private boolean isResourcesOverridden() {
		return ConfigurationProvider2.from(this).getConfiguration().isResourcesOverridden();
	}

	/**
	 * The cast holds only while the application context is this class.
	 */
	public static MailApplication from(Context context) {
		return (MailApplication) context.getApplicationContext();
	}

}
