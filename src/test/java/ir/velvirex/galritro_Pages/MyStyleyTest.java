/*
 * Checks the MyStyley page reached through Splash and Home. It counts the favourite and
 * special-offer lists, checks that taps open BarberPage or AppointmentDetails with the right ids,
 * and checks the next-appointment card is shown again on a reload. Favourites are then removed one
 * by one through the confirm dialog until the empty view shows, and it still shows after a reload,
 * since the server dropped them too.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import ir.velvirex.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyStyleyTest extends OnHome {

    @Test
    public void favouritesOffersAndNextAppointment() throws Exception {
        MyStyley my = (MyStyley) top(fromSplash());
        // isLoadPage marks that the page's fetch has finished, so the lists are read only after it
        // turns true.
        waitUntil(() -> my.isLoadPage);
        // The seeded user has three favourite salons.
        assertEquals(3, my.metalRecyclerViewPager.getAdapter().getItemCount());
        assertTrue(my.suggestionListView.getAdapter().getItemCount() >= 2);

        // each opens its salon or appointment
        row(my.metalRecyclerViewPager, 0).findViewById(R.id.root_layout).performClick();
        Intent salon = nextStarted();
        assertEquals(BarberPage.class.getName(), salon.getComponent().getClassName());
        // The intent carries the id of the salon in the matching list position.
        assertEquals(my.salonListFavorite.get(0).id, salon.getIntExtra("salonId", -1));
        row(my.suggestionListView, 1).findViewById(R.id.root_layout).performClick();
        assertEquals(my.salonListSpecialOffers.get(1).id, nextStarted().getIntExtra("salonId", -1));
        assertEquals(View.VISIBLE, my.customAppointment.getVisibility());
        assertTrue(texts(my.customAppointment).contains("نوبت بعدی شما در"));
        my.customAppointment.performClick();
        Intent details = nextStarted();
        assertEquals(AppointmentDetails.class.getName(), details.getComponent().getClassName());
        assertTrue(server.appointmentIds(USER).contains(details.getIntExtra("id", -1)));
        // after a load that had no appointment, the next one shows it again
        my.linearFirstAppointment.setVisibility(View.GONE);
        my.customAppointment.setVisibility(View.GONE);
        my.isLoadPage = false;
        my.getFavouriteInfo();
        waitUntil(() -> my.isLoadPage);
        assertEquals(View.VISIBLE, my.linearFirstAppointment.getVisibility());
        assertEquals(View.VISIBLE, my.customAppointment.getVisibility());

        // removing favourites drops them, also on the stand-in; with none the empty view shows
        for (int left = 2; left >= 0; left--) {
            row(my.metalRecyclerViewPager, 0).findViewById(R.id.favorite).performClick();
            topDialog().findViewById(R.id.ok).performClick();
            // The loop variable is copied so the lambda can use it.
            int n = left;
            waitUntil(() -> my.salonListFavorite.size() == n);
        }
        // With no favourites, the empty view replaces the pager.
        assertEquals(View.VISIBLE, my.emptyFavorite.getVisibility());
        assertEquals(View.GONE, my.metalRecyclerViewPager.getVisibility());
        my.isLoadPage = false;
        my.getFavouriteInfo();
        waitUntil(() -> my.isLoadPage);
        assertEquals(0, my.salonListFavorite.size());
        assertEquals(View.VISIBLE, my.emptyFavorite.getVisibility());
    }
}
