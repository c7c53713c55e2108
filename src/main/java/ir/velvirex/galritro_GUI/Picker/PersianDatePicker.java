/*
 * Shows a Jalali date on three side-by-side NumberPicker wheels and reads it back as a
 * PersianCalendar. Changes to the year and month wheels reach onValueChange, which resizes the day
 * wheel through updateDayRange. The day wheel has no listener because nothing depends on it.
 */
package ir.velvirex.galritro_GUI.Picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import ir.velvirex.galritro_GUI.Picker.util.PersianCalendar;
import ir.velvirex.galritro_Operations.Operations;

/**
 * Year, month and day wheels for a Jalali date, from year 1300 to the current year. The day
 * wheel follows the month length (31, 30, or 29/30 for month 12 by Operations.isLeapYear).
 */
public class PersianDatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {
    private static final int MIN_YEAR = 1300;
    private final NumberPicker yearPicker, monthPicker, dayPicker;

    public PersianDatePicker(Context context) {
        this(context, null);
    }

    public PersianDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        yearPicker = addPicker(context);
        monthPicker = addPicker(context);
        dayPicker = addPicker(context);
        String[] months = new String[12];
        for (int i = 0; i < 12; i++)
            months[i] = Operations.getMonthName(i + 1);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Displayed values are indexed from minValue, so value 1 shows months[0], the name of
        // month 1.
        monthPicker.setDisplayedValues(months);
        dayPicker.setMinValue(1);
        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
        setDisplayPersianDate(new PersianCalendar());
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        // Wheels only: no keyboard editing.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    public void setDisplayPersianDate(PersianCalendar date) {
        int year = date.getPersianYear();
        int thisYear = new PersianCalendar().getPersianYear();
        // The range is widened to include the given year, so a date before 1300 or after this year
        // is shown rather than clamped.
        yearPicker.setMinValue(Math.min(MIN_YEAR, year));
        yearPicker.setMaxValue(Math.max(thisYear, year));
        yearPicker.setValue(year);
        monthPicker.setValue(date.getPersianMonth());
        // setValue does not fire the change listener, so the day range is updated here by hand,
        // and before the day is set. For example, if month 1 day 31 follows a 29-day Esfand,
        // setting the day first would clamp it to 29.
        updateDayRange();
        dayPicker.setValue(date.getPersianDay());
    }

    public PersianCalendar getDisplayPersianDate() {
        PersianCalendar date = new PersianCalendar();
        date.setPersianDate(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
        return date;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        updateDayRange();
    }

    private void updateDayRange() {
        int month = monthPicker.getValue();
        int year = yearPicker.getValue();
        // Lowering the maximum clamps a day above it, e.g. day 31 becomes 30 when month 7 is
        // picked.
        dayPicker.setMaxValue(month <= 6 ? 31 : month < 12 ? 30 : Operations.isLeapYear(year) ? 30 : 29);
    }
}
