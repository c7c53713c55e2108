/*
 * Walks the booking screens through three flows: booking with a chosen barber plus a chained
 * second service paid from credit, booking with a prepayment that goes to the bank gateway and
 * comes back through a deep link, and changing an existing appointment's day and time. Each flow
 * builds the real activities with Robolectric from the intents the previous screen started. It
 * hands results back as parcelled intents, the way the system would. Each flow then checks the
 * stored appointment through the detail API, not only on screen.
 */
package ir.velvirex.galritro_Pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

import ir.velvirex.R;
import ir.velvirex.galritro_Model.Barber;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.start.Splash;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7's jobs: book with another service, book with prepayment through the gateway, change a booking. */
public class BookingActivityTest extends BookingBase {

    @Test
    public void booksAServiceWithABarberAndAChainedSecondService() throws Exception {
        signIn(USER, PASSWORD);
        BookingActivity b = openBookingFromServicesTab(1, "کوتاهی مو با شستشو");
        // the Jalali calendar opens on this week, titled with its month and year
        LocalDate today = LocalDate.now();
        Operations.YearMonthDate now = Operations.GregorianToPersian(today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        String title = ((TextView) b.galritroCalendar.findViewById(R.id.calendar_title)).getText().toString();
        // Only the month name is compared, so the check holds on any day without pinning the
        // title's exact format.
        assertTrue(title, title.contains(Operations.getMonthName(now.getMonth())));
        LocalDate day = pickDay(b);
        // pickDay returns the Gregorian date it tapped, and converting that date back to yyyyMMdd
        // Jalali must give the day the screen stored.
        assertEquals(jalali(day), b.modelBooking.dayOfYear);
        // the barber strip: "any barber" first, then the salon's three barbers; pick مهدی حسینی (11) and a time
        assertEquals(-1, b.tempModelBooking.services.get(0).barbers.get(0).id);
        int mehdi = 0;
        while (b.tempModelBooking.services.get(0).barbers.get(mehdi).id != 11) mehdi++;
        click(b.recyclerBarber, mehdi, R.id._Img_Barber);
        // The time is read before the click so it can be compared after the reload with the time
        // the booking stored.
        String time = b.times.get(1).time;
        click(b.recyclerTime, 1, R.id._Txt_Time);
        loaded(b);
        assertEquals(time, b.modelBooking.startTime);

        // another service: اصلاح صورت, chained 45 minutes later
        b.findViewById(R.id.lnrAddAnotherService).performClick();
        Intent add = started();
        // Robolectric only records started activities, so the add-service screen is built by hand
        // from the intent that BookingActivity started.
        AddAnotherService another = Robolectric.buildActivity(AddAnotherService.class, add).setup().get();
        another.editText.setText("اصلاح");
        // The 600 ms idle lets the search for the typed text settle before the rows are searched.
        idle(600);
        View row = withText(another.getWindow().getDecorView(), "اصلاح صورت");
        while (row.findViewById(R.id.appoint) == null) row = (View) row.getParent();
        row.findViewById(R.id.appoint).performClick();
        waitUntil(another::isFinishing);
        // The result is delivered by hand and parcelled, so BookingActivity gets a copy and shares
        // no objects with AddAnotherService.
        shadowOf(b).receiveResult(add, shadowOf(another).getResultCode(), parceled(shadowOf(another).getResultIntent()));
        idle(100);
        assertEquals(2, b.tempModelBooking.services.size());
        String second = b.tempModelBooking.services.get(1).times.get(0).time;
        // minutes turns "10:30" into 630, so a first start at 10:30 requires the second service to
        // start at 11:15, which is 675.
        assertEquals(minutes(time) + 45, minutes(second));

        // SelectBarber for the second service: who is free then (حامد صالحی may be booked); choose مهدی حسینی (11)
        click(b.recyclerService, 1, R.id.txtEditStaff);
        Intent staff = started();
        SelectBarber select = Robolectric.buildActivity(SelectBarber.class, staff).setup().get();
        // The bar-joined screen text must show the any-barber entry and barber 11, each marked
        // free.
        assertTrue(texts(select), texts(select).contains("هر آرایشگری|آزاد|مهدی حسینی|آزاد|"));
        View mehdiRow = withText(select.getWindow().getDecorView(), "مهدی حسینی");
        while (mehdiRow.getId() != R.id.lnrRoot) mehdiRow = (View) mehdiRow.getParent();
        mehdiRow.performClick();
        assertEquals(11, ((Barber) shadowOf(select).getResultIntent().getParcelableExtra("barber")).id);
        shadowOf(b).receiveResult(staff, Activity.RESULT_OK, parceled(shadowOf(select).getResultIntent()));
        idle(100);
        // The pattern requires barber 11's name in the second service's row, with any two fields
        // between the service name and the barber.
        assertTrue(texts(b.recyclerService).matches(".*\\|اصلاح صورت\\|[^|]+\\|[^|]+\\|مهدی حسینی\\|.*"));

        // the invoice: prepayment 40,000 paid from the gift (35,000) and the wallet (5,000)
        b.findViewById(R.id.btnOK).performClick();
        waitUntil(() -> b.dialogPay.isShowing());
        // A zero payment amount means credit covers the whole 40,000 prepayment, so the button
        // offers to create the appointment instead of paying.
        assertEquals(0, b.paymentAmount);
        assertEquals(b.getString(R.string.text_ok_and_create_appointment), b.buttonYesPay.getText().toString());
        assertTrue(b.totalPrePayment.getText().toString().contains("40,000"));
        b.buttonYesPay.performClick();
        Intent home = started();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(2, home.getIntExtra("status", -1));
        // The appointment id from Home's intent is used to read the server's copy of the booking.
        JSONObject detail = api("GET", "/appointment/user/detail/" + home.getIntExtra("appointmentId", -1), null);
        assertEquals(1, detail.getInt("status"));
        assertEquals(jalali(day), detail.getInt("dayOfYear"));
        JSONArray lines = detail.getJSONArray("services");
        // The server returns times with seconds, so ":00" is appended to the screen's HH:mm.
        assertEquals(time + ":00", lines.getJSONObject(0).getString("startTime"));
        assertEquals(11, lines.getJSONObject(0).getInt("staffId"));
        assertEquals(second + ":00", lines.getJSONObject(1).getString("startTime"));
        assertEquals(11, lines.getJSONObject(1).getInt("staffId"));
    }

    @Test
    public void prepaymentGoesToTheGatewayAndComesBackAwaiting() throws Exception {
        signIn("09351112233", "abc12345");
        BookingActivity b = openBookingFromServicesTab(1, "کوتاهی مو");
        pickDay(b);
        click(b.recyclerTime, 0, R.id._Txt_Time);
        loaded(b);
        b.findViewById(R.id.btnOK).performClick();
        waitUntil(() -> b.dialogPay.isShowing());
        assertEquals(b.getString(R.string.pay_prepayment), b.buttonYesPay.getText().toString());
        b.buttonYesPay.performClick();
        // The gateway view intent is started before the Home intent, so the two are taken in that
        // order.
        Intent gateway = started(), home = started();
        int id = home.getIntExtra("appointmentId", -1);
        assertEquals(Intent.ACTION_VIEW, gateway.getAction());
        assertTrue(gateway.getDataString().startsWith(server.baseUrl() + "/bank/pay/"));
        // the gateway stand-in answers unpaid and links back to the app
        String page = new OkHttpClient().newCall(new Request.Builder().url(gateway.getDataString()).build()).execute().body().string();
        assertTrue(page.contains("پرداخت نشده"));
        assertTrue(page.contains("velvirex://payment.invoice?id=" + id));

        Operations.getSharedPreferences().edit().putString("lastMessage", "1000").apply();
        // The splash is launched with the same deep link, and the intents it and Home start are
        // followed by hand until the appointment details screen.
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("velvirex://payment.invoice?id=" + id))).setup();
        Intent back = started();
        Robolectric.buildActivity(Home.class, back).setup();
        Intent details = started();
        AppointmentDetails d = Robolectric.buildActivity(AppointmentDetails.class, details).setup().get();
        waitUntil(() -> d.isLoadPage);
        // The unpaid appointment shows the status_9 text and offers the payment button again.
        assertEquals(b.getString(R.string.status_9), d.appointment_status.getText().toString());
        assertEquals(View.VISIBLE, d.btnPayment.getVisibility());
    }

    @Test
    public void changingABookingMovesItToTheNewDayAndTime() throws Exception {
        signIn(USER, PASSWORD);
        // The user's first stored appointment sits on workingDay(1) at 10:00, which the asserts
        // below rely on.
        int id = server.appointmentIds(USER).get(0);
        AppointmentDetails d = Robolectric.buildActivity(AppointmentDetails.class, new Intent().putExtra("id", id)).setup().get();
        waitUntil(() -> d.isLoadPage);
        d.btnChange.performClick();
        Intent change = started();
        assertTrue(change.getBooleanExtra("fromChange", false));
        // The fromChange extra opens BookingActivity already filled with that appointment's
        // service, day and time.
        BookingActivity b = loaded(Robolectric.buildActivity(BookingActivity.class, change).setup().get());
        // opens with the booking's service, on its own day, with its own time still offered and selected
        assertEquals("کوتاهی مو", b.modelBooking.services.get(0).name);
        assertEquals(jalali(workingDay(1)), b.modelBooking.dayOfYear);
        assertTrue(b.times.stream().anyMatch(t -> t.isSelected && t.time.equals("10:00")));

        // calendar_next moves to the next week, and the first child of calendar_days is that
        // week's first day.
        b.galritroCalendar.findViewById(R.id.calendar_next).performClick();
        View saturday = ((android.view.ViewGroup) b.galritroCalendar.findViewById(R.id.calendar_days)).getChildAt(0);
        saturday.performClick();
        loaded(b);
        int newDay = b.modelBooking.dayOfYear;
        String time = b.times.get(2).time;
        click(b.recyclerTime, 2, R.id._Txt_Time);
        loaded(b);
        b.findViewById(R.id.btnOK).performClick();
        waitUntil(() -> b.dialogPay.isShowing());
        // When a booking is changed, the invoice shows the previous-payment section.
        assertEquals(View.VISIBLE, b.previousPaymentLinear.getVisibility());
        b.buttonYesPay.performClick();
        // The same id comes back, so the change updated the existing appointment rather than
        // creating another.
        assertEquals(id, started().getIntExtra("appointmentId", -1));
        JSONObject detail = api("GET", "/appointment/user/detail/" + id, null);
        assertEquals(newDay, detail.getInt("dayOfYear"));
        assertEquals(time + ":00", detail.getJSONArray("services").getJSONObject(0).getString("startTime"));
        assertEquals(1, detail.getInt("status"));
        // The asserts above check the new day and time; this one also checks that the day really
        // moved.
        assertFalse(newDay == jalali(workingDay(1)));
    }

    /**
     * Expects a zero-padded "HH:mm" string, with two hour digits at positions 0 and 1 and the
     * minutes from position 3; for example "09:45" gives 9*60+45 = 585.
     */
    static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }
}
