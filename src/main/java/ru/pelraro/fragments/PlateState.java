/*
 * Holds a plate's shown count, closed flag and app version, read from default shared preferences
 * under keys derived from one name, and writes all three back in a single edit.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlateState {
	private final String timesShownKey;
	private final String plateClosedKey;
	private final String appVersionKey;
	private SharedPreferences prefs;
	private int timesShown;
	private boolean closed;
	private int appVersion;

	public PlateState(Context context, String prefName) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		timesShownKey = prefName + "_times_shown";
		plateClosedKey = prefName + "_plate_closed";
		appVersionKey = prefName + "_plate_app_version";

		// 24265 is only the default when no version is stored; save writes the loaded value back
		// unchanged.
		appVersion = prefs.getInt(appVersionKey, 24265);
		timesShown = prefs.getInt(timesShownKey, 0);
		closed = prefs.getBoolean(plateClosedKey, false);
	}

	/**
	 * Changes memory only; nothing reaches preferences until save or dismiss runs.
	 */
	void setTimesShown(int timesShown){
		this.timesShown = timesShown;
	}

	public void dismiss() {
		// Sets closed to true and persists the current count along with it.
		closed = true;
		save();
	}

	public void save() {
		prefs.edit().putInt(timesShownKey, timesShown).putBoolean(plateClosedKey, closed)
				.putInt(appVersionKey, appVersion).apply();
	}
}
