/*
 * Turns Firebase push messages into local notifications for appointment, announcement and
 * support-chat events. onMessageReceived reads the payload's "type" and hands the message to
 * showNotification only if its "userName" equals the "user1" value in the "mypref" preferences;
 * type 2 also passes when no userName is sent. showNotification picks the tap target for each
 * type, sends broadcasts so open screens refresh, and posts a notification on
 * "default_channel_id". Tapping it opens the target with SeenNotification above it. Both methods
 * swallow every exception, so a malformed payload simply produces no notification.
 */
package ir.velvirex.galritro_Notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.galritro_Pages.Home;
import ir.velvirex.galritro_Pages.SeenNotification;

import org.json.JSONObject;

import java.util.List;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        try {
            SharedPreferences preferences = getSharedPreferences("mypref", MODE_PRIVATE);
            // A missing or non-numeric "type" makes parseInt throw, and the empty catch drops the
            // message; types other than 1, 2 and 3 match no case and are ignored as well.
            int type = Integer.parseInt(message.getData().get("type"));
            switch (type) {
                case 1: {
                    if (message.getData().containsKey("userName")) {
                        // Types 1 and 3 need a userName, and it must equal the stored user
                        // exactly, since equals is case-sensitive.
                        if (preferences.getString("user1", "").equals(message.getData().get("userName")))
                            showNotification(message, type);
                    }
                }
                break;
                case 2: {
                    // A type 2 message without userName goes to every user; with a userName, the
                    // same owner check as types 1 and 3 applies.
                    if (!message.getData().containsKey("userName"))
                        showNotification(message, type);
                    else {
                        if (preferences.getString("user1", "").equals(message.getData().get("userName")))
                            showNotification(message, type);
                    }
                }
                break;
                case 3: {
                    if (message.getData().containsKey("userName")) {
                        if (preferences.getString("user1", "").equals(message.getData().get("userName")))
                            showNotification(message, type);
                    }
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the notification for a message that passed the user check in onMessageReceived; type
     * has already been parsed there.
     */
    private void showNotification(RemoteMessage message, int type) {
        try {
            CharSequence title = null, content = null;
            int target = 0;
            String value = null;
            String requireAck = null;
            int chatId = -1, notificationId = -1;
            Intent intent = null;
            title = message.getData().get("title");
            content = message.getData().get("content");
            // target is parsed for every type, so a payload without a numeric "target" posts
            // nothing even for types 1 and 3, where target is not used.
            target = Integer.parseInt(message.getData().get("target"));
            value = message.getData().get("value");
            requireAck = message.getData().get("requireAck");

            switch (type) {
                case 1:
                    try {
                        // For type 1, value is a JSON object whose "id" is the appointment id. For
                        // example, value {"id":42} gives notification id 42 and opens Home with
                        // appointmentId 42 and status 2, so a later message for appointment 42
                        // replaces the earlier notification.
                        JSONObject jsonObject = new JSONObject(value);
                        chatId = jsonObject.getInt("id");
                        notificationId = chatId;
                        intent = new Intent(getApplicationContext(), Home.class);
                        intent.putExtra("appointmentId", chatId);
                        intent.putExtra("status", 2);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // These broadcasts tell open appointment screens to reload; only the list
                        // refresh carries no id. If value fails to parse, the inner catch skips
                        // them and intent stays null, so no notification is shown.
                        sendBroadcast(new Intent("refresh_appointment"));
                        Intent intent1 = new Intent("refresh_appointment_details");
                        intent1.putExtra("id", chatId);
                        sendBroadcast(intent1);

                        intent1 = new Intent("refresh_appointment_favourites_status");
                        intent1.putExtra("id", chatId);
                        sendBroadcast(intent1);

                        intent1 = new Intent("refresh_appointment_barberPage_status");
                        intent1.putExtra("id", chatId);
                        sendBroadcast(intent1);
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    // Type 2 uses the payload "id" as the notification id. Target 1 shows the text
                    // in Home (status 1), target 2 opens value as a link and prefers the Telegram
                    // app when it is installed, target 3 opens the store page for the package
                    // named in value, and target 4 opens any link. Any other target leaves intent
                    // null.
                    notificationId = Integer.parseInt(message.getData().get("id"));
                    switch (target) {
                        case 1:
                            intent = new Intent(getApplicationContext(), Home.class);
                            intent.putExtra("message", content);
                            intent.putExtra("title", title);
                            intent.putExtra("status", 1);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 2:
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(value));
                            if (Operations.isAppAvailable(this, "org.telegram.messenger"))
                                intent.setPackage("org.telegram.messenger");

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 3://open bazar
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + value));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 4:
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(value));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                    }
                    break;
                case 3: {
                    // For type 3, value is the chat id as a plain number. It is also stored in the
                    // static Operations.chatId, where other code can read it.
                    chatId = Integer.parseInt(value);
                    notificationId = chatId;
                    Operations.chatId = chatId;

                    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                    // Asking for one task returns at most the frontmost task, which is the only
                    // one the check below looks at.
                    List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
                    // The most recent task is checked. If a Support screen is on top, it just
                    // refreshes its messages and intent stays null. Otherwise, or with no task
                    // running, the unread count is updated and the notification opens Home.
                    if (!taskList.isEmpty() && taskList.get(0).topActivity.getClassName().contains("Support")) {
                        sendBroadcast(new Intent("update_messages"));
                    } else {
                        sendBroadcast(new Intent("update_message_count"));
                        intent = new Intent(getApplicationContext(), Home.class);
                        intent.putExtra("status", 3);
                        intent.putExtra("subStatus", 2);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
                break;
            }

            // This broadcast is sent before the null-intent check, so it goes out even when no
            // notification is posted.
            if (requireAck.equals("true")) {
                sendBroadcast(new Intent("show_notification_number"));
            }

            // seenIntent carries the ack flag and the payload id; it is built for every type from
            // "id", so a type 1 or 3 payload also needs a numeric "id".
            Intent seenIntent = new Intent(getApplicationContext(), SeenNotification.class);
            seenIntent.putExtra("requireAck", requireAck);
            seenIntent.putExtra("id", Integer.parseInt(message.getData().get("id")));

            // No target (Support on top, or a type-1 value that did not parse): no notification.
            if (intent == null)
                return;

            // getActivities starts both intents, with seenIntent (the last) on top and the target
            // beneath it. The millisecond-based request code differs between calls, so earlier
            // pending intents are not reused, and FLAG_ONE_SHOT lets this one fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivities(
                    getBaseContext(),
                    (int) System.currentTimeMillis(),
                    new Intent[]{intent, seenIntent},
                    PendingIntent.FLAG_ONE_SHOT
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), "default_channel_id");
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setContentIntent(pendingIntent);
            builder.setSubText(getResources().getString(R.string.app_name_fa));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            builder.setSmallIcon(R.drawable.icon_note);
            builder.setOngoing(false);
            // The builder and the channel both have no sound because the app plays its own sound
            // through MediaPlayer below.
            builder.setSound(null);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setWhen(0);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // From Android O the channel is created only when it is missing; after creation the
            // system keeps the settings of an existing channel, so changing these values does not
            // affect devices where the channel already exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("default_channel_id") == null) {
                NotificationChannel channel = new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setSound(null, null);
                builder.setChannelId("default_channel_id");
                notificationManager.createNotificationChannel(channel);
            }

            // Plays the app's own notification sound; the completion listener frees the player
            // once playback ends.
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.man);
            mediaPlayer.start();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });

            // Posting with an id that is already shown replaces that notification rather than
            // adding a second one.
            notificationManager.notify(notificationId, builder.build());

        } catch (Exception ex) {

        }
    }
}
