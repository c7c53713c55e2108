package ir.velvirex.galritro_GUI.Picker.util;

import java.util.GregorianCalendar;

import ir.velvirex.galritro_Operations.Operations;

/**
 * A GregorianCalendar that also reads and sets its day as a Jalali date (month and day 1-based).
 * The time of day is kept when the date is set.
 */
public class PersianCalendar extends GregorianCalendar {

    public PersianCalendar() {
        super();
    }

    public void setPersianDate(int year, int month, int day) {
        int[] g = Operations.PersianToGregorian(year, month, day);
        set(g[0], g[1] - 1, g[2]);
    }

    public int getPersianYear() {
        return toPersian().getYear();
    }

    public int getPersianMonth() {
        return toPersian().getMonth();
    }

    public int getPersianDay() {
        return toPersian().getDate();
    }

    private Operations.YearMonthDate toPersian() {
        return Operations.GregorianToPersian(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH));
    }
}
