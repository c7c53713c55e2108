/*
 * Holds a mutable day, month and year in a calendar where months 1–6 have 31 days, 7–11 have 30
 * and month 12 has 29 or 30 as Operations.isLeapYear decides, plus a text color and two flags.
 * LessThanDay and LessThanToday order dates by year, then month, then day; LessThanToday, IsToday
 * and MakeToday get today by passing the current java.util.Date through
 * Operations.GregorianToPersian. AddSevenDays, MinSevenDays and MakeToday rewrite this instance,
 * while AddDays leaves it untouched and appends new instances for a range to the caller's list.
 * Static helpers split time and date strings, and the toString variants and GetDayofWeek build
 * display text through Operations and JalaliCalendar.
 */
package ir.velvirex.galritro_Model;

import android.graphics.Color;

import ir.velvirex.galritro_GUI.Calendar.JalaliCalendar;
import ir.velvirex.galritro_Operations.Operations;

import java.util.Date;
import java.util.List;

/**
 * Implementing Cloneable is what lets clone() below call Object.clone without it throwing
 * CloneNotSupportedException.
 */
public class DateModel implements Cloneable{

    public boolean isToday = false;
    public boolean enable = true;
    /**
     * The three date fields are not validated; the month-length logic below expects month in 1–12
     * and day within that month's length.
     */
    public int day_shamsi;
    public int month_shamsi;
    public int year_shamsi;
    public int textColor;

    public DateModel(int day_shamsi, int month_shamsi, int year_shamsi)
    {
        this.day_shamsi = day_shamsi;
        this.month_shamsi = month_shamsi;
        this.year_shamsi = year_shamsi;
        // textColor starts as a fixed dark color parsed from hex, while isToday and enable keep
        // their field initializer values.
        this.textColor = Color.parseColor("#1e1e1e");
    }

    /**
     * Keeps only the first two colon-separated parts, so "10:20:30" gives "10:20"; input without
     * any colon throws ArrayIndexOutOfBoundsException at parts[1].
     */
    public static String GetStringFormatTime(String time) {
        String[] parts = time.split(":");
        return parts[0]+":"+parts[1];
    }

    /**
     * Splits by position, not by separator: "12345678" gives {"1234", "56", "78"} in year, month,
     * day order with leading zeros kept; fewer than eight characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String[] GetStringsFormatDate(String date){
        String[] dateS = new String[3];
        String year = date.substring(0,4);
        String month = date.substring(4,6);
        String day = date.substring(6,8);
        dateS[0]=year;
        dateS[1]=month;
        dateS[2]=day;
        return dateS;
    }

    /**
     * Compares only the three date fields, so instances that differ in textColor, isToday or
     * enable still count as equal.
     */
    public boolean IsEqualDate(DateModel dateModel)
    {
        if(this.day_shamsi!=dateModel.day_shamsi)
            return false;
        if(this.month_shamsi!=dateModel.month_shamsi)
            return false;
        if(this.year_shamsi!=dateModel.year_shamsi)
            return false;

        return true;
    }

