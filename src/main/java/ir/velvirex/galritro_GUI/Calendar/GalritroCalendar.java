package ir.velvirex.galritro_GUI.Calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.Listenter.GetSelectionListener;
import ir.velvirex.galritro_Model.DateModel;
import ir.velvirex.galritro_Operations.Operations;

/**
 * A Jalali week strip (Saturday to Friday, right to left) with previous/next week buttons. Past
 * days are disabled and today is marked. In range mode (the default) the first tap picks the
 * start and the second the end; the listener then gets every day from start to end inclusive (a
 * single day when both are the same day). A tap before the start begins a new range. With
 * {@code app:singleSelection="true"} every tap selects one day and the listener gets it alone.
 */
public class GalritroCalendar extends LinearLayout implements View.OnClickListener {

    /**
     * The day whose week the next calendar opens on; null opens on today's week.
     */
    public static Operations.YearMonthDate currentDate;

    private static final String[] WEEK_DAY_NAMES = {"ش", "ی", "د", "س", "چ", "پ", "ج"};

    private final boolean singleSelection;
    private final TextView prev, next, title;
    private final TextView[] dayViews = new TextView[7];
    private final DateModel[] week = new DateModel[7];
    /** Saturday of the shown week. */
    private DateModel weekStart;
    private DateModel selectStart, selectEnd;
    private GetSelectionListener listener;

    public GalritroCalendar(Context context) {
        this(context, null);
    }

    public GalritroCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GalritroCalendar);
        singleSelection = a.getBoolean(R.styleable.GalritroCalendar_singleSelection, false);
        a.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.calendar_view, this, true);
        prev = findViewById(R.id.calendar_prev);
        next = findViewById(R.id.calendar_next);
        title = findViewById(R.id.calendar_title);
        title.setTypeface(Operations.sans);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
        LinearLayout names = findViewById(R.id.calendar_week_names);
        LinearLayout days = findViewById(R.id.calendar_days);
        for (int i = 0; i < 7; i++) {
            TextView name = (TextView) inflater.inflate(R.layout.calendar_day, names, false);
            name.setText(WEEK_DAY_NAMES[i]);
            name.setTypeface(Operations.sans);
            names.addView(name);
            dayViews[i] = (TextView) inflater.inflate(R.layout.calendar_day, days, false);
            dayViews[i].setTypeface(Operations.sans);
            dayViews[i].setOnClickListener(this);
            days.addView(dayViews[i]);
        }

        DateModel open = new DateModel(1, 1, 1);
        if (currentDate != null)
            open = new DateModel(currentDate.getDate(), currentDate.getMonth(), currentDate.getYear());
        else
            open.MakeToday();
        showWeekOf(open);
    }

    public void setOnDateSelectListener(GetSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Acts as a tap on the day (also on a disabled one) and shows its week when it starts a
     * selection. The listener fires once the selection is complete: on every call in single mode,
     * on the end day in range mode.
     */
    public void onDateClick(DateModel date) {
        DateModel day = copy(date);
        if (singleSelection || selectStart == null || selectEnd != null || day.LessThanDay(selectStart)) {
            selectStart = day;
            selectEnd = singleSelection ? day : null;
            showWeekOf(day);
        } else {
            selectEnd = day;
            markSelection();
        }
        if (selectEnd != null && listener != null) {
            List<DateModel> days = new ArrayList<>();
            days.add(copy(selectStart));
            selectStart.AddDays(days, selectEnd);
            listener.OnDateSelectListener(days);
        }
    }

    /**
     * Drops the selection marks; the listener is not called.
     */
    public void clearCalendar() {
        selectStart = null;
        selectEnd = null;
        markSelection();
    }

    @Override
    public void onClick(View view) {
        if (view == prev) {
            weekStart.MinSevenDays();
            showWeek();
        } else if (view == next) {
            weekStart.AddSevenDays();
            showWeek();
        } else {
            DateModel day = (DateModel) view.getTag();
            if (day.enable)
                onDateClick(day);
        }
    }

    private void showWeekOf(DateModel date) {
        weekStart = copy(date);
        int dayOfWeek = date.DayOfWeek();
        // Back to Saturday: seven days back, then forward to the same week.
        if (dayOfWeek > 0) {
            weekStart.MinSevenDays();
            for (int i = dayOfWeek; i < 7; i++)
                nextDay(weekStart);
        }
        showWeek();
    }

    private void showWeek() {
        DateModel day = copy(weekStart);
        for (int i = 0; i < 7; i++) {
            day.isToday = day.IsToday();
            day.enable = !day.LessThanToday();
            if (!day.enable)
                day.textColor = getResources().getColor(R.color.calendar_disabled);
            week[i] = day;
            dayViews[i].setTag(day);
            dayViews[i].setText(Operations.ReplaceNumEnToFa(String.valueOf(day.day_shamsi)));
            day = copy(day);
            nextDay(day);
        }
        String text = Operations.getMonthName(week[0].month_shamsi);
        if (week[6].month_shamsi != week[0].month_shamsi)
            text += " - " + Operations.getMonthName(week[6].month_shamsi);
        title.setText(text + " " + Operations.ReplaceNumEnToFa(String.valueOf(week[6].year_shamsi)));
        // No paging into weeks that hold only past days.
        prev.setVisibility(weekStart.LessThanToday() || weekStart.IsToday() ? INVISIBLE : VISIBLE);
        markSelection();
    }

    private void markSelection() {
        for (int i = 0; i < 7; i++) {
            DateModel day = week[i];
            boolean end = same(day, selectStart) || same(day, selectEnd);
            boolean inside = selectStart != null && selectEnd != null
                    && selectStart.LessThanDay(day) && day.LessThanDay(selectEnd);
            dayViews[i].setBackgroundResource(end ? R.drawable.calendar_day_selected
                    : inside ? R.drawable.calendar_day_range
                    : day.isToday ? R.drawable.calendar_day_today : 0);
            dayViews[i].setTextColor(end ? Color.WHITE : day.textColor);
        }
    }

    private static boolean same(DateModel day, DateModel other) {
        return other != null && day.IsEqualDate(other);
    }

    private static DateModel copy(DateModel date) {
        return new DateModel(date.day_shamsi, date.month_shamsi, date.year_shamsi);
    }

    private static void nextDay(DateModel date) {
        if (date.day_shamsi < date.ReturnEndOfMonthDay()) {
            date.day_shamsi++;
        } else {
            date.day_shamsi = 1;
            if (date.month_shamsi == 12) {
                date.month_shamsi = 1;
                date.year_shamsi++;
            } else {
                date.month_shamsi++;
            }
        }
    }
}
