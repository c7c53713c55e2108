package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.DayOfWeek;
import java.time.LocalDate;

import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_Model.DateModel;
import ir.velvirex.galritro_Operations.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Helpers of the booking and appointment tests: views by text, days, and the signed-in user's calls. */
public abstract class BookingBase extends AppTest {

    /** The first visible TextView under root whose text is exactly text (digits as the screen shows them). */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(Operations.ReplaceNumEnToFa(text)))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** The salon page's services tab, as the user opens it, and its "book" button for that service. */
    BookingActivity openBookingFromServicesTab(int salonId, String service) {
        BarberPage page = Robolectric.buildActivity(BarberPage.class, new Intent().putExtra("salonId", salonId)).setup().get();
        waitUntil(() -> withText(page.getWindow().getDecorView(), service) != null);
        View row = withText(page.getWindow().getDecorView(), service);
        while (row.findViewById(R.id.appoint) == null) row = (View) row.getParent();
        row.findViewById(R.id.appoint).performClick();
        Intent booking = started();
        assertEquals(BookingActivity.class.getName(), booking.getComponent().getClassName());
        return loaded(Robolectric.buildActivity(BookingActivity.class, booking).setup().get());
    }

    /** Waits out getData's delay and the free-times call. */
    static BookingActivity loaded(BookingActivity b) {
        idle(600);
        waitUntil(() -> b.loadingProgress.getVisibility() == View.GONE);
        return b;
    }

    /** Taps the first day ahead (not today, not Friday) in the calendar, on the next week if need be. */
    static LocalDate pickDay(BookingActivity b) {
        LinearLayout days = b.galritroCalendar.findViewById(R.id.calendar_days);
        for (int week = 0; week < 2; week++) {
            for (int i = 0; i < 6; i++) {
                DateModel d = (DateModel) days.getChildAt(i).getTag();
                if (d.enable && !d.isToday) {
                    days.getChildAt(i).performClick();
                    loaded(b);
                    return LocalDate.now().plusDays(daysFromToday(d));
                }
            }
            b.galritroCalendar.findViewById(R.id.calendar_next).performClick();
        }
        throw new AssertionError("no day to pick");
    }

    private static int daysFromToday(DateModel d) {
        for (int i = 0; i < 14; i++)
            if (jalali(LocalDate.now().plusDays(i)) == d.year_shamsi * 10000 + d.month_shamsi * 100 + d.day_shamsi)
                return i;
        throw new AssertionError("day not in the next two weeks");
    }

    /** yyyyMMdd Jalali as the app sends it. */
    static int jalali(LocalDate d) {
        Operations.YearMonthDate j = Operations.GregorianToPersian(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
        return j.getYear() * 10000 + j.getMonth() * 100 + j.getDate();
    }

    /** That many days ahead, moved off Friday as the stand-in moves its data bookings. */
    static LocalDate workingDay(int days) {
        LocalDate d = LocalDate.now().plusDays(days);
        return d.getDayOfWeek() == DayOfWeek.FRIDAY ? d.plusDays(1) : d;
    }

    static void click(RecyclerView list, int position, int id) {
        idle(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        holder.itemView.findViewById(id).performClick();
    }

    /** The intent as the system hands it over: parcelled, so no object is shared between the two screens. */
    static Intent parceled(Intent intent) {
        android.os.Parcel p = android.os.Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        copy.setExtrasClassLoader(BookingBase.class.getClassLoader());
        return copy;
    }

    /** The next started activity's intent, parcelled, waiting for it if need be. */
    static Intent started() {
        waitUntil(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return parceled(nextStarted());
    }

    static String dialogText() {
        return topDialog() == null ? "" : texts(topDialog().getWindow().getDecorView());
    }
}
