/*
 * Opens wallet and gift from row 1 of Home's account tab and checks that each tab's list and
 * balance match the server, that scrolling loads more, and that a failed page is asked for again.
 * It also checks that a pull refreshes the wallet and that a charge is refused when empty or too
 * small. An accepted charge opens a gateway whose return link leads back to the wallet with the
 * balance unchanged. `list` waits for a tab's first page and balance, `balance` compares the shown
 * balance with the server's, and `pull` performs a swipe-to-refresh.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Method;

import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.start.Splash;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Wallet and gift from the Account tab, on the framework's own TabHost (Robolectric's stand-in for
 * it does not host FragmentTabHost's tabs).
 */
@Config(shadows = {WalletAndGiftTest.FrameworkTabHost.class, WalletAndGiftTest.FrameworkTabSpec.class})
public class WalletAndGiftTest extends OnHome {

    // Both shadows have no methods, so Robolectric runs the framework's own TabHost and TabSpec
    // code.
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    @Test
    public void transactionsPageAndRefreshAndAnUnpaidChargeLeavesTheWallet() throws Exception {
        signIn(USER, PASSWORD);
        Operations.getSharedPreferences().edit().putString("lastMessage", "1000").apply();
        Home home = openHome(new Intent(RuntimeEnvironment.getApplication(), Home.class));
        clickRow(tab(home, 4).getView().findViewById(R.id.rcvPrifile), 1);
        WalletAndGift tabs = (WalletAndGift) top(home);
        // The wallet balance before charging; an unpaid charge must leave it unchanged.
        long wallet0 = server.balance(USER, 1);

        // gift tab: its balance and transactions, more on scrolling
        tabs.tabHost.getTabWidget().getChildTabViewAt(0).performClick();
        idle(600);
        // The gift tab shows the balance of source 2, the wallet tab that of source 1.
        RecyclerView gifts = list(tabs, Operations.Gift, 2);
        // Thirteen items means a second page was added to the first eleven.
        scrollUntil(gifts, 13);

        // wallet tab; a pull reloads the first page
        tabs.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
        idle(600);
        RecyclerView wallet = list(tabs, Operations.Wallet, 1);
        // a page that fails once (the stand-in is briefly down) is asked for again
        whileServerDown(() -> {
            wallet.scrollBy(0, 2000);
            idle(1000);
        });
        wallet.scrollBy(0, -500);
        scrollUntil(wallet, 13);
        // Swipe-to-refresh only starts with the list at its top, so it is scrolled back first.
        wallet.scrollToPosition(0);
        idle(100);
        pull(tabs.getChildFragmentManager().findFragmentByTag(Operations.Wallet).getView().findViewById(R.id.swipeRefreshLayout));
        // The refresh drops back to the first page of eleven items.
        waitUntil(() -> wallet.getAdapter().getItemCount() == 11);

        // charge: the balance, an empty amount, one the stand-in refuses, then its gateway
        tabs.getChildFragmentManager().findFragmentByTag(Operations.Wallet).getView().findViewById(R.id.linear_charge).performClick();
        idle(300);
        View charge = top(home).getView();
        // The charge screen shows the same wallet balance.
        waitUntil(() -> balance(charge, 1));
        TextInputLayout price = charge.findViewById(R.id.priceInput);
        charge.findViewById(R.id.cardOK).performClick();
        // An empty amount is refused at once, before any request.
        assertEquals("مبلغ را وارد کنید", price.getError().toString());
        ((EditText) charge.findViewById(R.id.priceEdit)).setText("500");
        charge.findViewById(R.id.cardOK).performClick();
        // The server refuses 500, and its answer arrives asynchronously, hence the wait.
        waitUntil(() -> price.getError() != null && price.getError().toString().startsWith("مبلغ شارژ باید"));
        ((EditText) charge.findViewById(R.id.priceEdit)).setText("50000");
        charge.findViewById(R.id.cardOK).performClick();
        // An accepted amount starts a view intent for the payment gateway.
        waitUntil(() -> peek() != null);
        Intent gateway = nextStarted();
        assertEquals(Intent.ACTION_VIEW, gateway.getAction());

        // the browser shows the gateway, unpaid, and its link leads back to the wallet
        String page = new OkHttpClient().newCall(new Request.Builder().url(gateway.getData().toString()).build()).execute().body().string();
        assertTrue(page.contains("پرداخت نشده"));
        // The greedy `.*` before href keeps the page's last link; that link is then opened through
        // Splash as a deep link.
        String back = page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse(back))).setup();
        waitUntil(() -> peek() != null);
        Home again = openHome(nextStarted());
        // The deep link reopens Home with the wallet screen on top.
        waitUntil(() -> top(again) instanceof WalletAndGift);
        list((WalletAndGift) top(again), Operations.Wallet, 1);
        assertEquals(wallet0, server.balance(USER, 1));
    }

    /** The tab's list once loaded, its balance as the stand-in holds it. */
    private RecyclerView list(WalletAndGift tabs, String tag, int source) {
        waitUntil(() -> {
            Fragment page = tabs.getChildFragmentManager().findFragmentByTag(tag);
            return page != null && page.getView() != null && balance(page.getView(), source)
                    && page.getView().findViewById(R.id.LoadingProgress).getVisibility() == View.GONE
                    && ((RecyclerView) page.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 11;
        });
        return tabs.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recyclerView);
    }

    private boolean balance(View page, int source) {
        String text = ((TextView) page.findViewById(R.id.balanceVal)).getText().toString();
        // Expects the label "موجودی: " plus the balance through Operations.decimalFormat plus "
        // تومان".
        return text.equals("موجودی: " + Operations.decimalFormat(String.valueOf(server.balance(USER, source))) + " تومان");
    }

    /**
     * A finger pulling the list down. The layout answers once its spinner's animation has been
     * drawn to the end, which here (no frames drawn) is handed to the spinner as the frame would.
     */
    private static void pull(ViewGroup layout) throws Exception {
        // Events go down at y=10, move from 60 to 1000 in steps of 50, and lift at 1000, each
        // timed y milliseconds after the down event.
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1000; y += 50)
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        idle(100);
        // The gesture alone must put the layout into its refreshing state.
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        // Calls View's onAnimationEnd on the spinner child by reflection, since no frame is drawn
        // to end its animation.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView"))
                end.invoke(layout.getChildAt(i));
    }

    private static Intent peek() {
        // Peeks without removing the intent, so `nextStarted` can still take it.
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
