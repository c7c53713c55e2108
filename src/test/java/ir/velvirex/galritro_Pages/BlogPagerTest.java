/*
 * Drives the home screen's blog tab from start to end. It waits for the five-page pager and checks
 * that the last page, titled for all posts, lists ten posts with their row text and loads more on
 * scrolling. It then switches to the first category tab, checks that every post there carries that
 * category, and opens the first post to check that its page contains the title.
 */
package ir.velvirex.galritro_Pages;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import ir.velvirex.R;
import ir.velvirex.galritro_Model.BlogModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BlogPagerTest extends OnHome {

    @Test
    public void categoriesListPostsAndOpenThem() throws Exception {
        // Index 3 picks the blog tab of the home screen reached from the splash, and the cast
        // fails at once if another fragment sits there.
        BlogPager blog = (BlogPager) tab(fromSplash(), 3);
        ViewPager pager = blog.getView().findViewById(R.id.viewPager_1);
        // The adapter is filled asynchronously, so its titles can only be read after this wait.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        assertEquals("همه", pager.getAdapter().getPageTitle(4));

        // "all": the newest posts with title, date | category and thumbnail, more on scrolling
        Blog all = page(blog, 4);
        waitUntil(() -> all.allBlogs.size() == 10);
        BlogModel post = all.allBlogs.get(0);
        assertTrue(post.thumbnail.startsWith(server.baseUrl()));
        // The expected text follows the row's texts, each followed by a bar, with the date and
        // category sharing one padded separator.
        assertEquals(post.listTitle + "|" + post.updateDateStr + "   |   " + post.category + "|", texts(row(all.blogList, 0)));
        scrollUntil(all.blogList, 15);

        // a category tab lists only its posts
        ((ViewGroup) ((ViewGroup) blog.getView().findViewById(R.id.slidingTabStrip_1)).getChildAt(0)).getChildAt(0).performClick();
        Blog category = page(blog, 0);
        waitUntil(() -> !category.allBlogs.isEmpty());
        for (BlogModel p : category.allBlogs)
            assertEquals(pager.getAdapter().getPageTitle(0), p.category);

        // a post opens its page
        row(category.blogList, 0).findViewById(R.id.card).performClick();
        String html = SupportAndFAQTest.openPage(nextStarted());
        assertTrue(html.contains(category.allBlogs.get(0).listTitle));
    }

    /**
     * Each child fragment is cast to Blog and matched on its own position field, so the check runs
     * against the fragment behind that tab; a missing position ends in an AssertionError.
     */
    static Blog page(BlogPager blog, int position) {
        for (Fragment f : blog.getChildFragmentManager().getFragments())
            if (((Blog) f).position == position)
                return (Blog) f;
        throw new AssertionError("no page " + position);
    }
}
