/*
 * Each test signs in, opens Home on its search tab and waits for the first search, then applies
 * one filter (service-type tab, search text, time range, gender or map box) and checks which salon
 * ids a result page lists. Clearing the filter must bring back the first page of ten salons.
 * `open` clicks a button, checks which screen the started intent targets and builds that activity
 * from it. `page` finds a result fragment by position, `all` takes the last position, and `ids`
 * reduces a page to its salon ids in order.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_Model.Salon;
import ir.velvirex.galritro_Operations.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Search tab of Home and the screens it opens, against the stand-in server. */
public class SearchTest extends AppTest {
    /**
     * Both are set in the setup method and shared by every test in the class.
     */
    private Home home;
    private SearchPager pager;

    @Before
    public void openSearchTab() throws Exception {
        signIn(USER, PASSWORD);
        // SearchAsync is a static field, so it is cleared first; the wait below then sees this
        // Home's search task, not one left over from an earlier test.
        Operations.SearchAsync = null;
        home = Robolectric.buildActivity(Home.class).setup().get();
        idle(500);
        // Child 1 of Home's tab widget opens the search pager.
        Home.tabWidget.getChildTabViewAt(1).performClick();
        pager = (SearchPager) home.getSupportFragmentManager().findFragmentByTag(Operations.SearchPager);
        // Waits for both the search task to exist and the loading spinner to hide, so tests start
        // with the first page loaded.
        waitUntil(() -> Operations.SearchAsync != null && pager.loadingProgress.getVisibility() == View.GONE);
    }

    @Test
    public void serviceTypeTabsListSalonsPageRefreshAndOpen() throws Exception {
        String tabs = texts(pager.pagerSlidingTabStrip);
        // The checks rely on `texts` ending each label with '|', so a name followed by '|' matches
        // a whole label; the tab labelled همه must be last, which is why `all` takes the last
        // position.
        assertTrue(tabs, tabs.contains("ناخن|") && tabs.contains("رنگ و مش|") && tabs.endsWith("همه|"));
        SearchResult all = all();
        // The first page holds ten salons.
        assertEquals(10, all.allSalons.size());
        View first = all.searchListView.getChildAt(0);
        assertTrue(texts(first), texts(first).contains("آرایشگاه مردانه نگین|") && texts(first).contains("تهران"));
        assertTrue(((SimpleRatingBar) first.findViewById(R.id.rate)).getRating() > 0);
        // Salon URLs must be built on the test server's base URL.
        assertTrue(all.allSalons.get(0).url.startsWith(server.baseUrl()));

        // a page that fails once (the stand-in is briefly down) is asked for again
        whileServerDown(() -> {
            all.searchListView.scrollBy(0, 100000);
            idle(1000);
        });
        // Scrolling back and then down again makes the list ask for the page that failed.
        all.searchListView.scrollBy(0, -500);
        all.searchListView.scrollBy(0, 100000);
        // Fourteen is the first ten plus the four that the second page adds.
        waitUntil(() -> all.allSalons.size() == 14);
        // A refresh drops the extra page and reloads only the first ten.
        all.onRefresh();
        waitUntil(() -> all.allSalons.size() == 10);

        // Child 0 of the tab strip is the row of tab views; the tab labelled ناخن is clicked by
        // its text, since its position is not fixed here.
        LinearLayout strip = (LinearLayout) pager.pagerSlidingTabStrip.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (((TextView) strip.getChildAt(i)).getText().toString().equals("ناخن"))
                strip.getChildAt(i).performClick();
        SearchResult nails = page(pager.viewPager.getCurrentItem());
        waitUntil(() -> !nails.allSalons.isEmpty());
        // The nails page must list exactly these ids, in this order.
        assertEquals(Arrays.asList(2, 4, 7, 9, 11, 12), ids(nails));
        nails.searchListView.getChildAt(0).findViewById(R.id.root_layout).performClick();
        Intent salon = nextStarted();
        assertEquals(BarberPage.class.getName(), salon.getComponent().getClassName());
        // Tapping the first row opens the salon page with that row's id, 2, the first in the list
        // above.
        assertEquals(2, salon.getIntExtra("salonId", -1));
    }

    @Test
    public void suggestionsAndHistoryChooseTheSearchText() {
        SearchService service = open(pager.linearSearch, SearchService.class);
        waitUntil(() -> service.loadingProgress.getVisibility() == View.GONE);
        // Once loading ends, the service screen shows the recent-search and popular-service
        // headings.
        assertTrue(texts(service).contains("جستجوهای اخیر|") && texts(service).contains("خدمات پرطرفدار|"));
        service.searchEdit.setText("کودک");
        waitUntil(() -> texts(service.searchListView).contains("آرایشگاه کودک رنگین کمان|"));
        // The list of matches opens with the services heading, ahead of the salons.
        assertTrue(texts(service.searchListView).startsWith("خدمات|"));
        clickRow(service.searchListView, "مدل مو کودک");
        // Choosing a row closes the screen and runs the search with that text.
        assertTrue(service.isFinishing());
        waitUntil(() -> Arrays.asList(5, 10, 11).equals(ids(all())));
        assertEquals("مدل مو کودک", pager.searchText.getText().toString());

        SearchService again = open(pager.linearSearch, SearchService.class);
        waitUntil(() -> again.loadingProgress.getVisibility() == View.GONE);
        assertEquals("مدل مو کودک", again.searchEdit.getText().toString());
        // Opened again, the screen offers the last search both in its box and as its item at index
        // 1.
        assertEquals("مدل مو کودک", again.items.get(1).name);
        pager.closeSearch.performClick();
        // Closing the search brings back the first ten salons, with more pages still to come.
        waitUntil(() -> all().allSalons.size() == 10 && all().hasMore);
    }