    public boolean LessThanToday()
    {
        Date date = new Date();
        // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1 before
        // conversion; the values come from the device's default time zone.
        Operations.YearMonthDate todayDate = Operations.GregorianToPersian(date.getYear()+1900,date.getMonth()+1,date.getDate());
        // Strict comparison: today itself returns false, as does any later date.
        if(this.year_shamsi<todayDate.getYear())
            return true;
        else if(this.year_shamsi==todayDate.getYear())
        {
            if(this.month_shamsi<todayDate.getMonth())
                return true;
            else if(this.month_shamsi==todayDate.getMonth())
            {
                if(this.day_shamsi<todayDate.getDate())
                    return true;
                else if(this.day_shamsi==todayDate.getDate())
                    return  false;
                else
                    return false;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Strict ordering against endDate: equal dates return false, so the result is true only when
     * this is at least one day earlier.
     */
    public boolean LessThanDay(DateModel endDate)
    {

        if(this.year_shamsi<endDate.year_shamsi)
            return true;
        else if(this.year_shamsi==endDate.year_shamsi)
        {
            if(this.month_shamsi<endDate.month_shamsi)
                return true;
            else if(this.month_shamsi==endDate.month_shamsi)
            {
                if(this.day_shamsi<endDate.day_shamsi)
                    return true;
                else
                    return false;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Appends each day after this date up to and including endDate as new DateModel instances in
     * ascending order; this and endDate are not changed. Example: 29/6/Y to 2/7/Y takes the
     * same-year, different-month path and adds 30/6, 31/6, 1/7, 2/7.
     */
    public void AddDays(List<DateModel> dateList,DateModel endDate)
    {
        if(this.year_shamsi==endDate.year_shamsi)
        {
            if(this.month_shamsi==endDate.month_shamsi)
            {
                // Same month: adds day+1 through endDate's day; if endDate's day is not later, the
                // loop adds nothing.
                for(int i=this.day_shamsi+1;i<=endDate.day_shamsi;i++)
                {
                    dateList.add(new DateModel(i, this.month_shamsi, this.year_shamsi));
                }
            }
            else
            {
                // Rest of the start month, using 31 days for months 1–6 and 30 for later months.
                if(this.month_shamsi<=6) {
                    for (int i = this.day_shamsi + 1; i <= 31; i++) {
                        dateList.add(new DateModel(i, this.month_shamsi, this.year_shamsi));
                    }
                } else {
                    for (int i = this.day_shamsi + 1; i <= 30; i++) {
                        dateList.add(new DateModel(i, this.month_shamsi, this.year_shamsi));
                    }
                }

                // Whole months strictly between the start and end months of the shared year.
                for(int i=month_shamsi+1;i<endDate.month_shamsi;i++)
                {
                    if (i >= 7) {
                        for (int j = 1; j <= 30; j++) {
                            dateList.add(new DateModel(j, i, this.year_shamsi));
                        }
                    } else {
                        for (int j = 1; j <= 31; j++) {
                            dateList.add(new DateModel(j, i, this.year_shamsi));
                        }
                    }
                }

                // Days 1 through endDate's day of the end month, which closes the range
                // inclusively.
                for(int i=1;i<=endDate.day_shamsi;i++)
                {
                    dateList.add(new DateModel(i,endDate.month_shamsi,this.year_shamsi));
                }

            }
        }
        else
        {
            // Different years: first the rest of the start month, where month 12 ends at 29 or 30
            // by isLeapYear of the start year. Example with a 29-day month 12: 28/12/Y to 2/1/Y+1
            // adds 29/12/Y here, nothing in the next three loops, then 1/1 and 2/1 at the end.
            if(this.month_shamsi <= 6) {
                for (int i = this.day_shamsi + 1; i <= 31; i++) {
                    dateList.add(new DateModel(i, this.month_shamsi, this.year_shamsi));
                }
            } else if(this.month_shamsi < 12) {
                for (int i = this.day_shamsi + 1; i <= 30; i++) {
                    dateList.add(new DateModel(i, this.month_shamsi, this.year_shamsi));
                }
            } else {
                if(!Operations.isLeapYear(this.year_shamsi)) {
                    for (int i = this.day_shamsi + 1; i <= 29; i++) {
                        dateList.add(new DateModel(i, this.month_shamsi, this.year_shamsi));
                    }
                } else {
                    for (int i = this.day_shamsi + 1; i <= 30; i++) {
                        dateList.add(new DateModel(i, this.month_shamsi, this.year_shamsi));
                    }
                }
            }

            // Every whole month after the start month through month 12 of the start year.
            for(int i=this.month_shamsi+1;i<=12;i++) {
                if (i >= 7 && i<12) {
                    for (int j = 1; j <= 30; j++) {
                        dateList.add(new DateModel(j, i, this.year_shamsi));
                    }
                } else if(i < 7){
                    for (int j = 1; j <= 31; j++) {
                        dateList.add(new DateModel(j, i, this.year_shamsi));
                    }
                } else {
                    if(!Operations.isLeapYear(this.year_shamsi)) {
                        for (int j = 1; j <= 29; j++) {
                            dateList.add(new DateModel(j, i, this.year_shamsi));
                        }
                    } else {
                        for (int j = 1; j <= 30; j++) {
                            dateList.add(new DateModel(j, i, this.year_shamsi));
                        }
                    }
                }
            }

            // Every full year strictly between the two years, twelve months each, with month 12's
            // length checked against that year i rather than the start year.
            for(int i=this.year_shamsi+1;i<endDate.year_shamsi;i++) {
                for(int j=1;j<=12;j++) {
                    if(j>=7 && j<12) {
                        for(int k=1;k<=30;k++) {
                            dateList.add(new DateModel(k,j,i));
                        }
                    } else if(j<7) {
                        for(int k=1;k<=31;k++) {
                            dateList.add(new DateModel(k,j,i));
                        }
                    } else {
                        if(!Operations.isLeapYear(i)) {
                            for(int k=1;k<=29;k++) {
                                dateList.add(new DateModel(k,j,i));
                            }
                        } else {
                            for(int k=1;k<=30;k++) {
                                dateList.add(new DateModel(k,j,i));
                            }
                        }
                    }
                }
            }

            // Whole months of the end year before endDate's month; i stays below
            // endDate.month_shamsi.
            for(int i=1;i<endDate.month_shamsi;i++) {
                if(i>=7 && i < 12) {
                    for(int j=1;j<=30;j++) {
                        dateList.add(new DateModel(j, i, endDate.year_shamsi));
                    }
                } else if(i < 7 ){
                    for(int j=1;j<=31;j++) {
                        dateList.add(new DateModel(j,i,endDate.year_shamsi));
                    }
                } else {
                    if(i == 12) {
                        if(!Operations.isLeapYear(endDate.year_shamsi)) {
                            for(int j=1;j<=29;j++) {
                                dateList.add(new DateModel(j,i,endDate.year_shamsi));
                            }
                        } else {
                            for(int j=1;j<=30;j++) {
                                dateList.add(new DateModel(j,i,endDate.year_shamsi));
                            }
                        }
                    }
                }
            }

            // Days 1 through endDate's day in the end month and year, so endDate itself is the
            // last entry.
            for(int i=1;i<= endDate.day_shamsi; i++) {
                dateList.add(new DateModel(i,endDate.month_shamsi,endDate.year_shamsi));
            }
        }
    }


    /**
     * Moves this date forward seven days in place; when the sum passes the month's length the
     * overflow becomes the day of the next month, e.g. 28/3 gives 28+7=35>31, so month 4 and day
     * 7-(31-28)=4.
     */
    public void AddSevenDays()
    {

        if(this.month_shamsi<=6)
        {
            if(this.day_shamsi+7>31)
            {
                this.month_shamsi+=1;
                this.day_shamsi = (7-(31-this.day_shamsi));
            }
            else
            {
                this.day_shamsi+=7;
            }
        }
        else if(this.month_shamsi>=7 && this.month_shamsi<12)
        {
            // Months 7–11 overflow past day 30; month 11 rolls into month 12 here, and the year
            // changes only in the month 12 branch.
            if(this.day_shamsi+7>30)
            {
                this.month_shamsi+=1;
                this.day_shamsi = (7-(30-this.day_shamsi));
            }
            else
            {
                this.day_shamsi+=7;
            }
        }
        else if(this.month_shamsi==12)
        {
            // Here a leap year (Operations.isLeapYear) has a 30-day month 12, others 29. Example:
            // 25/12 in a 29-day year becomes 3/1 of the next year.
            if(!Operations.isLeapYear(this.year_shamsi))
            {
                if(this.day_shamsi+7>29)
                {
                    this.month_shamsi=1;
                    this.year_shamsi+=1;
                    this.day_shamsi = (7-(29-this.day_shamsi));
                }
                else
                {
                    this.day_shamsi+=7;
                }
            }
            else
            {
                if(this.day_shamsi+7>30)
                {
                    this.month_shamsi=1;
                    this.year_shamsi+=1;
                    this.day_shamsi = (7-(30-this.day_shamsi));
                }
                else
                {
                    this.day_shamsi+=7;
                }
            }
        }
    }

    /**
     * Moves this date back seven days in place; when day-7 is zero or negative the day comes from
     * the end of the previous month. Example: 3/7 gives 31-(7-3)=27, so 27/6; day 7 gives 31-0=31,
     * the previous month's last day.
     */
    public void MinSevenDays()
    {
        // Months 2–7 borrow from a 31-day month (1 to 6), while month 1 moves to month 12 of the
        // previous year.
        if(this.month_shamsi<=7)
        {
            if (this.day_shamsi - 7 <= 0) {
                if (this.month_shamsi == 1) {
                    this.month_shamsi = 12;
                    // The year is decremented before the leap check so month 12's length is taken
                    // from the year the date lands in; e.g. 2/1 with a 29-day month 12 before it
                    // gives 29-(7-2)=24/12.
                    this.year_shamsi -= 1;
                    if (!Operations.isLeapYear(this.year_shamsi))
                        this.day_shamsi = 29 - (7 - this.day_shamsi);
                    else
                        this.day_shamsi = 30 - (7 - this.day_shamsi);
                } else {
                    this.month_shamsi-=1;
                    this.day_shamsi = 31 - (7 - this.day_shamsi);
                }
            } else {
                this.day_shamsi -= 7;
            }
        }
        else if(this.month_shamsi>7 && this.month_shamsi<=12)
        {
            // Months 8–12 borrow from months 7–11, all 30 days, e.g. 5/9 becomes 30-(7-5)=28/8.
            if (this.day_shamsi - 7 <= 0) {
                this.month_shamsi-=1;
                this.day_shamsi = 30 - (7 - this.day_shamsi);
            } else {
                this.day_shamsi -= 7;
            }
        }
    }

    /**
     * Builds a DateModel for today the same way LessThanToday does and compares only day, month
     * and year through IsEqualDate.
     */
    public boolean IsToday()
    {
        Date date = new Date();
        Operations.YearMonthDate todayDate = Operations.GregorianToPersian(date.getYear()+1900,date.getMonth()+1,date.getDate());
        DateModel todayDateModel = new DateModel(todayDate.getDate(),todayDate.getMonth(),todayDate.getYear());
        return this.IsEqualDate(todayDateModel);
    }

    /**
     * Overwrites only the date fields with today's date; textColor, isToday and enable keep their
     * values.
     */
    public void MakeToday()
    {
        Date date = new Date();
        Operations.YearMonthDate todayDate = Operations.GregorianToPersian(date.getYear()+1900,date.getMonth()+1,date.getDate());
        this.year_shamsi = todayDate.getYear();
        this.month_shamsi = todayDate.getMonth();
        this.day_shamsi = todayDate.getDate();
    }

    /**
     * Returns 0 for month 0 or any value outside 1-12. Month 12 uses Operations.isLeapYear, like
     * AddSevenDays.
     */
    public int ReturnEndOfMonthDay()
    {
        int endOfMonthDay = 0;
        if(this.month_shamsi<=6 && this.month_shamsi!=0)
            endOfMonthDay=31;
        else if(this.month_shamsi>=7 && this.month_shamsi<12)
            endOfMonthDay=30;
        else if(this.month_shamsi==12)
        {
            if(!Operations.isLeapYear(this.year_shamsi))
                endOfMonthDay=29;
            else
                endOfMonthDay=30;
        }
        return endOfMonthDay;
    }

    /**
     * Formats a range: this date's day and month name, a dash, then dateModel's day, month name
     * and year; only dateModel's year is printed. Numbers pass through Operations.ReplaceNumEnToFa
     * and month names come from Operations.getMonthName.
     */
    public String toString(DateModel dateModel) {
        return Operations.ReplaceNumEnToFa(String.valueOf(this.day_shamsi)) + " "
                + Operations.getMonthName(this.month_shamsi)+" - "
                + Operations.ReplaceNumEnToFa(String.valueOf(dateModel.day_shamsi)) + " "
                + Operations.getMonthName(dateModel.month_shamsi) + " ،"
                + Operations.ReplaceNumEnToFa(String.valueOf(dateModel.year_shamsi)) ;
    }

    @Override
    public String toString() {

        // The separator and year go through ReplaceNumEnToFa as one string, and no space separates
        // the month name from that separator.
        return Operations.ReplaceNumEnToFa(String.valueOf(this.day_shamsi)) + " "
                + Operations.getMonthName(this.month_shamsi)
                +Operations.ReplaceNumEnToFa(String.valueOf("، "+this.year_shamsi));
    }


    /**
     * Sets a new JalaliCalendar to this date and maps its getDayOfWeek index 0–6 to a Persian
     * weekday name; any other index falls to the default string.
     */
    public String GetDayofWeek()
    {
        String dayOfWeek = "";
        JalaliCalendar jc = new JalaliCalendar();
        jc.set(this.year_shamsi,this.month_shamsi,this.day_shamsi);
        switch (jc.getDayOfWeek())
        {


            case 0: dayOfWeek = "شنبه"; break;
            case 1: dayOfWeek = "یکشنبه"; break;
            case 2: dayOfWeek = "دوشنبه"; break;
            case 3: dayOfWeek = "سه شنبه"; break;
            case 4: dayOfWeek = "چهارشنبه"; break;
            case 5: dayOfWeek = "پنج شنبه"; break;
            case 6: dayOfWeek = "جمعه"; break;
            default:
                dayOfWeek = "Hello";
        }
        return dayOfWeek;
    }

    /**
     * Object.clone copies every field, and all of them are primitives, so stepping the copy with
     * AddSevenDays or MinSevenDays leaves the original as it was.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns the raw JalaliCalendar index that GetDayofWeek turns into a name, built the same
     * way.
     */
    public int DayOfWeek()
    {
        JalaliCalendar jc = new JalaliCalendar();
        jc.set(this.year_shamsi,this.month_shamsi,this.day_shamsi);
        return jc.getDayOfWeek();
    }
}
