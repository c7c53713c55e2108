package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.start.Splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for tests that go through Home: start it as the app does, find its top page, tap rows. */
public abstract class OnHome extends AppTest {

    /** Signs in and starts the app at Splash (messages already seen), then opens the Home it starts. */
    protected Home fromSplash() throws Exception {
        signIn(USER, PASSWORD);
        Operations.getSharedPreferences().edit().putString("lastMessage", "1000").apply();
        Robolectric.buildActivity(Splash.class).setup();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent home = nextStarted();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        return openHome(home);
    }

    protected static Home openHome(Intent intent) {
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        idle(500);
        return home;
    }

    /**
     * Taps tab i and lets its page load (the pages' delayed steps need them still attached). The
     * page's own loading view is taken before its inner pages, which have their own, exist.
     */
    protected static Fragment tab(Home home, int i) {
        Home.tabWidget.getChildTabViewAt(i).performClick();
        Fragment page = top(home);
        View loading = page.getView().findViewById(R.id.LoadingProgress);
        idle(600);
        waitUntil(() -> loading == null || loading.getVisibility() != View.VISIBLE);
        idle(600);
        return page;
    }

    /** The page Home shows on top: the visible one with the highest tag. */
    protected static Fragment top(Home home) {
        Fragment top = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f.isVisible() && f.getTag() != null && (top == null || Integer.parseInt(f.getTag()) > Integer.parseInt(top.getTag())))
                top = f;
        return top;
    }

    /** Row i of the list once it is laid out. */
    protected static View row(RecyclerView list, int i) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > i);
        list.scrollToPosition(i);
        waitUntil(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    protected static void clickRow(RecyclerView list, int i) {
        row(list, i).performClick();
        idle(300);
    }

    /** A finger tap on the middle of a view inside the list (for lists that act on touch). */
    protected static void tap(RecyclerView list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** Scrolls the list down by a screen at a time until it holds at least n items. */
    protected static void scrollUntil(RecyclerView list, int n) {
        waitUntil(() -> {
            list.scrollBy(0, 2000);
            return list.getAdapter().getItemCount() >= n;
        });
    }
}
