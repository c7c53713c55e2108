package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.AppTest;
import ir.velvirex.R;

public class ScratchBookingTest extends AppTest {
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        signIn(USER, PASSWORD);
        long t0 = System.currentTimeMillis();
        BarberPage page = Robolectric.buildActivity(BarberPage.class, new Intent().putExtra("salonId", 1)).setup().get();
        waitUntil(() -> find(page.getWindow().getDecorView(), "کوتاهی مو با شستشو") != null);
        System.out.println("PAGE in " + (System.currentTimeMillis() - t0));
        View name = find(page.getWindow().getDecorView(), "کوتاهی مو با شستشو");
        View row = (View) name.getParent().getParent();
        System.out.println("ROW " + texts(row));
        ViewGroup r = (ViewGroup) row; 
        while (r.findViewById(R.id.appoint) == null) r = (ViewGroup) r.getParent();
        r.findViewById(R.id.appoint).performClick();
        Intent booking = nextStarted();
        System.out.println("NEXT " + booking);
        BookingActivity b = Robolectric.buildActivity(BookingActivity.class, booking).setup().get();
        idle(3000);
        System.out.println("BOOKING " + texts(b));
    }
}
