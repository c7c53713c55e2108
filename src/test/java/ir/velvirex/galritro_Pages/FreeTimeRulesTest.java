package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import ir.velvirex.R;
import ir.velvirex.galritro_Model.DateModel;
import ir.velvirex.galritro_Model.SalonService;
import ir.velvirex.galritro_Model.Time;
import ir.velvirex.galritro_Operations.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stand-in's free-time rules the booking screen rests on. */
public class FreeTimeRulesTest extends BookingBase {

    /** The booking screen for one service (salon 1's unless said), on the given day. */
    private BookingActivity booking(int bizId, int timePriceId, int duration, LocalDate day) {
        // id and timePriceId are given the same number, and priceType 1 is the only price kind
        // these tests use.
        SalonService s = new SalonService();
        s.id = timePriceId;
        s.timePriceId = timePriceId;
        s.duration = duration;
        s.name = "service";
        s.priceType = 1;
        Intent intent = new Intent().putExtra("bizId", bizId).putExtra("MyService", s)
                .putExtra("groupServiceList", new ArrayList<>());
        // loaded waits for the screen's first fetch before anything is read.
        BookingActivity b = loaded(Robolectric.buildActivity(BookingActivity.class, intent).setup().get());
        if (day != null) {
            // The calendar works in Persian dates, so the Gregorian day is converted before the
            // click.
            Operations.YearMonthDate j = Operations.GregorianToPersian(day.getYear(), day.getMonthValue(), day.getDayOfMonth());
            b.galritroCalendar.onDateClick(new DateModel(j.getDate(), j.getMonth(), j.getYear()));
            // Picking a day starts a new fetch, so the screen is waited on again.
            loaded(b);
        }
        return b;
    }

    /**
     * Only the first service's slots are read, since every screen here books one service.
     */
    private static List<String> times(BookingActivity b) {
        List<String> r = new ArrayList<>();
        for (Time t : b.modelBooking.services.get(0).times) r.add(t.time);
        return r;
    }

    /**
     * Returns null when the time is not offered, which the tests use to assert a slot is gone.
     */
    private static Time at(BookingActivity b, String time) {
        for (Time t : b.modelBooking.services.get(0).times) if (t.time.equals(time)) return t;
        return null;
    }

    @Test
    public void timesFollowTheWorkingHoursInSlotSteps() throws Exception {
        signIn(USER, PASSWORD);
        // salon 1: 09-13 and 15-21, 30-minute steps; a 45-minute service must end inside a span
        BookingActivity b = booking(1, 102, 45, workingDay(20));
        List<String> expected = new ArrayList<>();
        // With a 45-minute service and 30-minute steps, 12:00 fits (ends 12:45) but 12:30 would
        // end at 13:15. That gives 09:00 to 12:00 (7 slots) and 15:00 to 20:00 (11 slots), 18 in
        // all.
        for (int m = 9 * 60; m + 45 <= 13 * 60; m += 30) expected.add(String.format("%02d:%02d", m / 60, m % 60));
        for (int m = 15 * 60; m + 45 <= 21 * 60; m += 30) expected.add(String.format("%02d:%02d", m / 60, m % 60));
        assertEquals(expected, times(b));
        assertEquals(View.VISIBLE, b.btnOK.getVisibility());
    }

    @Test
    public void aDayOffHasNoTimes() throws Exception {
        signIn(USER, PASSWORD);
        // Counting starts at tomorrow, so the Friday is always ahead and never today.
        LocalDate friday = LocalDate.now().plusDays(1);
        while (friday.getDayOfWeek() != DayOfWeek.FRIDAY) friday = friday.plusDays(1);
        BookingActivity b = booking(1, 101, 30, friday);
        assertTrue(b.modelBooking.services.get(0).times.isEmpty());
        assertEquals(View.VISIBLE, b.lnrCantCreateAppointment.getVisibility());
        assertEquals(View.GONE, b.btnOK.getVisibility());
    }

