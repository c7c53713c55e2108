package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.fragment.app.Fragment;
import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_Model.Salon;
import ir.velvirex.galritro_Operations.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Search tab of Home and the screens it opens, against the stand-in server. */
public class SearchTest extends AppTest {
    private Home home;
    private SearchPager pager;

    @Before
    public void openSearchTab() throws Exception {
        signIn(USER, PASSWORD);
        Operations.SearchAsync = null;
        home = Robolectric.buildActivity(Home.class).setup().get();
        Home.tabWidget.getChildTabViewAt(1).performClick();
        pager = (SearchPager) home.getSupportFragmentManager().findFragmentByTag(Operations.SearchPager);
        waitUntil(() -> Operations.SearchAsync != null && pager.loadingProgress.getVisibility() == View.GONE);
    }

    @Test
    public void serviceTypeTabsListSalonsPageRefreshAndOpen() {
        String tabs = texts(pager.pagerSlidingTabStrip);
        assertTrue(tabs, tabs.contains("ناخن|") && tabs.contains("رنگ و مش|") && tabs.endsWith("همه|"));
        SearchResult all = page(pager.adapter.getCount() - 1);
        assertEquals(10, all.allSalons.size());
        String first = texts(all.searchListView.getChildAt(0));
        assertTrue(first, first.contains("آرایشگاه مردانه نگین") && first.contains("تهران"));

        all.searchListView.scrollBy(0, 100000);
        waitUntil(() -> all.allSalons.size() == 14);
        all.onRefresh();
        waitUntil(() -> all.allSalons.size() == 10);

        LinearLayout strip = (LinearLayout) pager.pagerSlidingTabStrip.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (((TextView) strip.getChildAt(i)).getText().toString().equals("ناخن"))
                strip.getChildAt(i).performClick();
        SearchResult nails = page(pager.viewPager.getCurrentItem());
        waitUntil(() -> !nails.allSalons.isEmpty());
        assertEquals(Arrays.asList(2, 4, 7, 9, 11, 12), ids(nails));
        nails.searchListView.getChildAt(0).findViewById(R.id.root_layout).performClick();
        Intent salon = nextStarted();
        assertEquals(BarberPage.class.getName(), salon.getComponent().getClassName());
        assertEquals(2, salon.getIntExtra("salonId", -1));
    }

    private SearchResult page(int position) {
        for (Fragment f : pager.getChildFragmentManager().getFragments())
            if (f instanceof SearchResult && ((SearchResult) f).position == position)
                return (SearchResult) f;
        throw new AssertionError("no page " + position);
    }

    private static List<Integer> ids(SearchResult page) {
        List<Integer> ids = new ArrayList<>();
        for (Salon salon : page.allSalons)
            ids.add(salon.id);
        return ids;
    }
}
