/*
 * Base for builders that show a short message to the user as a snackbar, or as a toast when no
 * snackbar is shown. DefaultReportBuilder collects text, a period, a host and a persistent flag.
 * Its show tries the explicit SnackbarHost first, then the current activity found through the
 * application's ActivityLifecycleHandler, and falls back to a Toast. The self-referencing type
 * parameter lets subclasses return their own builder type from every setter.
 */
package ru.pelraro.util;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.utils.lifecycle.ActivityLifecycleHandler;

public abstract class BaseAppReporter <T extends BaseAppReporter.ReportBuilder<T> > {

	public enum Period {
		SHORT(Toast.LENGTH_SHORT) {
			@Override
			public int getSnackbarValue(Context context) {
				// Snackbar durations come from the default preferences with built-in fallbacks,
				// while toasts use the fixed Toast constants passed to the constructor.
				return PreferenceManager.getDefaultSharedPreferences(context).getInt("short_close_snack_bar_delay", 1500);
			}
		},
		LONG(Toast.LENGTH_LONG) {
			@Override
			public int getSnackbarValue(Context context) {
				return PreferenceManager.getDefaultSharedPreferences(context).getInt("long_close_snack_bar_delay", 2750);
			}
		};

		private final int mValue;

		Period(int value) {
			mValue = value;
		}

		public abstract int getSnackbarValue(Context context);

		public int getToastValue() {
			return mValue;
		}
	}

	private static class SnackbarCallback implements ActivityLifecycleHandler.ActivityCallback<Boolean> {

		private final SnackbarMessage message;

		private SnackbarCallback(SnackbarMessage message) {
			this.message = message;
		}

		@Override
		public Boolean checkActivity(@Nullable WeakReference<Activity> activity) {
			// Returns true only if the activity is still referenced, implements SnackbarHost and
			// accepts the message; any false lets show fall back to a toast.
			if (activity == null) {
				return false;
			}

			Activity act = activity.get();
			if (act instanceof SnackbarHost) {
				return ((SnackbarHost) act).showSnackbar(message);
			}

			return false;
		}
	}

	public interface ReportBuilder<T extends ReportBuilder<T>> {
		void show();

		T setHost(SnackbarHost host);

		T setTextRes(int value);

		T setText(String text);

		T setPersistent();

		T setLongPeriod();
	}

	public static class DefaultReportBuilder<T extends ReportBuilder<T>> implements ReportBuilder<T> {
		private Period period = Period.SHORT;
		private String text = null;
		private SnackbarHost host = null;
		private final Context context;
		private final ActivityLifecycleHandler lifecycleHandler;
		private boolean persistent = false;

		public DefaultReportBuilder(Context context, ActivityLifecycleHandler lifecycleHandler) {
			this.context = context;
			this.lifecycleHandler = lifecycleHandler;
		}

		@Override
		public void show() {
			SnackbarMessage message = new SnackbarMessage()
					.setMessage(text)
					.setDuration(period.getSnackbarValue(context));

			// With no text, nothing is shown at all. Because || and && short-circuit, a persistent
			// report goes straight to a toast without being offered to a host. Otherwise the
			// explicit host is tried first, then the lifecycle's activity, and the toast appears
			// only if both decline.
			if (text != null) {
				if (persistent || !isHandledByHost(message) && !isHandledByLifecycle(message)) {
					Toast.makeText(context, text, period.getToastValue()).show();
				}
			}
		}

		private boolean isHandledByHost(SnackbarMessage snackbar) {
			return host != null && host.showSnackbar(snackbar);
		}

		private boolean isHandledByLifecycle(SnackbarMessage snackbar) {
			return lifecycleHandler.applyToActivity(new SnackbarCallback(snackbar));
		}

		@Override
		public T setHost(SnackbarHost host) {
			this.host = host;
			return self();
		}

		@Override
		public T setTextRes(int value) {
			// Overwrites any earlier text; whichever of setText and setTextRes is called last
			// wins.
			text = context.getString(value);
			return self();
		}

		public T setPeriod(Period period) {
			this.period = period;
			return self();
		}

		@Override
		public T setText(String text) {
			this.text = text;
			return self();

		}

		@Override
		public T setPersistent() {
			this.persistent = true;
			return self();
		}

		@Override
		public T setLongPeriod(){
			return setPeriod(Period.LONG);
		}

		protected T self() {
			// Unchecked cast, so a subclass whose T is not its own class must override this to
			// return the right type.
			return (T) this;
		}
	}
	
	private final Context context;
	private final ActivityLifecycleHandler lifecycleHandler;

	public BaseAppReporter(@NonNull Context context) {
		this.context = context;
		// The cast requires the given context to be the MailApplication instance; any other
		// context makes construction throw ClassCastException.
		this.lifecycleHandler = ((MailApplication) context).getLifecycleHandler();
	}

	public ActivityLifecycleHandler getLifecycleHandler() {
		return lifecycleHandler;
	}

	public Context getContext() {
		return context;
	}

	public abstract T createBuilder();
}
