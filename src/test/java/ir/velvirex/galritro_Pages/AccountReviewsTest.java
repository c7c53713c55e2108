/*
 * Opens the account's review list from profile menu row 2 and waits for its nine rows. The first
 * row is a visited salon: its status button starts SendComment with salonId 4, and it has no edit
 * button. Later rows show a rejected review, a review waiting for approval that can be edited, and
 * one whose status label is hidden. Editing the waiting review starts a screen with its comment id
 * and current text.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ir.velvirex.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountReviewsTest extends OnHome {

    @Test
    public void listsReviewsWithTheirStatesAndVisitedSalonsToReview() throws Exception {
        signIn(USER, PASSWORD);
        Home home = openHome(new Intent(RuntimeEnvironment.getApplication(), Home.class));
        clickRow(tab(home, 4).getView().findViewById(R.id.rcvPrifile), 2);
        RecyclerView list = top(home).getView().findViewById(R.id.list_reviews);
        // five visited salons not yet reviewed, then the user's reviews newest first, then the footer
        waitUntil(() -> list.getAdapter().getItemCount() == 9);

        View visited = row(list, 0);
        assertEquals("ثبت نظر", status(visited).getText().toString());
        status(visited).performClick();
        Intent send = nextStarted();
        assertEquals(SendComment.class.getName(), send.getComponent().getClassName());
        assertEquals(4, send.getIntExtra("salonId", -1));
        // Only rows for written reviews offer edit, so a visited salon's row hides it entirely
        // (GONE).
        assertEquals(View.GONE, visited.findViewById(R.id.edit).getVisibility());

        assertTrue(status(row(list, 5)).getText().toString().contains("رد شده"));
        // INVISIBLE, not GONE: row 7's status keeps its place in the layout but shows nothing.
        assertEquals(View.INVISIBLE, status(row(list, 7)).getVisibility());
        View waiting = row(list, 6);
        assertTrue(status(waiting).getText().toString().contains("در انتظار تایید"));
        // The edit intent carries commentId 901 and the existing text, so the edit screen can open
        // already filled in.
        waiting.findViewById(R.id.edit).performClick();
        Intent edit = nextStarted();
        assertEquals(901, edit.getIntExtra("commentId", -1));
        assertEquals("خوب بود ولی کمی شلوغ بود", edit.getStringExtra("content"));
    }

    /**
     * Every row type is checked through the same R.id.status view, whether it acts as a button or
     * as a label.
     */
    private static TextView status(View row) {
        return row.findViewById(R.id.status);
    }
}