    @Test
    public void timeRangeAndPartOfDayNarrowToFreeSalons() {
        SearchTime time = open(pager.selectTime, SearchTime.class);
        // The range is picked in the following month, so days 5 and 6 of the grid fall in the
        // future.
        time.findViewById(R.id.calendar_next).performClick();
        LinearLayout days = time.findViewById(R.id.calendar_days);
        days.getChildAt(5).performClick();
        days.getChildAt(6).performClick();
        // The part-of-day choices appear only after the range is picked.
        assertEquals(View.VISIBLE, time.linearTimes.getVisibility());
        // Radio button 3 picks the part of day that sets SearchPager.time to 3, checked below.
        time.radioButtons[3].performClick();
        String label = time.txtTime.getText().toString();
        // The label joins the two days with " - " and ends with the part-of-day word.
        assertTrue(label, label.contains(" - ") && label.endsWith("شب"));
        time.btnSearch.performClick();
        // next Thursday and Friday nights: Kian is closed on Thursday and works only Friday mornings
        waitUntil(() -> Arrays.asList(1, 2, 3, 4, 5, 7, 8, 9, 10, 11).equals(ids(all())) && all().hasMore);
        assertEquals(label, pager.timeText.getText().toString());
        assertEquals(3, SearchPager.time);

        SearchTime again = open(pager.selectTime, SearchTime.class);
        // Reopening the time screen keeps the previous choice.
        assertEquals(label, again.txtTime.getText().toString());
        pager.closeTime.performClick();
        // Closing the time filter restores ten salons and clears the stored start time.
        waitUntil(() -> all().allSalons.size() == 10 && SearchPager.startTime.isEmpty());
    }

    @Test
    public void genderNarrowsToSalonsServingIt() {
        // Spinner entry 3 narrows the list to salons 5, 10 and 11; entry 0 removes the filter.
        pager.spinner.setSelection(3);
        waitUntil(() -> Arrays.asList(5, 10, 11).equals(ids(all())));
        pager.spinner.setSelection(0);
        waitUntil(() -> all().allSalons.size() == 10);
    }

    @Test
    public void mapAreaStoresItsBoxAndSearchesInside() {
        SearchLocation location = open(pager.searchLocation, SearchLocation.class);
        // Robolectric has no Play services map, so getMapAsync never answers: the screen gets a map
        // whose renderer side shows a box around Tehran
        location.onMapReady(FakeMap.showing(new LatLngBounds(new LatLng(35.7, 51.3), new LatLng(35.8, 51.6))));
        location.cardSearch.performClick();
        assertTrue(location.isFinishing());
        // The box's corners are stored as strings: 35.7 is the southwest corner's latitude, 51.6
        // the northeast corner's longitude.
        assertEquals("35.7", Operations.getSharedPreferences().getString("southLatitude", ""));
        assertEquals("51.6", Operations.getSharedPreferences().getString("northLongitude", ""));
        // Only salons inside the box remain.
        waitUntil(() -> Arrays.asList(1, 2, 3, 4, 5, 6, 11).equals(ids(all())));
        assertEquals(home.getString(R.string.search_within_the_desired_range), pager.locationText.getText().toString());

        pager.closeLocation.performClick();
        waitUntil(() -> all().allSalons.size() == 10);
        // Closing the location filter puts the default location back.
        assertTrue(Operations.checkLocationDefault());
        assertEquals(home.getString(R.string.where), pager.locationText.getText().toString());
    }

    private <T> T open(View button, Class<T> screen) {
        button.performClick();
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // buildActivity needs an Activity class, so the raw Class is passed and the result cast
        // back to the requested type.
        return screen.cast(Robolectric.buildActivity((Class) screen, intent).setup().get());
    }

    private static void clickRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(name + "|")) {
                list.getChildAt(i).performClick();
                return;
            }
        // Fails with every row's text when no row carries the name.
        throw new AssertionError(name + " not in " + texts(list));
    }

    private SearchResult all() {
        // The last pager position is the unfiltered tab.
        return page(pager.items.size() - 1);
    }

    private SearchResult page(int position) {
        // Pages are found by their `position` field, since the fragment manager's order is not the
        // pager's order.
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
