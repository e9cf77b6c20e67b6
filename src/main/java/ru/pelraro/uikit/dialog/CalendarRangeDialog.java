/*
 * Shows a Caldroid month calendar in a dialog where the user taps two days to pick a date range,
 * labels the range's first and last day, and reports the range to the hosting activity on apply. A
 * tap goes through DayClickListener to setSelectedDates and then refreshView, which redraws the
 * grid through RangeCellAdapter and updates the labels through updateLabels. The inherited
 * selectedDates list is the shared state: its first and last entries are treated as the range's
 * ends everywhere. The activity becomes the listener only if it implements
 * OnRangeSelectedListener, and the pager's shown month is saved and restored across recreation.
 */
package ru.pelraro.uikit.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import ru.pelraro.uikit.R;

public class CalendarRangeDialog extends BaseCalendarDialog {

    /**
     * Buffers reused by refreshMonthTitleTextView: formatter appends into formatBuilder, and
     * timeBuffer is refilled with the shown month on each call. The formatter keeps the default
     * locale that was current when the dialog was constructed.
     */
    private final StringBuilder formatBuilder = new StringBuilder(50);
    private Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private Time timeBuffer = new Time();

    /**
     * Attribute ids added as custom drawable states to selected cells; customizeTextView picks one
     * per cell from its place in the range and in the week.
     */
    public static final int SELECTED_BG_RES = R.attr.state_range_single;
    public static final int RANGE_EDGE_BG_RES = R.attr.state_range_start;
    public static final int RANGE_BG_RES = R.attr.state_range_end;

    /**
     * Looked up in onCreateView and null until then, which updateLabels checks through
     * isViewsReady.
     */
    private TextView startLabel;
    private TextView endLabel;
    private View emptyHintView;
    private View rangeView;

    /**
     * Returns the same pager as getDelegatePager, so the base class must create an
     * InfiniteViewPagerWithDelegate or the cast fails.
     */
    @Override
    public InfiniteViewPager getDateViewPager() {
        return getDelegatePager();
    }

    /**
     * Implemented by the hosting activity to receive the confirmed range; both dates are built by
     * toJavaDate, so each is midnight local time.
     */
    public interface OnRangeSelectedListener {
        void onRangeSelected(Date startDate, Date endDate);
    }

