/*
 * Checks Home's tabs, back stack and routing of launch extras. One test taps every tab, opens a
 * deeper Account page and backs out, ending with the press-twice-to-exit rule. The other launches
 * Home with status extras, sends further intents to the running instance, and checks which page
 * comes to the top and which activity is started. A relaunch from history with saved state is also
 * checked: Home finishes and Splash starts.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ir.velvirex.R;
import ir.velvirex.start.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends OnHome {

    @Test
    public void tabsAndBackStack() throws Exception {
        Home home = fromSplash();
        assertTrue(top(home) instanceof MyStyley);
        assertEquals(0, Home.currentTab);
        Class<?>[] tabs = {MyStyley.class, SearchPager.class, Appointments.class, BlogPager.class, Account.class};
        // Tapping from the last tab down to the first makes every tap change the tab, ending back
        // on tab 0.
        for (int i = tabs.length - 1; i >= 0; i--) {
            assertTrue(tabs[i].isInstance(tab(home, i)));
            assertEquals(i, Home.currentTab);
            // Only the selected tab's label takes the theme colour.
            assertEquals(home.getResources().getColor(R.color.themeColor), ((TextView) Home.tabWidget.getChildTabViewAt(i).findViewById(R.id.text)).getCurrentTextColor());
        }

        // a deeper page from the Account tab, then back through the stack
        Fragment account = tab(home, 4);
        // Row 6 of the Account menu opens SupportAndFAQ over the Account page, which is hidden
        // rather than removed.
        clickRow(account.getView().findViewById(R.id.rcvPrifile), 6);
        assertTrue(top(home) instanceof SupportAndFAQ);
        assertTrue(account.isHidden());
        home.onBackPressed();
        // Each pop is given time to finish before the top page is read.
        idle(300);
        assertTrue(top(home) instanceof Account);
        home.onBackPressed();
        idle(300);
        assertTrue(top(home) instanceof MyStyley);
        // At the root, the first back press only shows the toast; the second one finishes Home.
        home.onBackPressed();
        assertEquals(home.getString(R.string.to_exit_press_return_key_again), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void statusExtrasRoute() throws Exception {
        signIn(USER, PASSWORD);
        // 1: My Styley and the message dialog
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class,
                new Intent().putExtra("status", 1).putExtra("title", "عنوان").putExtra("message", "متن پیام")).setup();
        Home home = controller.get();
        idle(500);
        assertTrue(top(home) instanceof MyStyley);
        Intent dialog = nextStarted();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        DialogActivity shown = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        String text = texts(topDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("عنوان") && text.contains("متن پیام"));
        // buttonLinear closes the message dialog, and the dialog's activity finishes with it.
        topDialog().findViewById(R.id.buttonLinear).performClick();
        assertTrue(shown.isFinishing());

        // while Home runs: 3 opens Account with its subStatus (2 opens the support chat)
        controller.newIntent(new Intent().putExtra("status", 3).putExtra("subStatus", 2));
        idle(500);
        assertTrue(top(home) instanceof Account);
        assertEquals(Support.class.getName(), nextStarted().getComponent().getClassName());

        // 2: Appointments and the appointment's details
        int id = server.appointmentIds(USER).get(0);
        controller.newIntent(new Intent().putExtra("status", 2).putExtra("appointmentId", id));
        idle(500);
        assertTrue(top(home) instanceof Appointments);
        Intent details = nextStarted();
        assertEquals(AppointmentDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(id, details.getIntExtra("id", -1));

        // reopened from recents with saved state: Splash starts and this Home closes
        Home again = Robolectric.buildActivity(Home.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).create(new Bundle()).get();
        assertTrue(again.isFinishing());
        assertEquals(Splash.class.getName(), nextStarted().getComponent().getClassName());
    }
}
