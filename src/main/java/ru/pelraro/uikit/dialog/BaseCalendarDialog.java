package ru.pelraro.uikit.dialog;

import android.os.Bundle;

import com.roomorama.caldroid.CaldroidFragment;

import java.util.Calendar;

/**
 * The calendar dialogs' base: a caldroid calendar whose weeks start on the first day of the week
 * of the user's locale unless the arguments say otherwise.
 */
public abstract class BaseCalendarDialog extends CaldroidFragment {

    @Override
    protected void retrieveInitialArgs() {
        super.retrieveInitialArgs();
        Bundle args = getArguments();
        if (args == null || !args.containsKey(START_DAY_OF_WEEK)) {
            startDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
        }
    }
}
