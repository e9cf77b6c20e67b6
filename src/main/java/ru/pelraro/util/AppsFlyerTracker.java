/*
 * Forwards selected analytics events to the AppsFlyer SDK. The constructor schedules SDK setup on
 * the main thread. trackEvent maps the incoming name to a FlyerEvent, asks that constant's
 * predicate whether to send, and only then passes a copy of the params under the FlyerEvent's own
 * name. Names with no mapping become EMPTY, whose predicate always refuses. Some mappings and
 * predicates read and update values in the default shared preferences, so deciding one event can
 * change later decisions.
 */
package ru.pelraro.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.my.mail.R;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.deviceinfo.DeviceInfoProvider;
import ru.pelraro.registration.Statistic;

public class AppsFlyerTracker extends AnalyticsTracker {
	private Context context;

	public AppsFlyerTracker(Context context) {
		// Keeps the application context, which the Runnable below casts to Application for
		// startTracking.
		this.context = context.getApplicationContext();
		Handler handler = new Handler(this.context.getMainLooper());
		// Posted to the main looper, so setup runs after the constructor returns and not on the
		// caller's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AppsFlyerLib.getInstance().startTracking((Application)AppsFlyerTracker.this.context, context.getString(R.string.flyer_id));
				AppsFlyerLib.getInstance().b(true);
				final String deviceId = new DeviceInfoProvider().getDeviceId(context);
				AppsFlyerLib.getInstance().b(deviceId);
				AppsFlyerLib.getInstance().a(false);
			}
		});
	}

	@Override
	public void trackEvent(String name, Map<String, String> params) {
		FlyerEvent event = toFlyerEvent(name);
		if (event.needTrackEvent(context, params)) {
			// Copied into a Map<String, Object> because the SDK call takes Object values; the
			// caller's map itself is not passed on.
			Map<String, Object> copy = new HashMap<>(params);
			AppsFlyerLib.getInstance().trackEvent(context, event.getEventName(), copy);
		}
	}

	@Override
	public void onStart(Context context) {}

	@Override
	public void onStop(Context context) {}

	private FlyerEvent toFlyerEvent(String name) {
		FlyerEvent event;
		if (name.equals("AppLaunch_State")){
			event = FlyerEvent.APP_START;
		}
		else if (name.equals("MessageList_View")) {
			event = FlyerEvent.MESSAGES_LIST_VIEW;
		}
		else if (name.equals("Mail_View")) {
			event = FlyerEvent.MESSAGE_VIEW;
		}
		else if (name.equals("Request_cgi-bin_sentmsg_Event")) {
			event = FlyerEvent.SENT_MESSAGE;
		}
		else if (name.equals("Welcome_View")) {
			// Welcome_View is resolved from stored state. A set registration flag takes priority
			// and is cleared. Otherwise enter type 2 or 3 selects an authorization event, and any
			// other value yields EMPTY. The enter type is reset to 0 on every Welcome_View, so
			// each stored value is used by at most one screen view.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean isRegistration = Statistic.getRegistrationFlag(prefs);
			int enterType = Statistic.getEnterType(prefs);
			Statistic.setEnterType(prefs, 0);
			if (isRegistration) {
				Statistic.setRegistrationFlag(prefs, false);
				return FlyerEvent.REGISTRATION;
			} else {
				if (enterType == 2) {
					return FlyerEvent.AUTHORIZATION;
				} else if (enterType == 3) {
					return FlyerEvent.AUTHORIZATION_MULTIPLE;
				}
			}
			event = FlyerEvent.EMPTY;
		}
		else {
			event = FlyerEvent.EMPTY;
		}
		return event;
	}

	private static class AlwaysPredicate implements EventPredicate {

		@Override
		public boolean shouldTrack(String eventName, Map<String, String> params, Context context) {
			return true;
		}
	}

	private static class NeverPredicate implements EventPredicate {

		@Override
		public boolean shouldTrack(String eventName, Map<String, String> params, Context context) {
			return false;
		}
	}

	private static class FirstTimePredicate implements EventPredicate {

		@Override
		public boolean shouldTrack(String eventName, Map<String, String> params, Context context) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Checking also records the event as sent, so it passes only once per preferences
			// store. For example, registration is recorded under the key flyer_eventregistration,
			// and later registrations are dropped.
			boolean eventSent = isEventSent(prefs, eventName);
			if (!eventSent) {
				setEventSent(prefs, eventName, true);
				return true;
			}
			return false;
		}

	}

	private static class ResultOkPredicate implements EventPredicate {

		@Override
		public boolean shouldTrack(String eventName, Map<String, String> params, Context context) {
			// Passes only when the result parameter is exactly OK.
			return params.containsKey("result") && params.get("result").equals("OK");
		}
	}

	private static final void setEventSent(SharedPreferences prefs, String name, boolean isSent) {
		SharedPreferences.Editor editor = prefs.edit();
		// The key is the prefix joined directly to the FlyerEvent name.
		editor.putBoolean("flyer_event" + name, isSent);
		editor.apply();
	}

	private static final boolean isEventSent(SharedPreferences prefs, String name) {
		return prefs.getBoolean("flyer_event" + name, false);
	}

	private enum FlyerEvent {
		APP_START("AppLaunch_State"),
		AUTHORIZATION("authorization", new FirstTimePredicate()),
		AUTHORIZATION_MULTIPLE("authorization_multiple", new FirstTimePredicate()),
		REGISTRATION("registration", new FirstTimePredicate()),
		MESSAGES_LIST_VIEW("MessageList_View"),
		MESSAGE_VIEW("Mail_View"),
		SENT_MESSAGE("Request_cgi-bin_sentmsg_Event", new ResultOkPredicate()),
		EMPTY("", new NeverPredicate());


		private String mEventName;
		private EventPredicate mPredicate;

		/**
		 * Without an explicit predicate, the event is always sent.
		 */
		FlyerEvent(String eventName) {
			mEventName = eventName;
			mPredicate = new AlwaysPredicate();
		}

		FlyerEvent(String eventName, EventPredicate predicate) {
			mEventName = eventName;
			mPredicate = predicate;
		}

		public String getEventName() {
			return mEventName;
		}

		public boolean needTrackEvent(Context context, Map<String, String> params) {
			// The predicate receives the FlyerEvent's own name, not the incoming one, so
			// FirstTimePredicate keeps one preference key per constant.
			return mPredicate.shouldTrack(mEventName, params, context);
		}
	}

	public interface EventPredicate {
		boolean shouldTrack(String eventName, Map<String, String> params, Context context);
	}

}
