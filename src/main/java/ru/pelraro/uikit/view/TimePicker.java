/*
 * Builds three NumberPicker wheels in code and keeps the time in mHourOfDay and mMinute.
 * updatePickers pushes that state into the wheels, switching the hour range and the AM/PM wheel by
 * mode. readPickers pulls the values back whenever any wheel changes and then tells the listener.
 * Each setter stores its value first and then calls updatePickers, so the wheels always show the
 * stored state.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;

/**
 * Picks a time of day with wheels: hours (0-23, or 1-12 with an AM/PM wheel in 12-hour mode) and
 * minutes. Every change is reported with the hour of day (0-23).
 */
public class TimePicker extends LinearLayout {

    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;
    private final NumberPicker mAmPmPicker;
    /**
     * Starts in 24-hour mode, so the AM/PM wheel stays hidden until setIs24HourView(false).
     */
    private boolean mIs24HourView = true;
    private int mHourOfDay;
    private int mMinute;
    private OnTimeChangedListener mListener;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mHourPicker = new NumberPicker(context);
        mMinutePicker = new NumberPicker(context);
        mAmPmPicker = new NumberPicker(context);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads minutes to two digits; for example, 5 shows as "05".
                return String.format("%02d", value);
            }
        });
        mAmPmPicker.setMinValue(0);
        mAmPmPicker.setMaxValue(1);
        // The labels come from the default locale; index 0 is AM and index 1 is PM, matching the 0
        // and 1 tests in updatePickers and readPickers.
        mAmPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
        addView(mHourPicker);
        addView(mMinutePicker);
        addView(mAmPmPicker);
        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                readPickers();
            }
        };
        mHourPicker.setOnValueChangedListener(changeListener);
        mMinutePicker.setOnValueChangedListener(changeListener);
        mAmPmPicker.setOnValueChangedListener(changeListener);
        // Shows the initial state, 0:00 in 24-hour mode.
        updatePickers();
    }

    public void setIs24HourView(boolean is24HourView) {
        mIs24HourView = is24HourView;
        updatePickers();
    }

    /**
     * The setters do not call the listener themselves; only readPickers does.
     */
    public void setCurrentHour(int hourOfDay) {
        mHourOfDay = hourOfDay;
        updatePickers();
    }

    public void setCurrentMinute(int minute) {
        mMinute = minute;
        updatePickers();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    /**
     * Each branch sets the range before the value, so a value such as 18 is not clamped to an old
     * 1-12 range when the mode switches to 24-hour.
     */
    private void updatePickers() {
        if (mIs24HourView) {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mHourPicker.setValue(mHourOfDay);
            mAmPmPicker.setVisibility(GONE);
        } else {
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);
            // Maps the hour of day to the 12-hour wheel: 0 becomes 12 AM, 12 becomes 12 PM, and 13
            // becomes 1 PM.
            int hour = mHourOfDay % 12;
            mHourPicker.setValue(hour == 0 ? 12 : hour);
            mAmPmPicker.setValue(mHourOfDay < 12 ? 0 : 1);
            mAmPmPicker.setVisibility(VISIBLE);
        }
        mMinutePicker.setValue(mMinute);
    }

    private void readPickers() {
        int hour = mHourPicker.getValue();
        if (!mIs24HourView) {
            // Reverses the mapping: 12 with AM gives 0, 12 with PM gives 12, and 1 with PM gives
            // 13. The result stays in 0-23.
            hour = hour % 12 + (mAmPmPicker.getValue() == 1 ? 12 : 0);
        }
        mHourOfDay = hour;
        mMinute = mMinutePicker.getValue();
        if (mListener != null) {
            mListener.onTimeChanged(this, mHourOfDay, mMinute);
        }
    }

    public interface OnTimeChangedListener {

        void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute);
    }
}
