/*
 * Shows a dialog with two swipeable pages, a Caldroid month calendar for one date and a TimePicker
 * for hour and minute, with two tab buttons that switch pages and show the chosen date and time.
 * The start value comes from the arguments' "selected_time" in milliseconds, or from the moment
 * onCreate ran when that is not positive, and the first page from "default_tab_name". Calendar
 * taps replace the single selected day and relabel the date tab; time changes update hourOfDay and
 * minute and relabel the time tab. On apply, cancel and page switches, a hosting activity that
 * implements DateTimeCallback is told, along with the current tab name.
 */
package ru.pelraro.uikit.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.view.TimePicker;

public class DateTimePickerDialog extends BaseCalendarDialog {

    /**
     * Buffers reused by refreshMonthTitleTextView: formatter appends into formatBuilder, and
     * timeBuffer is refilled with the shown month on each call.
     */
    private final StringBuilder formatBuilder = new StringBuilder(50);
    private Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private Time timeBuffer = new Time();
    /**
     * The tab buttons double as labels, dateTab for the selected day and timeTab for the chosen
     * time; both stay null until onCreateView, which the refresh methods check.
     */
    private Button dateTab;
    private Button timeTab;
    private TimePicker timePicker;

    /**
     * Attribute ids added as custom drawable states to selected cells; customizeTextView picks one
     * per cell from its place in the selection and in the week.
     */
    public static final int SELECTED_BG_RES = R.attr.state_range_single;
    public static final int RANGE_EDGE_BG_RES = R.attr.state_range_start;
    public static final int RANGE_BG_RES = R.attr.state_range_end;

    /**
     * Name of the shown page, "date" or "time"; passed to the listener on every callback.
     */
    private String currentTab;
    /**
     * Set to the creation moment in onCreate; used as the fallback start time and passed first to
     * onDateTimeConfirmed.
     */
    private Date selectedDate;
    /**
     * Chosen time of day, 0-23 and 0-59, kept apart from the selected day and merged with it only
     * on apply.
     */
    private int hourOfDay;
    private int minute;
    /**
     * Read from the system setting in onCreateView; picks the TimePicker mode and the time tab's
     * pattern.
     */
    private boolean is24Hour;

    /**
     * Returns the same pager as getDelegatePager, so the base class must create an
     * InfiniteViewPagerWithDelegate or the cast fails.
     */
    @Override
    public InfiniteViewPager getDateViewPager() {
        return getDelegatePager();
    }

    /**
     * Implemented by the hosting activity; every callback receives the tab name, "date" or "time",
     * shown at that moment.
     */
    public interface DateTimeCallback {
        void onDateTimeConfirmed(Date selectedDate, Date selectedDateTime, String selectedTabName);
        void onCancelled(String currentTab);
        void onTabChanged(String currentTab);
    }

