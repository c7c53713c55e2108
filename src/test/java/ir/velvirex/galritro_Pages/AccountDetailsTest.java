/*
 * Runs one edit round trip on the account-details page, which is opened from row 0 of the profile
 * menu on Home's tab 4. The test checks the loaded birth date, gender and mobile, then types a new
 * name, sets a date in the date dialog's three number pickers and picks a gender in its dialog.
 * After saving, it waits until Account is back on top, a DialogActivity has been started and the
 * header shows the new name. It then reopens the page and checks that all three values came back
 * from the save.
 */
package ir.velvirex.galritro_Pages;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.Picker.PersianDatePicker;

import static org.junit.Assert.assertEquals;

public class AccountDetailsTest extends OnHome {

    @Test
    public void nameBirthdayAndGenderAreSavedAndShownAgain() throws Exception {
        signIn(USER, PASSWORD);
        Home home = openHome(new Intent(RuntimeEnvironment.getApplication(), Home.class));
        RecyclerView menu = tab(home, 4).getView().findViewById(R.id.rcvPrifile);
        View page = details(home, menu);
        assertEquals("1370 / 6 / 15", text(page, R.id.birth));
        assertEquals("خانم", text(page, R.id.gender));
        assertEquals(USER, text(page, R.id.mobile));

        ((EditText) page.findViewById(R.id.name)).setText("سارا محمدی");
        page.findViewById(R.id.birth_rel).performClick();
        Dialog date = topDialog();
        // The picker's children are set in order 0, 1, 2 to 1372, 2 and 9, which come back later
        // as "1372 / 2 / 9", so the children are year, month and day.
        PersianDatePicker picker = date.findViewById(R.id.datePicker);
        ((NumberPicker) picker.getChildAt(0)).setValue(1372);
        ((NumberPicker) picker.getChildAt(1)).setValue(2);
        ((NumberPicker) picker.getChildAt(2)).setValue(9);
        date.findViewById(R.id.okbut).performClick();
        page.findViewById(R.id.gender_rel).performClick();
        topDialog().findViewById(R.id.lnrGenderMan).performClick();
        topDialog().findViewById(R.id.okbut).performClick();
        page.findViewById(R.id.save).performClick();
        // Saving pops the details page, so the test waits on the top fragment and does not read
        // the old page.
        waitUntil(() -> top(home) instanceof Account);
        assertEquals(DialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        waitUntil(() -> "سارا محمدی".equals(text(top(home).getView(), R.id.txtFName)));

        // The page is opened again through the menu, so these assertions read what was loaded
        // after the save and not the views that were edited.
        page = details(home, menu);
        assertEquals("سارا محمدی", text(page, R.id.name));
        assertEquals("1372 / 2 / 9", text(page, R.id.birth));
        assertEquals("آقا", text(page, R.id.gender));
    }

    /**
     * The view is read right after the row click, and the wait then polls that same view until its
     * loading spinner is GONE, which means the fields are filled.
     */
    private static View details(Home home, RecyclerView menu) {
        clickRow(menu, 0);
        View page = top(home).getView();
        waitUntil(() -> page.findViewById(R.id.LoadingProgress).getVisibility() == View.GONE);
        return page;
    }

    /**
     * String.valueOf turns a null text into "null" rather than throwing, so a missing value fails
     * as a plain mismatch.
     */
    private static String text(View page, int id) {
        return String.valueOf(((TextView) page.findViewById(id)).getText());
    }
}
