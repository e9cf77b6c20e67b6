/*
 * Decides whether a plate may be shown, from the app launch count and how often the plate has
 * already been shown, and records each show. The constructor reads the shown count from default
 * shared preferences and asks the subclass for a PlateState. markShown then bumps the count,
 * stamps the time and the visible plate id, copies the count into that state and saves the state.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.util.LaunchCounter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ShowCounter")
public abstract class ShowCounter {
	public static final Log LOG = Log.getLog(ShowCounter.class);
	private final int showTimesLimit;
	private final boolean launchCriteriaOk;
	private final SharedPreferences prefs;
	private final String lastModifiedKey;
	private final String visiblePlateKey;
	private int timesShown;
	private boolean shownReported;
	private boolean closed;
	private final String plateId;
	private PlateState state;

	public ShowCounter(Context context, String prefName, String plateId, int demandLaunches, int showTimesLimit,
					   String legacyVisiblePlatePrefKey) {
		int launchesCounter = LaunchCounter.getLaunchCount(context);
		// A negative demandLaunches never passes; with demandLaunches 3, two recorded launches
		// fail and three pass. It is evaluated once, so later launches need a new instance.
		launchCriteriaOk = demandLaunches >= 0 && launchesCounter >= demandLaunches;
		this.showTimesLimit = showTimesLimit;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String timesShownKey = prefName + "_times_shown";
		lastModifiedKey = prefName + "_last_modified";
		String plateClosedKey = prefName + "_plate_closed";
		// Every LegacyShowCounter passes the same key here, so the plate marked shown last
		// overwrites the stored id.
		visiblePlateKey = legacyVisiblePlatePrefKey;

		timesShown = prefs.getInt(timesShownKey, 0);
		closed = prefs.getBoolean(plateClosedKey, false);
		this.plateId = plateId;

		// Runs from the superclass constructor, so an override must not rely on its own subclass
		// fields yet.
		state = createState(context, prefName);
	}

	public void markShown() {
		timesShown++;
		shownReported = true;
		saveLastModified();
		saveVisiblePlateId();
		state.setTimesShown(timesShown);
		state.save();
	}

	private void saveVisiblePlateId() {
		prefs.edit().putString(visiblePlateKey, plateId).apply();
	}

	private void saveLastModified() {
		prefs.edit().putLong(lastModifiedKey, System.currentTimeMillis()).apply();
	}

	public boolean isShown() {
		return shownReported;
	}

	public abstract boolean canShow();

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ShowCounter{");
		sb.append("mShowTimesLimit=").append(showTimesLimit);
		sb.append(", mLaunchCriteriaIsOk=").append(launchCriteriaOk);
		sb.append(", mTimesShown=").append(timesShown);
		sb.append(", mShownReported=").append(shownReported);
		sb.append(", mClosed=").append(closed);
		sb.append('}');
		return sb.toString();
	}

	protected abstract PlateState createState(Context context, String prefName);

	public static class LegacyShowCounter extends ShowCounter {

		public LegacyShowCounter(Context context, String prefName, String plateId, int demandLaunches,
								 int showTimesLimit) {
			super(context, prefName, plateId, demandLaunches, showTimesLimit,
					"legacy_counter_last_visible_plate_id");
		}

		@Override
		public boolean canShow() {
			// With a limit of 5, counts 0 through 4 allow showing; the fifth markShown raises the
			// count to 5 and stops it.
			return super.launchCriteriaOk && super.timesShown < super.showTimesLimit;
		}

		@Override
		protected PlateState createState(Context context, String prefName){
			return new PersistentPlateState(context, prefName);
		}

	}

}