    @Nullable
    private DateTimeCallback listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CalendarDialog);
        // Every calendar tap goes to DateSelectListener, which keeps one selected day.
        setCaldroidListener(new DateSelectListener());
        selectedDate = new Date();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DateTimeCallback) {
            listener = (DateTimeCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: the time format and the start value are set before the pages are
        // built, because setupDatePicker moves to the selected day's month and setupTimePicker
        // copies hourOfDay and minute.
        is24Hour = DateFormat.is24HourFormat(getContext());
        // The dialog needs an arguments Bundle; a missing or non-positive "selected_time" reads as
        // 0 or less and falls back to selectedDate.
        long time = getArguments().getLong("selected_time");
        long millisToSet = time > 0 ? time : selectedDate.getTime();
        setTimeFromMillis(millisToSet);

        View contentView = inflater.inflate(R.layout.date_time_dialog, container, false);

        // The base class builds the calendar page, which becomes the first page inside this
        // dialog's own layout.
        View datePage = super.onCreateView(inflater, container, savedInstanceState);
        setupDatePicker(datePage);

        View timePage = inflater.inflate(R.layout.time_picker_page, null);
        setupTimePicker(timePage);

        ViewPager pager = (ViewPager) contentView.findViewById(R.id.tab_pager);
        // Page 0 is the calendar and page 1 the time picker; the tab listeners and
        // TabPageChangeListener rely on these indexes.
        pager.setAdapter(new TwoPageAdapter(datePage, timePage));
        dateTab = (Button) contentView.findViewById(R.id.date_tab);
        timeTab = (Button) contentView.findViewById(R.id.time_tab);
        dateTab.setOnTouchListener(new TabTouchListener(pager, 0));
        timeTab.setOnTouchListener(new TabTouchListener(pager, 1));

        pager.addOnPageChangeListener(new TabPageChangeListener());

        // currentTab is set before the pager moves, so reaching the initial page does not count as
        // a tab change; any name other than "time" opens the calendar.
        currentTab = getArguments().getString("default_tab_name", "date");
        int initialPage = currentTab.equals("time") ? 1 : 0;
        pager.setCurrentItem(initialPage);

        View applyBtn = contentView.findViewById(R.id.apply_button);
        applyBtn.setOnClickListener(new ConfirmClickListener());

        View cancelBtn = contentView.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new CancelClickListener());

        // Both refresh methods return early until the tab buttons are set, so the labels are
        // filled here.
        refreshDateLabel();
        refreshTimeLabel();
        return contentView;
    }

    private void setupTimePicker(View timePage) {
        timePicker = (TimePicker)timePage.findViewById(R.id.time_picker);
        // The picker starts from the values set by setTimeFromMillis; each change writes them back
        // and relabels the time tab.
        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int selectedHourOfDay, int selectedMinute) {
                hourOfDay = selectedHourOfDay;
                minute = selectedMinute;
                refreshTimeLabel();
            }
        });
    }

    private void setupDatePicker(View datePage) {
        // The calendar page's own divider and button panel are hidden, and this dialog's layout
        // supplies the apply and cancel buttons.
        datePage.findViewById(R.id.divider).setVisibility(View.GONE);
        datePage.findViewById(R.id.buttons_panel).setVisibility(View.GONE);

        InfiniteViewPagerWithDelegate datePager = getDelegatePager();
        datePager.setDelegate((DatePickerViewPager) datePage.findViewById(R.id.calendar_pager));

        // go to selected date
        if (!selectedDates.isEmpty()) {
            DateTime dateToShow = selectedDates.get(0);

            int dateMonthIndex = dateToShow.getMonth() + dateToShow.getYear() * 12;
            DateTime currentDate = datePager.getPageChangeListener().getCurrentDateTime();
            int currentMonthIndex = currentDate.getMonth() + currentDate.getYear() * 12;
            int newPageIndex = datePager.getPageChangeListener().getCurrentPage() + dateMonthIndex - currentMonthIndex;
            datePager.getPageChangeListener().setCurrentPage(newPageIndex);
            datePager.getPageChangeListener().setCurrentDateTime(dateToShow);
            datePager.setCurrentItem(newPageIndex);
        }
    }

    public InfiniteViewPagerWithDelegate getDelegatePager() {
        return (InfiniteViewPagerWithDelegate) super.getDateViewPager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // Keeps the date tab label in step with every grid refresh.
        refreshDateLabel();
    }

    private void refreshDateLabel() {
        if (dateTab == null) {
            return;
        }

        // With nothing selected the tab keeps its previous text; the year is shown only when the
        // day's year differs from today's.
        if (!selectedDates.isEmpty()) {
            DateTime startDate = selectedDates.get(0);
            boolean includeYear = !startDate.getYear().equals(DateTime.today(TimeZone.getDefault()).getYear());
            dateTab.setText(formatDate(startDate, includeYear));
        }
    }

    private void refreshTimeLabel() {
        if (timeTab == null) {
            return;
        }

        // Only hour and minute are printed, so the current date carried by the Date does not
        // matter. Example: 14:05 shows as "14:05" in 24-hour mode and as "2:05 PM" in an English
        // 12-hour locale.
        SimpleDateFormat timeFormat = new SimpleDateFormat(is24Hour ? "HH:mm" : "h:mm a", Locale.getDefault());
        Date time = new Date();
        time.setHours(hourOfDay);
        time.setMinutes(minute);
        String formatted = timeFormat.format(time);
        timeTab.setText(formatted);
    }

    private String formatDate(DateTime date, boolean includeYear) {
        if (includeYear) {
            return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(toJavaDate(date));
        } else {
            // Day and short month name, with any dots removed from abbreviated month names; e.g.
            // March 5 gives "05 Mar" in English.
            return new SimpleDateFormat("dd MMM", Locale.getDefault()).format(toJavaDate(date)).replace(".", "");
        }
    }

    @NonNull
    private Date toJavaDate(DateTime date) {
        // Midnight local time of the same day; Date wants years since 1900 and 0-based months, so
        // 2024-03-05 becomes new Date(124, 2, 5).
        return new Date(date.getYear() - 1900, date.getMonth() - 1, date.getDay());
    }

    public void setTimeFromCalendar(Calendar calendar) {
        // Only hour and minute are taken, in the Calendar's own time zone; they reach the picker
        // directly if it already exists, and otherwise through setupTimePicker.
        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        if (timePicker != null) {
            timePicker.setCurrentHour(hourOfDay);
            timePicker.setCurrentMinute(minute);
        }
    }

    @Override
    public void setSelectedDate(Date date) {
        // Clearing first keeps at most one selected day, whatever the base class does with earlier
        // selections.
        selectedDates.clear();
        super.setSelectedDate(date);
    }

    public void setTimeFromMillis(long timeInMillis) {
        // Sets both the selected day and the time of day from one instant in the default time
        // zone; e.g. an instant at 14:30 local time selects that day and sets hourOfDay 14 and
        // minute 30.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        setSelectedDate(calendar.getTime());
        setTimeFromCalendar(calendar);
    }

    @Override
    protected void refreshMonthTitleTextView() {
        // the 15th of the shown month
        timeBuffer.year = year;
        // Time months are 0-based while the calendar's month is 1-based; the day is not printed
        // because of FORMAT_NO_MONTH_DAY.
        timeBuffer.month = month - 1;
        timeBuffer.monthDay = 15;
        long millis = timeBuffer.toMillis(true);

        // formatDateRange with a Formatter appends to formatBuilder, so it is cleared before each
        // title.
        formatBuilder.setLength(0);
        String title = DateUtils.formatDateRange(getActivity(), formatter, millis, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR).toString();

        // Capitalizes the first letter and lowercases the rest, e.g. "MARCH 2024" becomes "March
        // 2024".
        title = title.substring(0, 1).toUpperCase() + title.substring(1).toLowerCase();
        getMonthTitleTextView().setText(title);
    }

    @Override
    protected ArrayList<String> getDaysOfWeek() {
        ArrayList<String> labels = new ArrayList<String>();
        // Seven consecutive dates from the reference Sunday, shifted by startDayOfWeek - SUNDAY
        // days, are formatted with the locale's short weekday pattern, so the labels begin at the
        // configured first weekday.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.getDefault());
        // Date 2013-02-17 is Sunday
        DateTime currentDateTime = new DateTime(2013, 2, 17, 0, 0, 0, 0)
                .plusDays(startDayOfWeek - CaldroidFragment.SUNDAY);
        for (int i = 0; i < 7; i++) {
            Date date = CalendarHelper.convertDateTimeToDate(currentDateTime);
            String dayName = formatter.format(date);
            labels.add(dayName);
            currentDateTime = currentDateTime.plusDays(1);
        }
        return labels;
    }

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // Every month page draws its cells with DateCellAdapter.
        return new DateCellAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }

    /**
     * Draws day cells with states for today, other months, disabled days and selection; with the
     * one selected day this dialog keeps, isSingleSelection holds and the day gets
     * SELECTED_BG_RES.
     */
    private static class DateCellAdapter extends CaldroidGridAdapter {
        public DateCellAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData) {
            super(context, month, year, caldroidData, extraData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellView cellView = (CellView) convertView;
            if (cellView == null) {
                cellView = (CellView) localInflater.inflate(R.layout.calendar_cell, parent, false);
            }
            customizeTextView(position, cellView);
            return cellView;
        }

        @Override
        protected void customizeTextView(int position, CellView cellView) {
            super.customizeTextView(position, cellView);
            // Cells are recycled, so states left from the previous day must be cleared before new
            // ones are added.
            cellView.resetCustomStates();
            DateTime currentDateTime = datetimeList.get(position);
            if (currentDateTime.equals(getToday())) {
                cellView.addCustomState(CellView.STATE_TODAY);
            }
            if (currentDateTime.getMonth() != month) {
                cellView.addCustomState(CellView.STATE_PREV_NEXT_MONTH);
            }

            // A day is disabled when it is before minDateTime, after maxDateTime or in the
            // disabled set.
            if ((minDateTime != null && currentDateTime.lt(minDateTime))
                    || (maxDateTime != null && currentDateTime.gt(maxDateTime))
                    || (disableDates != null && disableDatesMap.containsKey(currentDateTime))) {
                cellView.setEnabled(false);
                cellView.addCustomState(CellView.STATE_DISABLED);
            } else {
                cellView.setEnabled(true);
            }

            // Earlier branches win; for a multi-day run, run starts and week starts get
            // RANGE_EDGE_BG_RES, run ends and week ends RANGE_BG_RES, and a run end on a week
            // start or a run start on a week end gets SELECTED_BG_RES.
            if (isSelected(currentDateTime)) {
                //single day, or a range end on a week's first day, or a range start on a week's last day
                if (isSingleSelection(currentDateTime) || (isWeekStart(currentDateTime) && isRangeEnd(currentDateTime)) || (isWeekEnd(currentDateTime) && isRangeStart(currentDateTime))) {
                    cellView.addCustomState(SELECTED_BG_RES);
                //range start or first day of a week
                } else if (isRangeStart(currentDateTime) || isWeekStart(currentDateTime)) {
                    cellView.addCustomState(RANGE_EDGE_BG_RES);
                //range end or last day of a week
                } else if (isRangeEnd(currentDateTime) || isWeekEnd(currentDateTime)) {
                    cellView.addCustomState(RANGE_BG_RES);
                //other selected cells
                } else {
                    cellView.addCustomState(CellView.STATE_SELECTED);
                }
            }

            // Applies the custom states added above to the cell's drawables.
            cellView.refreshDrawableState();
        }

        private boolean isWeekEnd(DateTime currentDateTime) {
            // Calendar and DateTime both number days 1 = Sunday to 7 = Saturday, so a Monday start
            // (2) makes Sunday (1) the week end, and a Sunday start (1) gives 0, wrapped to
            // Saturday (7).
            int weekDay = Calendar.getInstance().getFirstDayOfWeek() - 1;
            weekDay = weekDay == 0 ? 7 : weekDay;
            return weekDay == currentDateTime.getWeekDay();
        }

        private boolean isRangeEnd(DateTime currentDateTime) {
            // True for the last day of a run of consecutive selected days, found by checking that
            // the next day is not selected.
            return isSelected(currentDateTime) && !selectedDatesMap.containsKey(currentDateTime.plusDays(1));
        }

        private boolean isRangeStart(DateTime currentDateTime) {
            return isSelected(currentDateTime) && !selectedDatesMap.containsKey(currentDateTime.minusDays(1));
        }

        private boolean isSingleSelection(DateTime currentDateTime) {
            return isSelected(currentDateTime) && selectedDatesMap.size() == 1;
        }

        private boolean isSelected(DateTime currentDateTime) {
            return selectedDates != null && selectedDatesMap.containsKey(currentDateTime);
        }

        private boolean isWeekStart(DateTime currentDateTime) {
            return Calendar.getInstance().getFirstDayOfWeek() == currentDateTime.getWeekDay();
        }
    }

    private static class TwoPageAdapter extends PagerAdapter {
        /**
         * Holds the two page views built once in onCreateView; instantiateItem adds the stored
         * view to the container and returns it as its key, which isViewFromObject matches by
         * identity.
         */
        private final List<View> pages = new ArrayList<View>();

        public TwoPageAdapter(View datePage, View timePage) {
            pages.add(datePage);
            pages.add(timePage);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    private static class TabTouchListener implements View.OnTouchListener {
        private final ViewPager pager;
        private final int page;

        public TabTouchListener(ViewPager pager, int page) {
            this.pager = pager;
            this.page = page;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch event, so the button's own click handling never
            // runs; each event of a gesture asks for the same page with a smooth scroll.
            pager.setCurrentItem(page, true);
            return true;
        }
    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // The active tab's button is disabled and the other one enabled.
            boolean dateTabActive = position == 0;
            String newTab = dateTabActive ? "date" : "time";
            dateTab.setEnabled(!dateTabActive);
            timeTab.setEnabled(dateTabActive);

            // Computed before currentTab is overwritten, so the listener is told only when the
            // name actually changes.
            boolean tabChanged = listener != null && !TextUtils.equals(newTab, currentTab);
            currentTab = newTab;
            if (tabChanged) {
                listener.onTabChanged(currentTab);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The confirmed date-time is the selected day at midnight plus hourOfDay and minute,
            // e.g. 2024-03-05 with 14:30 gives 14:30 that day local time. The dialog closes
            // whether or not the listener was told.
            if (!selectedDates.isEmpty() && listener != null) {
                DateTime startDate = selectedDates.get(0);
                Date dateTime = toJavaDate(startDate);
                dateTime.setHours(hourOfDay);
                dateTime.setMinutes(minute);
                listener.onDateTimeConfirmed(selectedDate, dateTime, currentTab);
            }
            dismissAllowingStateLoss();
        }
    }

    private class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Cancel reports the shown tab even when no day is selected.
            if (listener != null) {
                listener.onCancelled(currentTab);
            }
            dismissAllowingStateLoss();
        }
    }

    private class DateSelectListener extends CaldroidListener {
        @Override
        public void onSelectDate(Date date, View view) {
            // Each tap replaces the selection with that single day, then redraws the grid and the
            // date tab.
            setSelectedDates(date, date);
            refreshView();
        }
    }
}
