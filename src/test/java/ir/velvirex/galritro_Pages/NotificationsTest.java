/*
 * Checks the notifications entry on the Account tab: its unread badge, paging of the list, and
 * what opening an item does. The badge starts at three, shown in Persian digits. The list loads
 * ten items and then the rest as it scrolls. Opening an unseen message starts DialogActivity, and
 * opening an appointment's notice starts AppointmentDetails. Each one lowers the count, and the
 * badge shows the new count after going back to Account.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ir.velvirex.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotificationsTest extends OnHome {

    @Test
    public void listPagesAndOpeningOneLowersTheBadge() throws Exception {
        Home home = fromSplash();
        Account account = (Account) tab(home, 4);
        RecyclerView menu = account.getView().findViewById(R.id.rcvPrifile);
        // Row 3 of the Account menu is the notifications entry, and its badge appears once the
        // count has loaded.
        TextView badge = row(menu, 3).findViewById(R.id.notification_number);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        // Badge numbers are shown in Persian digits; this one is 3.
        assertEquals("۳", badge.getText().toString());

        clickRow(menu, 3);
        Notifications page = (Notifications) top(home);
        // The first page holds 10 items, and scrolling loads the remaining 3 to make 13.
        waitUntil(() -> page.notifications.size() == 10);
        assertTrue(texts(row(page.notificationList, 0)).contains("تخفیف ویژه"));
        scrollUntil(page.notificationList, 14);
        assertEquals(13, page.notifications.size());

        // the newest is an unseen message: it opens as a dialog and counts as seen
        page.notificationList.scrollToPosition(0);
        clickRow(page.notificationList, 0);
        Intent dialog = nextStarted();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("تخفیف ویژه", dialog.getStringExtra("title"));
        // Opening the unseen message lowers the count from 3 to 2.
        waitUntil(() -> account.settings.get(3).count == 2);

        // the next is a seeded appointment's: it opens that appointment
        clickRow(page.notificationList, 1);
        Intent details = nextStarted();
        assertEquals(AppointmentDetails.class.getName(), details.getComponent().getClassName());
        assertEquals((int) server.appointmentIds(USER).get(0), details.getIntExtra("id", 0));
        // The appointment notice was also unseen, so the count drops to 1.
        waitUntil(() -> account.settings.get(3).count == 1);

        home.onBackPressed();
        idle(300);
        assertTrue(top(home) instanceof Account);
        // The row is looked up again, since the list may have rebound its views after going back.
        waitUntil(() -> "۱".contentEquals(((TextView) row(menu, 3).findViewById(R.id.notification_number)).getText()));
    }
}
