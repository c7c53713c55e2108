package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_GUI.ImageSlider.SliderLayout;
import ir.velvirex.galritro_Model.SalonService;
import ir.velvirex.galritro_Operations.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BarberPageTest extends AppTest {

    /** Opens a salon as a search result does and waits until its tabs are built. */
    private BarberPage open(int salonId) throws Exception {
        signIn(USER, PASSWORD);
        BarberPage page = Robolectric.buildActivity(BarberPage.class, new Intent().putExtra("salonId", salonId)).setup().get();
        waitUntil(() -> page.viewPager.getAdapter() != null);
        idle(100);
        return page;
    }

    @Test
    public void showsTheSalonAndItsServicesByCategory() throws Exception {
        BarberPage page = open(1);
        String shown = texts(page);
        assertTrue(shown, shown.contains(Operations.ReplaceNumEnToFa("آرایشگاه مردانه نگین")));
        assertTrue(shown, shown.contains("تهران , خیابان ولیعصر"));
        assertTrue(shown, shown.contains(Operations.ReplaceNumEnToFa("15") + " نظر"));
        assertEquals(3.9f, page.rate.getRating(), 0.01f);

        RecyclerView list = page.findViewById(R.id.listView);
        String services = texts(list);
        assertTrue(services, services.contains("خدمات مو|") && services.contains("خدمات صورت|"));
        assertTrue(services, services.contains("مشاوره چهره"));
        assertTrue(services, services.contains("۱۶۰,۰۰۰ تومان ، ۳۰ دقیقه"));
        assertTrue(services, services.contains("از ۳۳۰,۰۰۰ تومان"));
        // the service under "no group" comes first, then each category's header and its services
        assertTrue(services, services.indexOf("مشاوره چهره") < services.indexOf("خدمات مو|"));
        assertTrue(services, services.indexOf("خدمات مو|") < services.indexOf("کوتاهی مو"));

        View row = list.getChildAt(1);
        row.findViewById(R.id.appoint).performClick();
        Intent booking = nextStarted();
        assertEquals(BookingActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals(1, booking.getIntExtra("bizId", -1));
        assertEquals(101, ((SalonService) booking.getParcelableExtra("MyService")).timePriceId);
    }
}
