package ir.velvirex.galritro_GUI.Calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ir.velvirex.galritro_Operations.Operations;

/**
 * A Jalali (Shamsi) date: year, month 1-12 and day of month. Months 1-6 have 31 days, months 7-11
 * have 30, and month 12 has 30 in a leap year (Operations.isLeapYear), else 29.
 */
public class JalaliCalendar {
    private int year;
    private int month;
    private int day;

    /**
     * Today's Jalali date from the device clock.
     */
    public JalaliCalendar() {
        Calendar today = Calendar.getInstance();
        Operations.YearMonthDate date = Operations.GregorianToPersian(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        year = date.getYear();
        month = date.getMonth();
        day = date.getDate();
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * Throws the matching *OutOfRangeException, leaving the date unchanged, when a part does not
     * exist, e.g. day 30 of month 12 in a year that is not leap.
     */
    public void set(int year, int month, int day) {
        if (year < 1)
            throw new YearOutOfRangeException("Year " + year + " is out of range");
        if (month < 1 || month > 12)
            throw new MonthOutOfRangeException("Month " + month + " is out of range");
        int endOfMonth = month <= 6 ? 31 : month < 12 ? 30 : Operations.isLeapYear(year) ? 30 : 29;
        if (day < 1 || day > endOfMonth)
            throw new DayOutOfRangeException("Day " + day + " is out of range for " + year + "/" + month);
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * 0 = Saturday (the first day of the Persian week) … 6 = Friday.
     */
    public int getDayOfWeek() {
        int[] g = Operations.PersianToGregorian(year, month, day);
        // DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday, so % 7 puts Saturday at 0.
        return new GregorianCalendar(g[0], g[1] - 1, g[2]).get(Calendar.DAY_OF_WEEK) % 7;
    }
}
