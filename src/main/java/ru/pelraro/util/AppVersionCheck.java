/*
 * Decides whether data migration is needed, based on the app version saved in the default shared
 * preferences.
 */
package ru.pelraro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Проверяет, что сохранённая версия приложения не задана или меньше 24265
 */
public class AppVersionCheck implements AppUpdateCondition {

	@Override
	public boolean needsMigration(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as 0, so a version that was never saved counts as needing migration.
		long version = prefs.getLong("app_version", 0);
		return version == 0 || version < 24265;
	}
}
