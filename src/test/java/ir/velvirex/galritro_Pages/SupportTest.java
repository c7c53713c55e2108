/*
 * Opens the support chat from the FAQ page and checks the unread badge, the first page of messages
 * and an older page loaded by scrolling up. It also checks sending a message, a reply that arrives
 * through the "update_messages" broadcast, and, after the chat closes, a reply counted on the
 * badge through "update_message_count". The server is the one adding the replies, so each step
 * waits for the screen to catch up.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.velvirex.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SupportTest extends OnHome {

    @Test
    public void chatLoadsSendsAndGetsReplies() throws Exception {
        Home home = fromSplash();
        clickRow(tab(home, 4).getView().findViewById(R.id.rcvPrifile), 6);
        SupportAndFAQ faq = (SupportAndFAQ) top(home);
        TextView badge = faq.getView().findViewById(R.id.notification_number);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        // Two unread replies before the chat is opened.
        assertEquals("2", badge.getText().toString());

        faq.getView().findViewById(R.id.chat_support).performClick();
        Intent intent = nextStarted();
        assertEquals(Support.class.getName(), intent.getComponent().getClassName());
        Support chat = Robolectric.buildActivity(Support.class, intent).setup().get();
        // The first load holds ten messages, the newest at index 9.
        waitUntil(() -> chat.messages.size() == 10);
        assertEquals("از همراهی شما سپاسگزاریم.", chat.messages.get(9).text);
        assertTrue(texts(row(chat.chatList, 9)).contains("از همراهی شما سپاسگزاریم."));
        // Scrolls up on each poll until the older page arrives, making twelve messages with the
        // oldest at index 0.
        waitUntil(() -> {
            chat.chatList.scrollBy(0, -2000);
            return chat.messages.size() == 12;
        });
        assertEquals("سلام، چطور می توانم نوبتم را تغییر دهم؟", chat.messages.get(0).text);

        ((EditText) chat.findViewById(R.id.txtMessage)).setText("سلام، نوبت فردا را لغو کنید");
        chat.findViewById(R.id.send).performClick();
        // Sending reloads the latest ten, with the sent message last and marked as the user's own.
        waitUntil(() -> chat.messages.size() == 10 && "سلام، نوبت فردا را لغو کنید".equals(chat.messages.get(9).text));
        assertTrue(chat.messages.get(9).fromCurrentUser);

        server.supportReply(USER, "لغو شد");
        chat.sendBroadcast(new Intent("update_messages"));
        waitUntil(() -> "لغو شد".equals(chat.messages.get(9).text));
        // After the reply, the message before it (the user's) has status 2.
        assertEquals(2, chat.messages.get(8).status);

        // a reply while the chat is closed shows on the badge
        chat.findViewById(R.id.back).performClick();
        server.supportReply(USER, "پاسخ دوم");
        home.sendBroadcast(new Intent("update_message_count"));
        // With the chat closed, the new reply shows as 1 on the badge.
        waitUntil(() -> "1".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);
    }
}
