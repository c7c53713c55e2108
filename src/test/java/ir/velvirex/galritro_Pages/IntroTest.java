/*
 * Runs a fresh install through Splash into Intro, then checks Intro's slider and its two buttons.
 * openIntro closes each dialog Splash shows, lets time pass, and opens the screen Splash started.
 * follow takes the last started intent off the queue, checks its class and builds that activity.
 * started only peeks, so a test can wait on it and then still follow the same intent.
 */
package ir.velvirex.galritro_Pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_GUI.ImageSlider.SliderLayout;
import ir.velvirex.start.Splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IntroTest extends AppTest {

    /** A fresh install: Splash shows its messages, they are closed, and Intro opens. */
    static Intro openIntro() {
        Robolectric.buildActivity(Splash.class).setup();
        waitUntil(() -> topDialog() != null);
        while (topDialog() != null) topDialog().dismiss();
        // Waits 2100 ms before reading which screen was started next.
        idle(2100);
        return follow(Intro.class);
    }

    /** Starts the activity the app asked for last, checking it is the expected screen. */
    static <T extends Activity> T follow(Class<T> screen) {
        // nextStarted takes the intent off the queue, so each intent can be followed only once.
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The activity the app asked for last, left in place; null if none. */
    static Intent started() {
        // Peeking leaves the intent queued for a later follow.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void slidesCycleAndButtonsOpenSignUpAndSignIn() {
        Intro intro = openIntro();
        ViewPager pager = (ViewPager) ((SliderLayout) intro.findViewById(R.id.slider)).getChildAt(0);
        TextView title = intro.findViewById(R.id.title);
        // Four slides, each with its own title text.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("همیشه خوش‌تیپ", title.getText().toString());

        // Ten seconds on the main looper moves the slider on by one page, from 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("همیشه نوبت با شماست", title.getText().toString());
        pager.setCurrentItem(3);
        assertEquals("تاریخچه خدمات", title.getText().toString());
        // From the last page (3), the next automatic step wraps round to page 0.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(0, pager.getCurrentItem());

        intro.findViewById(R.id.signup).performClick();
        assertEquals(RegisterUser.class.getName(), nextStarted().getComponent().getClassName());
        intro.findViewById(R.id.signin).performClick();
        assertEquals(LoginUser.class.getName(), nextStarted().getComponent().getClassName());
    }
}
