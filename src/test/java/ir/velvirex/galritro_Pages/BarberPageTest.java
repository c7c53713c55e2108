/*
 * Tests the salon page BarberPage and the screens it opens: services, details, portfolio with
 * full-screen paging, reviews with SendComment, favourites and share links. open signs in, builds
 * the page for a salonId and waits until the view pager has an adapter. tab finds a tab's fragment
 * by class, and select switches tabs and lets the looper run. get calls the server's API directly
 * as the signed-in user, so the test can check what SendComment stored. Tab indexes used here: 0
 * portfolio, 1 reviews, 2 details, 3 services.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ir.velvirex.R;
import ir.velvirex.galritro_Model.ModelPortfolio;
import ir.velvirex.galritro_Model.SalonService;
import ir.velvirex.galritro_Operations.Operations;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BarberPageTest extends OnHome {

    /** Opens a salon as a search result does and waits until its tabs are built. */
    private BarberPage open(int salonId) throws Exception {
        return open(USER, PASSWORD, salonId);
    }

    private BarberPage open(String user, String password, int salonId) throws Exception {
        signIn(user, password);
        BarberPage page = Robolectric.buildActivity(BarberPage.class, new Intent().putExtra("salonId", salonId)).setup().get();
        waitUntil(() -> page.viewPager.getAdapter() != null);
        // A short idle after the adapter appears lets the first tab lay out its rows before their
        // texts are read.
        idle(100);
        return page;
    }

    @Test
    public void showsTheSalonAndItsServicesByCategory() throws Exception {
        BarberPage page = open(1);
        String shown = texts(page);
        // Expected strings go through the same ReplaceNumEnToFa conversion the page uses for
        // digits, so the comparison matches what is on screen.
        assertTrue(shown, shown.contains(Operations.ReplaceNumEnToFa("آرایشگاه مردانه نگین")));
        assertTrue(shown, shown.contains("تهران , خیابان ولیعصر"));
        assertTrue(shown, shown.contains(Operations.ReplaceNumEnToFa("15") + " نظر"));
        // The rating bar shows the salon's average of 3.9, with a small float tolerance.
        assertEquals(3.9f, page.rate.getRating(), 0.01f);
        assertEquals(4, page.indicator.getChildCount());

        RecyclerView list = page.findViewById(R.id.listView);
        String services = texts(list);
        // RecyclerView binds only the rows on screen, so the texts are collected at the top and
        // again after scrolling to the last item, then joined.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(100);
        services += texts(list);
        assertTrue(services, services.contains("خدمات مو|") && services.contains("خدمات صورت|"));
        assertTrue(services, services.contains("مشاوره چهره"));
        assertTrue(services, services.contains("۱۶۰,۰۰۰ تومان ، ۳۰ دقیقه"));
        assertTrue(services, services.contains("از ۳۳۰,۰۰۰ تومان"));
        // the service under "no group" comes first, then each category's header and its services
        assertTrue(services, services.indexOf("مشاوره چهره") < services.indexOf("خدمات مو|"));
        assertTrue(services, services.indexOf("خدمات مو|") < services.indexOf("کوتاهی مو"));

        list.scrollToPosition(0);
        // Booking from row 1 starts BookingActivity with bizId 1 and that row's SalonService,
        // whose timePriceId is 106.
        row(list, 1).findViewById(R.id.appoint).performClick();
        Intent booking = nextStarted();
        assertEquals(BookingActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals(1, booking.getIntExtra("bizId", -1));
        assertEquals(106, ((SalonService) booking.getParcelableExtra("MyService")).timePriceId);
    }

    /** The page's tab fragment of the given class. */
    private static <T extends Fragment> T tab(BarberPage page, Class<T> type) {
        // Only the page's top-level fragments are searched; a missing tab fails with an
        // AssertionError that names the class.
        for (Fragment f : page.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    private static void select(BarberPage page, int index) {
        ((TabLayout) page.findViewById(R.id.tab_layout)).getTabAt(index).select();
        // 1100 ms of looper time lets the pager show the selected tab before its views are read.
        idle(1100);
    }

    @Test
    public void detailsShowAboutPhoneStaffHoursAndLinks() throws Exception {
        BarberPage page = open(1);
        select(page, 2);
        View details = tab(page, BarberPageDetails.class).getView();
        // The details scroll view becomes VISIBLE only once the salon's details have loaded.
        waitUntil(() -> details.findViewById(R.id.ScrollView).getVisibility() == View.VISIBLE);
        idle(100);
        String shown = texts(details);
        assertTrue(shown, shown.contains("با کادری مجرب"));
        assertTrue(shown, shown.contains("جمعه ها تعطیل است"));
        assertTrue(shown, shown.contains(Operations.ReplaceNumEnToFa("02188001111")));
        assertTrue(shown, shown.contains("مهدی حسینی|") && shown.contains("آرایشگر ارشد"));
        // all seven days, the day off marked
        RecyclerView hours = details.findViewById(R.id._salonTimeRecycler);
        // getChildCount counts rows that are laid out, so this holds only while all seven days fit
        // on screen. Row 0 is a working day; row 6 carries the holiday mark.
        assertEquals(7, hours.getChildCount());
        assertEquals(View.GONE, hours.getChildAt(0).findViewById(R.id.holiday).getVisibility());
        assertEquals(View.VISIBLE, hours.getChildAt(6).findViewById(R.id.holiday).getVisibility());
        assertTrue(shown, shown.contains(Operations.ReplaceNumEnToFa("09:00")));

        details.findViewById(R.id._Btn_Call).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02188001111", dial.getDataString());
        ViewGroup links = details.findViewById(R.id.linear_social_networks);
        ((ViewGroup) links.getChildAt(0)).getChildAt(0).findViewById(R.id.image_social_network).performClick();
        assertEquals("https://instagram.com/negin_salon", nextStarted().getDataString());

        // back from a tab returns to the services tab, and only from there leaves the page
        page.onBackPressed();
        // The first back press moves the pager from details (2) to services (3) and the page stays
        // open; the second press, made on services, finishes it.
        assertEquals(3, page.viewPager.getCurrentItem());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void portfolioLikesAndFullScreenPagingLikeAndShare() throws Exception {
        BarberPage page = open(1);
        select(page, 0);
        BarberPagePortfolio portfolio = tab(page, BarberPagePortfolio.class);
        RecyclerView list = portfolio.getView().findViewById(R.id._rc_portfolio);
        // Eight portfolio items come from the server; the first is already liked by this user and
        // the second is not.
        waitUntil(() -> list.getAdapter().getItemCount() == 8);
        ModelPortfolio first = portfolio.arrayPortfolio.get(0), second = portfolio.arrayPortfolio.get(1);
        int likes = first.likeCount;
        assertTrue(first.isLiked && !second.isLiked);
        assertEquals(Operations.ReplaceNumEnToFa(String.valueOf(likes)), likeCount(row(list, 0)));

        // Tapping like on an item already liked removes the like. The test waits on the model,
        // then lets the row redraw with one fewer like.
        row(list, 0).findViewById(R.id.txtLike).performClick();
        waitUntil(() -> !first.isLiked);
        idle(100);
        assertEquals(Operations.ReplaceNumEnToFa(String.valueOf(likes - 1)), likeCount(row(list, 0)));

        // full screen from the first item: paging, like (the count the stand-in returns) and share
        row(list, 0).findViewById(R.id.frameLayout).performClick();
        // FullScreenImage is built from the recorded intent, opened on the first item, and its
        // count shows the unlike that was just made.
        FullScreenImage full = Robolectric.buildActivity(FullScreenImage.class, nextStarted()).setup().get();
        TextView details = full.findViewById(R.id._Txt_Details), count = full.findViewById(R.id.txtLikeCount);
        assertEquals(first.description, details.getText().toString());
        assertEquals(Operations.ReplaceNumEnToFa(String.valueOf(likes - 1)), count.getText().toString());
        ((ViewPager) full.findViewById(R.id.viewPager)).setCurrentItem(1);
        assertEquals(second.description, details.getText().toString());
        int secondLikes = second.likeCount;
        // a double tap likes once
        full.findViewById(R.id.txtLike).performClick();
        full.findViewById(R.id.txtLike).performClick();
        waitUntil(() -> second.isLiked);
        // After the first like lands, a full second passes; if the second tap had also been sent
        // it would have removed the like, so the item must still be liked with exactly one more.
        idle(1000);
        assertTrue(second.isLiked);
        assertEquals(Operations.ReplaceNumEnToFa(String.valueOf(secondLikes + 1)), count.getText().toString());
        // the page's list reloads from the stand-in, which holds the like
        waitUntil(() -> portfolio.arrayPortfolio.get(1) != second && portfolio.arrayPortfolio.get(1).isLiked);

        full.findViewById(R.id.txtShare).performClick();
        // The share starts only after asynchronous work, so the test waits until an activity has
        // been started before taking it.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image URI uses the app's ir.velvirex.provider authority, and reading one byte shows
        // that it opens to readable content.
        assertEquals("ir.velvirex.provider", image.getAuthority());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("velvirex://salon/negin"));
        assertTrue(full.getContentResolver().openInputStream(image).read() >= 0);

        // the page's own share button does the same
        row(list, 0).findViewById(R.id.txtShare).performClick();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ir.velvirex.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    private static String likeCount(View row) {
        return ((TextView) row.findViewById(R.id.txtFavNumber)).getText().toString();
    }

    @Test
    public void reviewsPageOnAndAWrittenReviewIsListedAndEdited() throws Exception {
        // This test signs in with a different account, 09351112233, for the reviews tab.
        BarberPage page = open("09351112233", "abc12345", 1);
        select(page, 1);
        BarberPageReviews tab = tab(page, BarberPageReviews.class);
        RecyclerView list = tab.getView().findViewById(R.id._rc_Reviews);
        // The first page has 11 rows; scrolling loads the rest up to 16 rows, after which hasMore
        // is false.
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        String shown = texts(tab.getView());
        assertTrue(shown, shown.contains("نظرات مشتریان (۱۵)") && shown.contains("۳.۹"));
        assertEquals(5, tab.scorePoints.size());
        // Entry 0 of scorePoints holds the five-star count, as the +1 after a five-star review
        // shows below.
        int fives = tab.scorePoints.get(0).number;
        scrollUntil(list, 16);
        assertEquals(16, list.getAdapter().getItemCount());
        assertFalse(tab.hasMore);

        // a review with five stars, listed once the salon's support approves it
        tab.getView().findViewById(R.id.send_comment).performClick();
        Intent write = nextStarted();
        assertEquals(1, write.getIntExtra("salonId", -1));
        SendComment send = Robolectric.buildActivity(SendComment.class, write).setup().get();
        assertEquals(Operations.ReplaceNumEnToFa("آرایشگاه مردانه نگین"), ((TextView) send.findViewById(R.id.salon_name)).getText().toString());
        View stars = send.findViewById(R.id.score);
        // A press and release near the right edge of the stars (width minus 2) sets the top
        // rating, stored later as 5.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stars.getWidth() - 2, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, stars.getWidth() - 2, 5, 0));
        ((EditText) send.findViewById(R.id.comment)).setText("  کار تمیز و سریع  ");
        send.findViewById(R.id.card_comment).performClick();
        waitUntil(send::isFinishing);
        assertEquals(DialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The user's own list puts the newest comment first, so item 0 is the comment just sent.
        JSONObject mine = get("/comment/user/list?startId=").getJSONArray("items").getJSONObject(0);
        assertEquals("کار تمیز و سریع", mine.getString("content"));
        assertEquals(5, mine.getDouble("rate"), 0);
        // The comment is approved on the server and the tab reloads: the count reaches 16, the
        // five-star bucket goes up by one, the review is first in the list, and the send-comment
        // section is GONE.
        server.moderateComment(mine.getInt("id"), true);
        tab.getReviewList();
        waitUntil(() -> tab.commentCount == 16);
        assertEquals(fives + 1, tab.scorePoints.get(0).number);
        list.scrollToPosition(0);
        assertTrue(texts(row(list, 0)).contains("کار تمیز و سریع"));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.linear_send_comment).getVisibility());

        // edited from the same screen, as the account's reviews open it
        SendComment edit = Robolectric.buildActivity(SendComment.class, new Intent()
                .putExtra("commentId", mine.getInt("id")).putExtra("rate", 5f).putExtra("content", "کار تمیز و سریع")).setup().get();
        assertEquals("کار تمیز و سریع", ((EditText) edit.findViewById(R.id.comment)).getText().toString());
        ((SimpleRatingBar) edit.findViewById(R.id.score)).setRating(3);
        ((EditText) edit.findViewById(R.id.comment)).setText("کار تمیز ولی کمی دیر");
        edit.findViewById(R.id.card_comment).performClick();
        waitUntil(edit::isFinishing);
        mine = get("/comment/user/list?startId=").getJSONArray("items").getJSONObject(0);
        assertEquals("کار تمیز ولی کمی دیر", mine.getString("content"));
        // The edit replaces both the text and the rating of the same comment (rate 3).
        assertEquals(3, mine.getDouble("rate"), 0);
    }

    /** A GET on the stand-in as the signed-in user. */
    private JSONObject get(String path) throws Exception {
        // The path is added after /webservice/api/v1, and the token saved at sign-in is sent as a
        // Bearer header. try-with-resources closes the response once its body has been read.
        Request request = new Request.Builder().url(server.baseUrl() + "/webservice/api/v1" + path)
                .header("Authorization", "Bearer " + Operations.getSharedPreferences().getString("access_token", "")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    @Test
    public void favouriteShowsOnMyStyleyShareAndItsLinkOpenTheSalon() throws Exception {
        // The signed-in start screen's top fragment is MyStyley, which begins with three favourite
        // salons.
        MyStyley my = (MyStyley) top(fromSplash());
        waitUntil(() -> my.isLoadPage);
        assertEquals(3, my.salonListFavorite.size());
        BarberPage page = Robolectric.buildActivity(BarberPage.class, new Intent().putExtra("salonId", 3)).setup().get();
        waitUntil(() -> page.viewPager.getAdapter() != null);
        // Salon 3 is not a favourite yet, so its button shows an empty heart.
        assertEquals("♡", page.favourite.getText().toString());

        // Adding a favourite needs no confirmation and puts salon 3 last in MyStyley's list.
        // Removing it shows a dialog whose ok takes the list back to three.
        page.favourite.performClick();
        waitUntil(() -> my.salonListFavorite.size() == 4);
        assertEquals("♥", page.favourite.getText().toString());
        assertEquals(3, my.salonListFavorite.get(3).id);
        page.favourite.performClick();
        topDialog().findViewById(R.id.ok).performClick();
        waitUntil(() -> my.salonListFavorite.size() == 3);
        assertEquals("♡", page.favourite.getText().toString());

        page.share.performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("پیرایش آقایان آرمان"));
        Uri link = Uri.parse(text.substring(text.indexOf("velvirex://")));
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        assertEquals(BarberPage.class.getName(), page.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        BarberPage linked = Robolectric.buildActivity(BarberPage.class, view).setup().get();
        waitUntil(() -> linked.viewPager.getAdapter() != null);
        // The page opened from the link finds salon 3 from the link alone, with no salonId extra,
        // and shows the same name.
        assertEquals(3, linked.salonId);
        assertEquals(page.name.getText().toString(), linked.name.getText().toString());
    }
}
