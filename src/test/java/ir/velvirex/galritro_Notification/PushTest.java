/*
 * Feeds data messages straight into the app's messaging service and checks the notifications it
 * posts, where tapping them leads, and what the server records. @Before makes Home the top task;
 * onTop or an empty task list changes that, and the service's handling depends on it. push sends a
 * message and looks up the notification by the id the service posts under. tap fires the
 * notification's intent and returns the target started after SeenNotification. The last test
 * plants a device token, then follows it through Home's registration and the logout that removes
 * it.
 */
package ir.velvirex.galritro_Notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TabWidget;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_Pages.AppointmentDetails;
import ir.velvirex.galritro_Pages.DialogActivity;
import ir.velvirex.galritro_Pages.Home;
import ir.velvirex.galritro_Pages.SeenNotification;
import ir.velvirex.galritro_Pages.Support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    private Intent seen;

    /** The device's part: the notification sound plays, and Home is the task on top. */
    @Before
    public void device() {
        // Every media source reports a 100 ms duration with no preparation delay, so the
        // notification sound can be prepared and played under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        onTop(Home.class);
    }

    @Test
    public void eachTypePostsItsNotificationAndTapOpensItsTarget() throws Exception {
        // Signing in makes pushes addressed to USER count as this user's.
        signIn(USER, PASSWORD);
        int appointment = server.appointmentIds(USER).get(0);
        int note = server.unseenNotifications(USER).get(0);

        // A type 1 push is posted under the appointment id taken from its value, and its tap gives
        // Home status 2.
        Notification n = push(note, "1", USER, "1", "{\"id\":" + appointment + "}", "true", "نوبت تایید شد");
        assertEquals("default_channel_id", n.getChannelId());
        assertEquals("نوبت تایید شد", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("متن", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent home = tap(n);
        assertEquals(2, home.getIntExtra("status", -1));
        // SeenNotification is built with the intent captured by tap; waitUntil then polls until
        // the server no longer lists the notification as unseen.
        Robolectric.buildActivity(SeenNotification.class, seen).setup();
        waitUntil(() -> !server.unseenNotifications(USER).contains(note));
        // Home started with status 2 goes on to open AppointmentDetails with the appointment id.
        Robolectric.buildActivity(Home.class, home).setup();
        Intent details = nextStarted();
        assertEquals(AppointmentDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(appointment, details.getIntExtra("id", -1));

        // With no user, the data has no userName key. This type 2 push is posted under its own id
        // 9001 and leads Home to status 1, then to DialogActivity.
        home = tap(push(9001, "2", null, "1", "", "false", "پیام عمومی"));
        assertEquals(1, home.getIntExtra("status", -1));
        Robolectric.buildActivity(Home.class, home).setup();
        waitUntil(() -> nextIs(DialogActivity.class) != null);
        // Targets 2 and 4 both use the value as the tapped intent's data, while target 3 builds a
        // different URI from the package name.
        for (String target : new String[]{"2", "4"})
            assertEquals("https://t.me/x", tap(push(9002, "2", USER, target, "https://t.me/x", "false", "لینک")).getDataString());
        assertEquals("market://details?id=ir.velvirex", tap(push(9003, "2", USER, "3", "ir.velvirex", "false", "بازار")).getDataString());

        // with no task of the app running
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        home = tap(push(9004, "3", USER, "1", "7", "false", "پاسخ پشتیبانی"));
        assertEquals(3, home.getIntExtra("status", -1));
        assertEquals(2, home.getIntExtra("subStatus", -1));
        Robolectric.buildActivity(Home.class, home).setup();
        waitUntil(() -> nextIs(Support.class) != null);
    }

    @Test
    public void chatPushWithSupportOnTopRefreshesItAndOtherUsersGetNothing() throws Exception {
        signIn(USER, PASSWORD);
        Activity support = Robolectric.buildActivity(Support.class).setup().get();
        waitUntil(() -> texts(support).contains("از همراهی شما سپاسگزاریم."));
        // With Support on top, the chat push below must refresh the open screen through its
        // broadcast instead.
        onTop(Support.class);
        server.supportReply(USER, "پاسخ تازه پشتیبانی");
        send(9005, "3", USER, "1", "7", "false", "پاسخ پشتیبانی");
        waitUntil(() -> texts(support).contains("پاسخ تازه پشتیبانی"));

        send(9006, "1", "09351112233", "1", "{\"id\":1}", "false", "دیگری");
        send(9007, "2", "09351112233", "1", "", "false", "دیگری");
        send(9008, "3", "09351112233", "1", "7", "false", "دیگری");
        // The count includes push 9005, so a chat push with Support on top posts no notification
        // either. Pushes addressed to another number post nothing for types 1, 2 and 3.
        assertEquals(0, notifications().size());
    }

    @Test
    public void homeRegistersTheDeviceTokenAndLogOutRemovesIt() throws Exception {
        signIn(USER, PASSWORD);
        // The token is planted before Home is created, so Home finds it and sends it to the
        // server.
        deviceToken("device-token-1");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitUntil(() -> server.playerIds(USER).contains("device-token-1"));
        idle(500);
        ((TabWidget) home.findViewById(R.id.tabs)).getChildTabViewAt(4).performClick();
        idle(500);
        home.findViewById(R.id.log_out).performClick();
        // Logging out asks for confirmation first.
        topDialog().findViewById(R.id.ok).performClick();
        waitUntil(() -> server.playerIds(USER).isEmpty());
    }

    /** What FCM delivers: a data message with the keys the app's server sends. */
    private static void send(int id, String type, String user, String target, String value, String ack, String title) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .addData("id", String.valueOf(id)).addData("type", type).addData("target", target)
                .addData("value", value).addData("requireAck", ack).addData("title", title).addData("content", "متن");
        if (user != null) b.addData("userName", user);
        // A fresh service is created for each message, and onMessageReceived runs synchronously on
        // the test thread.
        Robolectric.buildService(MyFireBaseMessagingService.class).create().get().onMessageReceived(b.build());
    }

    private static Notification push(int id, String type, String user, String target, String value, String ack, String title) {
        send(id, type, user, target, value, ack, title);
        // types 1 and 3 post under the appointment's or the chat's id, type 2 under the message's
        int shown = type.equals("1") ? Integer.parseInt(value.replaceAll("\\D", "")) : type.equals("3") ? Integer.parseInt(value) : id;
        Notification n = notifications().getNotification(shown);
        assertNotNull("no notification " + shown, n);
        return n;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the notification: SeenNotification starts on top of the target, which is returned. */
    private Intent tap(Notification n) throws Exception {
        // Firing the content intent records the activities it starts, SeenNotification first and
        // then the target.
        n.contentIntent.send();
        seen = nextStarted();
        assertEquals(SeenNotification.class.getName(), seen.getComponent().getClassName());
        return nextStarted();
    }

    private static Intent nextIs(Class<?> activity) {
        Intent next = nextStarted();
        // The next started intent is consumed even when it does not match, so each poll in
        // waitUntil discards one.
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName()) ? next : null;
    }

    /** The system's part: the task on top (the service looks at its top activity). */
    private static void onTop(Class<?> activity) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only topActivity is set, because that is the field the service reads.
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The device's part: the token Google issued to this install earlier, kept where firebase-iid keeps it. */
    private static void deviceToken(String token) throws Exception {
        // Called first so the static store exists before it is read by reflection.
        FirebaseInstanceId.getInstance();
        Field field = FirebaseInstanceId.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(null);
        // Saves the token through the private store's saveToken, using the same sender id as the
        // data messages in send.
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(store, "", "100000000000", "*", token, "1");
    }
}
