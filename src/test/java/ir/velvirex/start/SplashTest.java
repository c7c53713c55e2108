/*
 * Runs the splash screen against the server and checks three paths. On a fresh start, the new
 * messages show as dialogs once, the newest id is stored in "lastMessage", Intro opens, and a
 * second start shows none of them again. Payment deep links open Home with status extras. When the
 * server is down, an error dialog offers a retry that works once the server is back. Each test
 * waits on dialogs or started intents, since the splash works asynchronously.
 */
package ir.velvirex.start;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.galritro_Pages.Home;
import ir.velvirex.galritro_Pages.Intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SplashTest extends AppTest {

    @Test
    public void showsNewMessagesOnceThenOpensIntro() {
        Robolectric.buildActivity(Splash.class).setup();
        waitUntil(() -> topDialog() != null);
        // Kept to prove the second start adds no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue(shown >= 2);
        String lastMessage = Operations.getSharedPreferences().getString("lastMessage", "");
        // The newest message's id is stored as a positive number.
        assertTrue(Long.parseLong(lastMessage) > 0);
        // message 0 is on top, each dialog with its buttons
        assertTrue(texts(topDialog().getWindow().getDecorView()).contains("خوش آمدید"));
        assertNotNull(topDialog().findViewById(R.id.button_linear));
        while (topDialog() != null) topDialog().dismiss();
        // Idling 2100 ms lets the splash's delay pass before Intro is started.
        idle(2100);
        assertEquals(Intro.class.getName(), nextStarted().getComponent().getClassName());

        // started again: the same messages are not shown twice
        Robolectric.buildActivity(Splash.class).setup();
        // No dialog is expected this time; it waits only for the next screen.
        waitUntil(() -> idleAndPeek() != null);
        Intent next = nextStarted();
        assertEquals(Intro.class.getName(), next.getComponent().getClassName());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(lastMessage, Operations.getSharedPreferences().getString("lastMessage", ""));
    }

    @Test
    public void paymentLinksOpenHomeWithTheirStatus() throws Exception {
        signIn(USER, PASSWORD);
        // Seeds "lastMessage" so no message dialog comes before the deep link is handled.
        Operations.getSharedPreferences().edit().putString("lastMessage", "1000").apply();

        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("velvirex://payment.charge"))).setup();
        waitUntil(() -> idleAndPeek() != null);
        Intent charge = nextStarted();
        assertEquals(Home.class.getName(), charge.getComponent().getClassName());
        // The charge link opens Home with status 3 and subStatus 1.
        assertEquals(3, charge.getIntExtra("status", -1));
        assertEquals(1, charge.getIntExtra("subStatus", -1));

        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("velvirex://payment.invoice?id=7"))).setup();
        waitUntil(() -> idleAndPeek() != null);
        Intent invoice = nextStarted();
        assertEquals(2, invoice.getIntExtra("status", -1));
        // The invoice link gives status 2 and takes the appointment id from the query, here 7.
        assertEquals(7, invoice.getIntExtra("appointmentId", -1));
    }

    @Test
    public void retryAfterTheServerIsBackGoesOn() throws Exception {
        whileServerDown(() -> {
            Robolectric.buildActivity(Splash.class).setup();
            waitUntil(() -> topDialog() != null);
            // While down, the error dialog's button reads "try again" and no screen is started.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.try_again), ((TextView) topDialog().findViewById(R.id.ok)).getText().toString());
            assertNull(nextStarted());
        });
        Dialog error = topDialog();
        error.findViewById(R.id.ok).performClick();
        // Once the server is back, the retry goes on: a new dialog replaces the error and
        // "lastMessage" gets stored.
        waitUntil(() -> topDialog() != null && topDialog() != error);
        assertTrue(Operations.getSharedPreferences().contains("lastMessage"));
    }

    private static Intent idleAndPeek() {
        // Peeks without removing, so `nextStarted` still takes the same intent afterwards.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
