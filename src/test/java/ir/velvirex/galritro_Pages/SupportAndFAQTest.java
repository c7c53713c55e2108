/*
 * Opens the support and FAQ page from row 6 of Home's account tab and checks its four questions,
 * that one expands into answers, that an answer opens a page holding its text, that the call
 * button dials, and that terms opens a page. `openPage` checks that an intent targets LoadWebView,
 * that the web view loaded the intent's "url" extra, and returns that page's HTML fetched over
 * HTTP, which must answer 200.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.velvirex.R;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportAndFAQTest extends OnHome {

    /** Opens the page in LoadWebView and returns the HTML the stand-in serves for it. */
    static String openPage(Intent intent) throws Exception {
        assertEquals(LoadWebView.class.getName(), intent.getComponent().getClassName());
        LoadWebView web = Robolectric.buildActivity(LoadWebView.class, intent).setup().get();
        String url = intent.getStringExtra("url");
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.scorllableWebview)).getLastLoadedUrl());
        try (okhttp3.Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, page.code());
            return page.body().string();
        }
    }

    @Test
    public void questionsAnswersCallAndTerms() throws Exception {
        Home home = fromSplash();
        clickRow(tab(home, 4).getView().findViewById(R.id.rcvPrifile), 6);
        SupportAndFAQ faq = (SupportAndFAQ) top(home);
        RecyclerView list = faq.getView().findViewById(R.id.recyclerView);
        // Four items before any question is expanded.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);

        // a question expands to its answers; an answer opens its page
        tap(list, row(list, 0));
        // Any items beyond the four questions are the answers the tap inserted.
        int children = list.getAdapter().getItemCount() - 4;
        assertTrue(children > 0);
        String answer = texts(row(list, 1));
        row(list, 1).findViewById(R.id.linear).performClick();
        idle(300);
        String page = openPage(nextStarted());
        // The row's text carries `texts`' '|' separators, removed before looking for it in the
        // page.
        assertTrue(page, page.contains(answer.replace("|", "")));

        faq.getView().findViewById(R.id.call_support).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's number must be a tel: URI beginning with 0.
        assertTrue(dial.getData().toString().startsWith("tel:0"));

        faq.getView().findViewById(R.id.terms_and_conditions).performClick();
        assertTrue(openPage(nextStarted()).contains("قوانین"));
    }
}