    @Test
    public void aTakenSlotIsOfferedOnlyWithTheStaffStillFree() throws Exception {
        signIn(USER, PASSWORD);
        // salon 3 has two barbers; the data holds 09:30 with سعید نوری (32) six days ahead
        LocalDate day = workingDay(6);
        // Takes barber 31 at 10:00 with a 30-minute service.
        JSONObject create = api("POST", "/appointment/user/create", new JSONObject().put("bizId", 3).put("client", 3)
                .put("paymentAmount", 0).put("dayOfYear", jalali(day)).put("services", new JSONArray()
                        .put(new JSONObject().put("serviceId", 301).put("timePriceId", 301).put("staffId", 31).put("startTime", "10:00"))).toString());
        assertEquals(200, create.getInt("code"));
        BookingActivity b = booking(3, 301, 30, day);
        // At 09:30 only 31 is left because the seeded data holds 32; at 10:00 only 32 is left; by
        // 11:00 both are free.
        assertEquals("[31]", at(b, "09:30").staffIds.toString());
        assertEquals("[32]", at(b, "10:00").staffIds.toString());
        assertEquals("[31, 32]", at(b, "11:00").staffIds.toString());
        // both barbers taken at 10:00: the time is gone
        api("POST", "/appointment/user/create", new JSONObject().put("bizId", 3).put("client", 3)
                .put("paymentAmount", 0).put("dayOfYear", jalali(day)).put("services", new JSONArray()
                        .put(new JSONObject().put("serviceId", 303).put("timePriceId", 303).put("staffId", 31).put("startTime", "09:30"))
                        .put(new JSONObject().put("serviceId", 301).put("timePriceId", 301).put("staffId", 32).put("startTime", "10:00"))).toString());
        // tryAgain fetches the day again, so the new booking shows.
        b.findViewById(R.id.tryAgain).performClick();
        loaded(b);
        // Both barbers are taken at 09:30 and at 10:00, so neither slot is offered, while 10:30 is
        // still open for both.
        assertEquals(null, at(b, "10:00"));
        assertEquals(null, at(b, "09:30"));
        assertEquals("[31, 32]", at(b, "10:30").staffIds.toString());
    }

    @Test
    public void aTimeTakenMeanwhileIsRefusedAtCreateWithTheServersMessage() throws Exception {
        signIn(USER, PASSWORD);
        LocalDate day = workingDay(20);
        BookingActivity b = booking(1, 101, 30, day);
        int amir = 0;
        while (b.tempModelBooking.services.get(0).barbers.get(amir).id != 12) amir++;
        click(b.recyclerBarber, amir, R.id._Img_Barber);
        // Row 0 is the day's first slot, 09:00.
        click(b.recyclerTime, 0, R.id._Txt_Time);
        loaded(b);
        assertEquals("09:00", b.modelBooking.startTime);
        // another booking takes امیر رستمی (12) at 09:00 before this one is confirmed
        api("POST", "/appointment/user/create", new JSONObject().put("bizId", 1).put("client", 3)
                .put("paymentAmount", 0).put("dayOfYear", jalali(day)).put("services", new JSONArray()
                        .put(new JSONObject().put("serviceId", 101).put("timePriceId", 101).put("staffId", 12).put("startTime", "09:00"))).toString());
        // The count is taken before confirming, so the final assert shows the refused create added
        // no appointment.
        int before = server.appointmentIds(USER).size();
        b.findViewById(R.id.btnOK).performClick();
        waitUntil(() -> b.dialogPay.isShowing());
        b.buttonYesPay.performClick();
        waitUntil(() -> dialogText().contains("این زمان دیگر آزاد نیست"));
        assertEquals(before, server.appointmentIds(USER).size());
    }

    @Test
    public void aSecondServiceIsOfferedOnlyWhereTheFirstEnds() throws Exception {
        signIn(USER, PASSWORD);
        // Asks directly for staff when two services run back to back from 10:30.
        JSONObject r = api("POST", "/staff/listForService", new JSONObject().put("bizId", 1).put("dayOfYear", jalali(workingDay(20)))
                .put("startTime", "10:30").put("services", new JSONArray()
                        .put(new JSONObject().put("serviceId", 101).put("timePriceId", 102))
                        .put(new JSONObject().put("serviceId", 103).put("timePriceId", 103))).toString());
        JSONArray second = r.getJSONArray("items").getJSONObject(1).getJSONObject("times").getJSONArray("items");
        assertEquals(1, second.length());
        // The second service may start only where the first ends: timePriceId 102 lasts 45
        // minutes, and 10:30 plus 45 is 11:15.
        assertEquals("11:15:00", second.getJSONObject(0).getString("time"));
        assertEquals("[11,13]", second.getJSONObject(0).getJSONArray("staffIds").toString());
    }

    @Test
    public void todayOffersNoPastTimes() throws Exception {
        signIn(USER, PASSWORD);
        // the screen opens on today
        BookingActivity b = booking(1, 101, 30, null);
        assertEquals(jalali(LocalDate.now()), b.modelBooking.dayOfYear);
        // LocalTime's text always starts HH:mm, and zero-padded times compare correctly as
        // strings.
        String now = LocalTime.now().toString().substring(0, 5);
        for (String t : times(b)) assertTrue(t + " after " + now, t.compareTo(now) > 0);
        // 20:30 is the last 30-minute start in the 15 to 21 span, so before it a later slot still
        // exists unless the day is Friday.
        boolean openLater = LocalDate.now().getDayOfWeek() != DayOfWeek.FRIDAY && now.compareTo("20:30") < 0;
        assertEquals(openLater, !times(b).isEmpty());
        assertFalse(openLater && b.lnrCantCreateAppointment.getVisibility() == View.VISIBLE);
    }
}
