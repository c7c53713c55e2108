package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ir.velvirex.AppTest;
import ir.velvirex.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTest {

    /** The fragment Home shows on top: the visible one with the highest tag. */
    static Fragment top(Home home) {
        Fragment top = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f.isVisible() && f.getTag() != null && (top == null || Integer.parseInt(f.getTag()) > Integer.parseInt(top.getTag())))
                top = f;
        return top;
    }

    static Home openHome(Intent intent) {
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        idle(500);
        return home;
    }

    /** Clicks row i of the recycler view once it is laid out. */
    static void clickRow(RecyclerView list, int i) {
        waitUntil(() -> list.findViewHolderForAdapterPosition(i) != null);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        idle(300);
    }

    @Test
    public void tabsAndBackStack() throws Exception {
        signIn(USER, PASSWORD);
        Home home = openHome(new Intent());
        assertTrue(top(home) instanceof MyStyley);
        assertEquals(0, Home.currentTab);
        Class<?>[] tabs = {MyStyley.class, ir.velvirex.galritro_Pages.SearchPager.class, Appointments.class, BlogPager.class, Account.class};
        for (int i = tabs.length - 1; i >= 0; i--) {
            Home.tabWidget.getChildTabViewAt(i).performClick();
            idle(100);
            assertTrue(tabs[i].isInstance(top(home)));
            assertEquals(i, Home.currentTab);
            assertEquals(home.getResources().getColor(R.color.themeColor), ((TextView) Home.tabWidget.getChildTabViewAt(i).findViewById(R.id.text)).getCurrentTextColor());
        }

        // a deeper page from the Account tab, then back through the stack
        Home.tabWidget.getChildTabViewAt(4).performClick();
        idle(600);
        Fragment account = top(home);
        clickRow(account.getView().findViewById(R.id.rcvPrifile), 6);
        assertTrue(top(home) instanceof SupportAndFAQ);
        assertTrue(account.isHidden());
        home.onBackPressed();
        idle(300);
        assertTrue(top(home) instanceof Account);
        home.onBackPressed();
        idle(300);
        assertTrue(top(home) instanceof MyStyley);
        home.onBackPressed();
        assertEquals(home.getString(R.string.to_exit_press_return_key_again), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void statusExtrasRoute() throws Exception {
        signIn(USER, PASSWORD);
        // 3: Account with its subStatus (2 opens the support chat)
        Home home = openHome(new Intent().putExtra("status", 3).putExtra("subStatus", 2));
        assertTrue(top(home) instanceof Account);
        assertEquals(Support.class.getName(), nextStarted().getComponent().getClassName());

        // 2: Appointments and the appointment's details
        int id = server.appointmentIds(USER).get(0);
        home = openHome(new Intent().putExtra("status", 2).putExtra("appointmentId", id));
        assertTrue(top(home) instanceof Appointments);
        Intent details = nextStarted();
        assertEquals(AppointmentDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(id, details.getIntExtra("id", -1));

        // 1: My Styley and the message dialog
        home = openHome(new Intent().putExtra("status", 1).putExtra("title", "عنوان").putExtra("message", "متن پیام"));
        assertTrue(top(home) instanceof MyStyley);
        Intent dialog = nextStarted();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        String shown = texts(topDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("عنوان") && shown.contains("متن پیام"));
        topDialog().findViewById(R.id.buttonLinear).performClick();
        assertNull(topDialog());
    }
}
