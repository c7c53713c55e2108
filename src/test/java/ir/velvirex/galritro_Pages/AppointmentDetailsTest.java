/*
 * Tests AppointmentDetails on the bookings the server seeds for USER, choosing each booking by its
 * index in appointmentIds. open builds the activity with the booking's id and waits for
 * isLoadPage; reloaded waits for the page to load again after an action. The tests cover the shown
 * services and totals with the dial intent, a route from a point picked on the map, cancellation
 * with and without a refund, a one-time report, paying a prepayment through the gateway, and
 * starting a review.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.velvirex.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 8, jobs 2-5: what the details show, the route to the salon, cancel with refund, report, pay and review. */
public class AppointmentDetailsTest extends BookingBase {

    /** The user's data bookings: 0-12 upcoming (0 paid, 1 awaiting prepayment, 2 and 7 two services), 13 past unserved, 14 checked out, 15 done. */
    private AppointmentDetails open(int index) {
        // The index picks the scenario from the list in the comment above, so the order of
        // appointmentIds must match it.
        int id = server.appointmentIds(USER).get(index);
        AppointmentDetails d = Robolectric.buildActivity(AppointmentDetails.class, new Intent().putExtra("id", id)).setup().get();
        waitUntil(() -> d.isLoadPage);
        return d;
    }

    private static void reloaded(AppointmentDetails d) {
        // The pause comes first so that the later check for GONE is not met by the state before
        // the reload has begun.
        idle(600);
        waitUntil(() -> d.loadingProgress.getVisibility() == View.GONE);
    }

    @Test
    public void showsServicesTotalsStatusAndButtonsAndCallsTheSalon() throws Exception {
        signIn(USER, PASSWORD);
        AppointmentDetails d = open(2);
        // texts joins the shown texts with "|", so each contains check also proves the order of
        // neighbouring labels: name, worker, time range, price.
        String shown = texts(d);
        assertTrue(shown, shown.contains("آرایشگاه مردانه نگین|"));
        assertTrue(shown, shown.contains("|کوتاهی مو با شستشو|حامد صالحی|۱۶:۰۰ - ۱۶:۴۵|۲۲۰,۰۰۰ تومان|"));
        assertTrue(shown, shown.contains("|فرم دهی ریش|حامد صالحی|۱۶:۴۵ - ۱۷:۱۵|"));
        // a "starting from" service makes the total "from"
        assertEquals("از ۳۳۰,۰۰۰ تومان", d.txtTotalPrice.getText().toString());
        // For this upcoming booking only change and cancel are offered; pay, report and review
        // stay GONE.
        assertEquals(d.getString(R.string.status_1), d.appointment_status.getText().toString());
        assertEquals(View.VISIBLE, d.btnChange.getVisibility());
        assertEquals(View.VISIBLE, d.btnCancle.getVisibility());
        assertEquals(View.GONE, d.btnPayment.getVisibility());
        assertEquals(View.GONE, d.btnReport.getVisibility());
        assertEquals(View.GONE, d.btnReview.getVisibility());

        d.btnCall.performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number comes from the loaded model. The length check makes sure an empty
        // number cannot pass by matching an empty one.
        assertEquals(Uri.fromParts("tel", d.modelDetail.biz.phoneNumber, null), dial.getData());
        assertTrue(d.modelDetail.biz.phoneNumber.length() > 5);

        // two fixed prices: the total is plain
        assertEquals("۱,۰۲۰,۰۰۰ تومان", open(7).txtTotalPrice.getText().toString());
    }