    /**
     * Set only when the activity implements OnRangeSelectedListener; null otherwise and after
     * onDetach, in which case apply just closes the dialog.
     */
    @Nullable
    private OnRangeSelectedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CalendarDialog);
        // Every date tap is routed to DayClickListener, which turns taps into a range.
        setCaldroidListener(new DayClickListener());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnRangeSelectedListener) {
            listener = (OnRangeSelectedListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout is inflated first and the range views and buttons are looked up in it,
        // so those ids must exist in that layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        startLabel = (TextView) view.findViewById(R.id.start_date);
        endLabel = (TextView) view.findViewById(R.id.end_date);
        emptyHintView = view.findViewById(R.id.empty_hint);
        rangeView = view.findViewById(R.id.date_range);

        View applyBtn = view.findViewById(R.id.apply_button);
        applyBtn.setOnClickListener(confirmListener);

        View cancelBtn = view.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(cancelListener);

        InfiniteViewPagerWithDelegate pager = getDelegatePager();
        // Connects the base pager to the DatePickerViewPager found in this layout before the code
        // below reads its page listener and moves it.
        pager.setDelegate((DatePickerViewPager) view.findViewById(R.id.calendar_pager));
        // The views are now set, so the labels show the current selection or the empty hint right
        // away.
        updateLabels();

        // restore
        if (savedInstanceState != null) {
            // A saved 0 means onSaveInstanceState had no month to store, and then the pager keeps
            // its default page; the page index falls back to 1000, the same default written on
            // save.
            long pageDateMills = savedInstanceState.getLong("selected_page_date");
            if (pageDateMills != 0L) {
                DateTime pageDate = DateTime.forInstant(pageDateMills, TimeZone.getDefault());
                int pageIndex = savedInstanceState.getInt("selected_page_index", 1000);
                pager.getPageChangeListener().setCurrentPage(pageIndex);
                pager.getPageChangeListener().setCurrentDateTime(pageDate);
            }
        } else {
            // go to selected date
            if (!selectedDates.isEmpty()) {
                // On a fresh open, jump to the month of the first selected day by shifting the
                // current page by the difference in month counts. Example: page p showing January
                // 2024 (1 + 2024*12 = 24289) and a start in March 2023 (3 + 2023*12 = 24279) give
                // page p - 10.
                DateTime dateToShow = selectedDates.get(0);

                int dateMonthIndex = dateToShow.getMonth() + dateToShow.getYear() * 12;
                DateTime currentDate = pager.getPageChangeListener().getCurrentDateTime();
                int currentMonthIndex = currentDate.getMonth() + currentDate.getYear() * 12;
                int newPageIndex = pager.getPageChangeListener().getCurrentPage() + dateMonthIndex - currentMonthIndex;
                // The listener's page and month are updated before the pager moves, so both
                // describe the same page.
                pager.getPageChangeListener().setCurrentPage(newPageIndex);
                pager.getPageChangeListener().setCurrentDateTime(dateToShow);
                pager.setCurrentItem(newPageIndex);
            }
        }

        return view;
    }

    public InfiniteViewPagerWithDelegate getDelegatePager() {
        return (InfiniteViewPagerWithDelegate) super.getDateViewPager();
    }

    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // dismissAllowingStateLoss closes the dialog even after the activity has saved its
            // state, where plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    };

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmSelection();
        }
    };

    private void confirmSelection() {
        if (!selectedDates.isEmpty() && listener != null) {
            // DayClickListener passes the earlier day first, so the first and last entries are the
            // range's ends; with one selected day both dates are equal. The dialog closes whether
            // or not anything was reported.
            DateTime startDate = selectedDates.get(0);
            DateTime endDate = selectedDates.get(selectedDates.size() - 1);
            listener.onRangeSelected(toJavaDate(startDate), toJavaDate(endDate));
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        InfiniteViewPagerWithDelegate pager = getDelegatePager();
        // Each step is null-guarded because state can be saved when the pager or its listener is
        // not set up; then 0 and the default index 1000 are written, which onCreateView reads as
        // nothing to restore.
        CaldroidFragment.DatePageChangeListener pageChangeListener = pager == null ? null : pager.getPageChangeListener();
        DateTime firstPageDateTime = pageChangeListener == null ? null : pageChangeListener.getCurrentDateTime();
        outState.putSerializable("selected_page_date", firstPageDateTime == null ? 0L : firstPageDateTime.getMilliseconds(TimeZone.getDefault()));
        outState.putInt("selected_page_index", pageChangeListener == null ? 1000 : pageChangeListener.getCurrentPage());
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // Keeps the start and end labels in step with every grid refresh, including those
        // triggered by DayClickListener.
        updateLabels();
    }

    private void updateLabels() {
        // refreshView can run before onCreateView has looked up the views; then there is nothing
        // to update.
        if (!isViewsReady()) {
            return;
        }

        if (selectedDates.isEmpty()) {
            emptyHintView.setVisibility(View.VISIBLE);
            rangeView.setVisibility(View.INVISIBLE);
        } else {
            emptyHintView.setVisibility(View.INVISIBLE);
            rangeView.setVisibility(View.VISIBLE);

            DateTime startDate = selectedDates.get(0);
            DateTime endDate = selectedDates.get(selectedDates.size() - 1);

            // The year is shown on both labels only when the start's year differs from today's.
            // Example: today in 2024, a range 2023-12-30 to 2024-01-02 prints both in the locale's
            // short date form with the year; a range inside 2024 omits it.
            boolean includeYear = !startDate.getYear().equals(DateTime.today(TimeZone.getDefault()).getYear());
            startLabel.setText(formatDate(startDate, includeYear));
            endLabel.setText(formatDate(endDate, includeYear));
        }
    }

    private String formatDate(DateTime date, boolean includeYear) {
        if (includeYear) {
            return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(toJavaDate(date));
        } else {
            // formatDateRange with equal start and end prints a single date, and with only
            // FORMAT_SHOW_DATE DateUtils leaves out the year for dates in the current year.
            long milliseconds = date.getMilliseconds(TimeZone.getDefault());
            return DateUtils.formatDateRange(getActivity(), milliseconds, milliseconds, DateUtils.FORMAT_SHOW_DATE);
        }
    }

    private boolean isViewsReady() {
        return (emptyHintView != null && rangeView != null && startLabel != null && endLabel != null);
    }

    @NonNull
    private Date toJavaDate(DateTime date) {
        // Builds midnight local time from the date's fields: Date counts years from 1900 and
        // months from 0 while DateTime months start at 1, so 2024-03-05 becomes new Date(124, 2,
        // 5). Any time of day in the DateTime is dropped.
        return new Date(date.getYear() - 1900, date.getMonth() - 1, date.getDay());
    }

    @Override
    protected void refreshMonthTitleTextView() {
        // the 15th of the shown month
        timeBuffer.year = year;
        // Time months are 0-based while the calendar's month is 1-based. Any day inside the month
        // would do, since FORMAT_NO_MONTH_DAY leaves the day out of the title.
        timeBuffer.month = month - 1;
        timeBuffer.monthDay = 15;
        long millis = timeBuffer.toMillis(true);

        // formatDateRange with a Formatter appends to formatBuilder, so it is cleared first;
        // otherwise each title would be added after the previous one.
        formatBuilder.setLength(0);
        String title = DateUtils.formatDateRange(getActivity(), formatter, millis, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR).toString();

        getMonthTitleTextView().setText(title);
    }

    @Override
    protected ArrayList<String> getDaysOfWeek() {
        ArrayList<String> labels = new ArrayList<String>();
        // Labels come from formatting seven consecutive real dates with the locale's short weekday
        // pattern, starting at the reference Sunday moved forward by startDayOfWeek - SUNDAY days;
        // with startDayOfWeek = MONDAY the shift is one day and the labels start at Monday.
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
        // Called by the base class for each month page, so every page draws its cells with
        // RangeCellAdapter.
        return new RangeCellAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }

    /**
     * Grid adapter that draws each day cell with custom drawable states for today, days of other
     * months, disabled days and the cell's place in the selected range.
     */
    private static class RangeCellAdapter extends CaldroidGridAdapter {
        public RangeCellAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData) {
            super(context, month, year, caldroidData, extraData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is; customizeTextView then resets and rebuilds all
            // of its states.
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
            // Cells are recycled, so states left from the day a cell showed before must be cleared
            // before new ones are added.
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

            // Earlier branches win, so the order of checks matters. With weeks starting Monday and
            // Saturday to Tuesday selected: Saturday is a range start (RANGE_EDGE_BG_RES), Sunday
            // a week end (RANGE_BG_RES), Monday a week start (RANGE_EDGE_BG_RES) and Tuesday the
            // range end (RANGE_BG_RES). With only Sunday and Monday selected, Sunday is week end
            // and range start and Monday week start and range end, so both get SELECTED_BG_RES.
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
            // Both Calendar and DateTime number days 1 = Sunday to 7 = Saturday, so the day before
            // the first weekday is the week's last day: a Monday start (2) gives Sunday (1), and a
            // Sunday start (1) gives 0, wrapped to Saturday (7).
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
            // True only when exactly one day is selected in total, not per run.
            return isSelected(currentDateTime) && selectedDatesMap.size() == 1;
        }

        private boolean isSelected(DateTime currentDateTime) {
            return selectedDates != null && selectedDatesMap.containsKey(currentDateTime);
        }

        private boolean isWeekStart(DateTime currentDateTime) {
            return Calendar.getInstance().getFirstDayOfWeek() == currentDateTime.getWeekDay();
        }
    }

    private class DayClickListener extends CaldroidListener {
        @Override
        public void onSelectDate(Date date, View view) {
            // With exactly one day selected, a tap completes the range; with none or a finished
            // range, the tap starts over with a single day.
            if (selectedDates.size() == 1) {
                DateTime startDateTime = selectedDates.get(0);
                DateTime endDateTime = CalendarHelper.convertDateToDateTime(date);
                // If the tapped day precedes the selected day the two swap, so the earlier day is
                // passed first. Example: a start of 2024-03-10 and a tap on 2024-03-04 give the
                // range March 4 to March 10.
                if (startDateTime.compareTo(endDateTime) == 1) {
                    //selected date is before first selected date
                    startDateTime = selectedDates.get(0);
                    endDateTime = startDateTime;
                    startDateTime = CalendarHelper.convertDateToDateTime(date);
                }
                setSelectedDates(toJavaDate(startDateTime), toJavaDate(endDateTime));
            } else {
                setSelectedDates(date, date);
            }
            // Redraws the grid and the labels for the new selection.
            refreshView();
        }
    }
}
