/*
 * Opens Home with "status" 2, which lands on the Appointments fragment; find locates it by
 * searching the nested fragment managers. The upcoming and past lists each start with 10 rows, and
 * "more" grows each to 13 and then hides. Next the server cancels the first booking. After five
 * minutes of looper time a refresh prompt shows, and its reload moves that booking into the past
 * list. Tapping the new first upcoming row starts AppointmentDetails with that booking's id.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import ir.velvirex.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8, job 1: the appointments tab with its two lists, "more", the refresh prompt and a row's details. */
public class AppointmentsTest extends BookingBase {

    @Test
    public void listsUpcomingAndPastWithMoreRefreshAndDetails() throws Exception {
        signIn(USER, PASSWORD);
        Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("status", 2)).setup().get();
        // The fragment may not be attached yet, so find is checked for null before isLoadPage;
        // both are read again on every poll.
        waitUntil(() -> find(home.getSupportFragmentManager()) != null && find(home.getSupportFragmentManager()).isLoadPage);
        Appointments tab = find(home.getSupportFragmentManager());
        // 13 upcoming and 13 past in the data: a page of 10 each, with "more"
        assertEquals(10, tab.adapterFuture.getItemCount());
        assertEquals(10, tab.adapterOld.getItemCount());
        assertTrue(texts(tab.recyclerFuture.getChildAt(0)).contains("آرایشگاه مردانه نگین|۱ خدمت، ۱۶۰,۰۰۰ تومان|۱۰:۰۰|رزرو شده"));
        tab.linear_more_future.performClick();
        waitUntil(() -> tab.adapterFuture.getItemCount() == 13);
        assertEquals(View.GONE, tab.linear_more_future.getVisibility());
        tab.linear_more_old.performClick();
        waitUntil(() -> tab.adapterOld.getItemCount() == 13);
        assertEquals(View.GONE, tab.linear_more_old.getVisibility());

        // five minutes on, the prompt offers a reload, which shows the salon's cancellation
        int first = server.appointmentIds(USER).get(0);
        server.setStatus(first, 4);
        // idleFor moves the main looper's clock on by five minutes, so work posted with that delay
        // runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(View.VISIBLE, tab.linearRefresh.getVisibility());
        tab.linearRefresh.performClick();
        waitUntil(() -> tab.linearRefresh.getVisibility() == View.GONE);
        idle(100);
        // The cancelled booking has left the upcoming list, so another salon heads it, and the
        // booking now heads the past list with status_4.
        assertTrue(texts(tab.recyclerFuture.getChildAt(0)).contains("سالن زیبایی رز"));
        assertTrue(texts(tab.recyclerOld.getChildAt(0)).contains("آرایشگاه مردانه نگین|۱ خدمت، ۱۶۰,۰۰۰ تومان|۱۰:۰۰|" + home.getString(R.string.status_4)));

        tab.recyclerFuture.getChildAt(0).findViewById(R.id.lnrRoot).performClick();
        Intent details = started();
        assertEquals(AppointmentDetails.class.getName(), details.getComponent().getClassName());
        // The first upcoming row is now the booking at index 1, because index 0 was cancelled.
        assertEquals((int) server.appointmentIds(USER).get(1), details.getIntExtra("id", -1));
    }

    /**
     * Depth first: each fragment is checked before its children, and the first Appointments found
     * is returned. The result is null if there is none at any depth.
     */
    private static Appointments find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof Appointments) return (Appointments) f;
            Appointments inner = find(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }
}
