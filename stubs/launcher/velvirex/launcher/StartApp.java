/*
 * start sets up Splash and prints its visible texts. waitForNext then advances the main looper by
 * a simulated second per round, for up to a hundred rounds, and each round prints and dismisses
 * the latest dialog still showing. The first started intent that names a component is resolved to
 * its class by reflection and launched with that intent. Its screen is printed after three more
 * seconds.
 */
package velvirex.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ir.velvirex.start.Splash;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start (stubs/start.sh): runs the launcher Splash under Robolectric on a
 * device with Play services present, against the stand-in server at velvirex.domain, follows the
 * app to the screen it opens and prints what each screen and dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class StartApp {

    @Test
    public void start() {
        startProcess();
        Activity activity = Robolectric.buildActivity(Splash.class).setup().get();
        print(activity);
        Intent next = waitForNext(activity);
        if (next == null) return;
        activity = Robolectric.buildActivity(classOf(next), next).setup().get();
        settle(3);
        print(activity);
    }

    /** The device's part at process start: the providers the manifest declares run (Firebase's init). */
    public static void startProcess() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ir.velvirex.firebaseinitprovider");
    }

    /** Idles the main looper, closing each dialog it prints, until the activity starts another. */
    private Intent waitForNext(Activity activity) {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            settle(1);
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int d = shown.size() - 1; d >= 0; d--) {
                Dialog dialog = shown.get(d);
                if (!dialog.isShowing()) continue;
                System.out.println("[dialog] " + texts(dialog.getWindow().getDecorView()));
                dialog.dismiss();
                break;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void settle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("[screen " + activity.getClass().getSimpleName() + "] "
                + texts(activity.getWindow().getDecorView()));
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