    @Test
    public void routesFromThePickedPointToTheSalon() throws Exception {
        signIn(USER, PASSWORD);
        AppointmentDetails d = open(2);
        // The expected route origin is read later from this map's camera position, so the URL
        // check does not depend on any fixed start point.
        GoogleMap map = FakeMap.showing(new LatLngBounds(new LatLng(35.7, 51.3), new LatLng(35.8, 51.6)));
        FakeMap.ready(d.mapView, map);
        // Opening the map shows the positioning button. Its first click shows the pointer, picking
        // a point changes its label to view_path, and its second click starts the route.
        d._Linear_MapView.performClick();
        assertEquals(View.VISIBLE, d.btnPositioning.getVisibility());
        d.btnPositioning.performClick();
        assertEquals(View.VISIBLE, d.linearPointer.getVisibility());
        d.pointerSelect.performClick();
        assertEquals(d.getString(R.string.view_path), d.btnPositioning.getText().toString());
        d.btnPositioning.performClick();
        Intent route = started();
        LatLng origin = map.getCameraPosition().target;
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // the stand-in's salon 1 stands at 35.758, 51.41
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=" + origin.latitude + "," + origin.longitude
                + "&destination=35.758,51.41", route.getDataString());
    }

    @Test
    public void cancelsUnpaidAtOnceAndPaidAfterTheRefundMessage() throws Exception {
        signIn(USER, PASSWORD);
        // Booking 1 has nothing paid, so one confirmation cancels it straight away (status_3) and
        // the cancel button disappears.
        AppointmentDetails unpaid = open(1);
        unpaid.btnCancle.performClick();
        unpaid.dialogCancel.findViewById(R.id.ok).performClick();
        waitUntil(() -> unpaid.appointment_status.getText().toString().equals(unpaid.getString(R.string.status_3)));
        assertEquals(View.GONE, unpaid.btnCancle.getVisibility());

        // The balance is read before the paid booking is cancelled, so the refund can be checked
        // as a difference of 30000.
        long wallet = server.balance(USER, 1);
        AppointmentDetails paid = open(0);
        paid.btnCancle.performClick();
        paid.dialogCancel.findViewById(R.id.ok).performClick();
        // For a paid booking the first confirmation only shows the refund message; the status
        // stays status_1 until that message's own ok is pressed.
        waitUntil(() -> dialogText().contains("30,000 تومان به کیف پول شما برگردانده می شود"));
        assertEquals(paid.getString(R.string.status_1), paid.appointment_status.getText().toString());
        topDialog().findViewById(R.id.ok).performClick();
        waitUntil(() -> paid.appointment_status.getText().toString().equals(paid.getString(R.string.status_3)));
        assertEquals(wallet + 30000, server.balance(USER, 1));
    }

    @Test
    public void reportsAPastBookingOnce() throws Exception {
        signIn(USER, PASSWORD);
        // a written report after checkout
        AppointmentDetails checkedOut = open(14);
        assertEquals(checkedOut.getString(R.string.text_report), checkedOut.btnReport.getText().toString());
        // After checkout the report button opens a dialog for writing text, and sending it shows a
        // confirmation message.
        checkedOut.btnReport.performClick();
        assertTrue(checkedOut.dialogReport.isShowing());
        checkedOut.reportEdit.setText("قیمت نهایی با قیمت اعلام شده فرق داشت");
        checkedOut.dialogReport.findViewById(R.id.ok).performClick();
        waitUntil(() -> dialogText().contains("گزارش شما ثبت شد"));
        // Once the page has reloaded, the status is text_status_report and the report button is
        // GONE, so the same screen cannot report twice.
        reloaded(checkedOut);
        assertEquals(checkedOut.getString(R.string.text_status_report), checkedOut.appointment_status.getText().toString());
        assertEquals(View.GONE, checkedOut.btnReport.getVisibility());

        // the barber's no-show, sent from two open screens: the second gets the stand-in's message
        AppointmentDetails first = open(13), second = open(13);
        // For the unserved past booking (13) the report button reads no_show_barber and sends the
        // report after a single confirmation.
        assertEquals(first.getString(R.string.no_show_barber), first.btnReport.getText().toString());
        first.btnReport.performClick();
        first.dialogNoShowBarber.findViewById(R.id.ok).performClick();
        waitUntil(() -> first.appointment_status.getText().toString().equals(first.getString(R.string.text_status_absence_barber)));
        // The second screen loaded before the first report and still offers the button; the server
        // turns its request down with the already-reported message.
        second.btnReport.performClick();
        second.dialogNoShowBarber.findViewById(R.id.ok).performClick();
        waitUntil(() -> dialogText().contains("گزارش شما پیش از این ثبت شده است"));
    }

    @Test
    public void paysAnAwaitedPrepaymentThroughTheGatewayAndOpensAReview() throws Exception {
        signIn(USER, PASSWORD);
        AppointmentDetails d = open(1);
        // Booking 1 is waiting for its prepayment, so the pay button reads text_pay_prepayment;
        // its click shows a confirmation that includes the amount.
        assertEquals(d.getString(R.string.text_pay_prepayment), d.btnPayment.getText().toString());
        d.btnPayment.performClick();
        waitUntil(() -> dialogText().contains("50,000"));
        topDialog().findViewById(R.id.ok).performClick();
        Intent gateway = started();
        assertEquals(Intent.ACTION_VIEW, gateway.getAction());
        // The gateway opens as an ACTION_VIEW of a URL under the server's /bank/pay/ path.
        assertTrue(gateway.getDataString().startsWith(server.baseUrl() + "/bank/pay/"));
        reloaded(d);
        // After the reload the booking shows status_9.
        assertEquals(d.getString(R.string.status_9), d.appointment_status.getText().toString());

        AppointmentDetails done = open(15);
        // Only the finished booking (15) shows the review button, and it starts SendComment for
        // salon 4.
        assertEquals(View.VISIBLE, done.btnReview.getVisibility());
        done.btnReview.performClick();
        Intent review = started();
        assertEquals(SendComment.class.getName(), review.getComponent().getClassName());
        assertEquals(4, review.getIntExtra("salonId", -1));
    }
}
