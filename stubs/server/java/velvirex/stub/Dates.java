// Part of the stand-in for the app's backend (see StubServer): not the real service.
package velvirex.stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/** Jalali (Shamsi) dates as the app sends them (yyyyMMdd numbers) and the time formats it reads. */
final class Dates {
    private Dates() {
    }

    /** Gregorian date to Jalali yyyyMMdd. */
    static int jalali(LocalDate d) {
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy = d.getYear(), gm = d.getMonthValue(), gd = d.getDayOfMonth();
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return (int) (jy * 10000 + jm * 100 + jd);
    }

    /** Jalali yyyyMMdd to the Gregorian date (an out-of-range day runs on into the next month). */
    static LocalDate gregorian(int j) {
        int jy = j / 10000, jm = j / 100 % 100, jd = j % 100;
        LocalDate first = LocalDate.of(jy + 621, 3, 19);
        for (int i = 0; i < 4 && jalali(first) != jy * 10000 + 101; i++)
            first = first.plusDays(1);
        return first.plusDays((jm <= 6 ? (jm - 1) * 31 : 186 + (jm - 7) * 30) + jd - 1);
    }

    /** 1 = Saturday … 7 = Friday, as the app's dayOfWeek and workingHours.day. */
    static int dow(LocalDate d) {
        return (d.getDayOfWeek().getValue() + 1) % 7 + 1;
    }

    static int today() {
        return jalali(LocalDate.now());
    }

    /** Minutes since midnight of now, on the given Jalali day: -1 before that day, past 24h after it. */
    static int nowOn(int day) {
        int t = today();
        if (day > t)
            return -1;
        if (day < t)
            return 24 * 60 * 2;
        LocalDateTime n = LocalDateTime.now();
        return n.getHour() * 60 + n.getMinute();
    }

    /** "H:mm", "HH:mm" or "HH:mm:ss" to minutes; -1 when it is not a time. */
    static int minutes(String s) {
        if (s == null)
            return -1;
        String[] p = s.trim().split(":");
        try {
            int h = Integer.parseInt(p[0]), m = p.length > 1 ? Integer.parseInt(p[1]) : -1;
            return h < 0 || h > 23 || m < 0 || m > 59 ? -1 : h * 60 + m;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String hm(int min) {
        return String.format(java.util.Locale.US, "%02d:%02d", min / 60, min % 60);
    }

    static String hms(int min) {
        return hm(min) + ":00";
    }

    /** "1403/05/12" for a Jalali day number. */
    static String text(int day) {
        return String.format(java.util.Locale.US, "%d/%02d/%02d", day / 10000, day / 100 % 100, day % 100);
    }

    /** The Jalali day of an instant. */
    static int day(long at) {
        return jalali(LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault()).toLocalDate());
    }

    /** "1403/05/12 14:30" for an instant. */
    static String text(long at) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault());
        return text(jalali(t.toLocalDate())) + " " + hm(t.getHour() * 60 + t.getMinute());
    }
}
