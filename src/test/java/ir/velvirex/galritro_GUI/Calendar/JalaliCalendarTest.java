/*
 * Tests the Persian–Gregorian conversions in Operations and the JalaliCalendar setter against
 * fixed new-year dates, the Esfand 30 leap day, range exceptions and weekday numbering. It also
 * checks today's date and walks every day of 1390–1420 alongside java.util.GregorianCalendar, in
 * both directions.
 */
package ir.velvirex.galritro_GUI.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ir.velvirex.galritro_Operations.Operations;

public class JalaliCalendarTest {

    private static void assertJalali(int y, int m, int d, Operations.YearMonthDate date) {
        assertEquals(y, date.getYear());
        assertEquals(m, date.getMonth());
        assertEquals(d, date.getDate());
    }

    @Test
    public void nowruzDates() {
        assertJalali(1403, 1, 1, Operations.GregorianToPersian(2024, 3, 20));
        assertJalali(1404, 1, 1, Operations.GregorianToPersian(2025, 3, 21));
        assertArrayEquals(new int[]{2024, 3, 20}, Operations.PersianToGregorian(1403, 1, 1));
        assertArrayEquals(new int[]{2025, 3, 21}, Operations.PersianToGregorian(1404, 1, 1));
    }

    @Test
    public void lastDayOfLeapYearOnly() {
        JalaliCalendar calendar = new JalaliCalendar();
        calendar.set(1403, 12, 30);
        assertEquals(30, calendar.getDay());
        // The leap day 1403/12/30 falls one day before 1404/1/1, which is 2025-03-21.
        assertArrayEquals(new int[]{2025, 3, 20}, Operations.PersianToGregorian(1403, 12, 30));
        // Five years to the next leap year here, so year % 4 == 3 is not the rule.
        assertFalse(Operations.isLeapYear(1407));
        assertTrue(Operations.isLeapYear(1408));
    }

    @Test(expected = DayOutOfRangeException.class)
    public void noDay30InEsfand1404() {
        new JalaliCalendar().set(1404, 12, 30);
    }

    @Test(expected = MonthOutOfRangeException.class)
    public void noMonth13() {
        new JalaliCalendar().set(1404, 13, 1);
    }

    @Test
    public void dayOfWeek() {
        JalaliCalendar calendar = new JalaliCalendar();
        calendar.set(1403, 1, 1);      // Wednesday 2024-03-20
        // Weekdays are numbered from Saturday as 0, so Wednesday is 4 and Friday is 6.
        assertEquals(4, calendar.getDayOfWeek());
        calendar.set(1404, 1, 2);      // Saturday 2025-03-22
        assertEquals(0, calendar.getDayOfWeek());
        calendar.set(1404, 1, 8);      // Friday 2025-03-28
        assertEquals(6, calendar.getDayOfWeek());
    }

    @Test
    public void todayAndRoundTrip() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        JalaliCalendar today = new JalaliCalendar();
        // The no-argument calendar holds today. java.util.Calendar months start at 0, hence the
        // +1.
        assertArrayEquals(new int[]{now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH)},
                Operations.PersianToGregorian(today.getYear(), today.getMonth(), today.getDay()));

        // Every day of 1390-1420 maps to the next Gregorian day and back.
        java.util.GregorianCalendar g = new java.util.GregorianCalendar(2011, 2, 21); // 1390/01/01
        // The month lengths below come from isLeapYear, so this walk also checks that it agrees
        // with the converter.
        for (int y = 1390; y <= 1420; y++) {
            for (int m = 1; m <= 12; m++) {
                // Months 1–6 have 31 days and months 7–11 have 30. Month 12 has 30 in a leap year
                // and 29 otherwise.
                int end = m <= 6 ? 31 : m < 12 ? 30 : Operations.isLeapYear(y) ? 30 : 29;
                for (int d = 1; d <= end; d++) {
                    int[] gd = {g.get(java.util.Calendar.YEAR), g.get(java.util.Calendar.MONTH) + 1,
                            g.get(java.util.Calendar.DAY_OF_MONTH)};
                    assertArrayEquals(y + "/" + m + "/" + d, gd, Operations.PersianToGregorian(y, m, d));
                    assertJalali(y, m, d, Operations.GregorianToPersian(gd[0], gd[1], gd[2]));
                    // One Gregorian day per Jalali day, so one wrong month length would shift
                    // every later comparison.
                    g.add(java.util.Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
    }
}
