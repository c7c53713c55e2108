/*
 * Checks phone and email editing on the account details page. The phone flow enters a new number
 * and types a wrong six-digit code, which brings up the error dialog and clears the boxes. It then
 * types the code the server last issued and returns to the details page, where the number is
 * shown, saved as the sign-in name and accepted for signing in. The email flow checks the
 * empty-field toast, the inline error for a malformed address and that a valid address shows after
 * saving.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ChangePhoneTest extends OnHome {
    /**
     * A fixed number, so that server.lastCode can fetch the code sent to it.
     */
    private static final String NEW_PHONE = "09131234567";

    @Test
    public void aCodeConfirmsTheNewPhoneWhichBecomesTheSignInName() throws Exception {
        Home home = details();
        top(home).getView().findViewById(R.id.changePhone).performClick();
        idle(300);
        View page = top(home).getView();
        ((EditText) page.findViewById(R.id.changePhoneEdit)).setText(NEW_PHONE);
        page.findViewById(R.id.rltChangePhoneOK).performClick();
        waitUntil(() -> top(home) instanceof ConfirmPhone);
        View confirm = top(home).getView();
        assertEquals(NEW_PHONE, ((TextView) confirm.findViewById(R.id.txtPhone)).getText().toString());
        String code = server.lastCode(NEW_PHONE);

        // Choosing between two codes guarantees the typed one differs from the issued code.
        type(confirm, code.equals("111111") ? "222222" : "111111");
        // The verify button gets real touch events at its centre instead of performClick.
        tap(home, confirm.findViewById(R.id.rltVerifyOK));
        waitUntil(() -> topDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_confirm_code),
                ((TextView) topDialog().findViewById(R.id.titr)).getText().toString());
        // A rejected code empties the boxes, so the real code goes into cleared fields.
        assertEquals("", ((EditText) confirm.findViewById(R.id.edtConfirm1)).getText().toString());
        topDialog().dismiss();

        type(confirm, code);
        tap(home, confirm.findViewById(R.id.rltVerifyOK));
        // The button is already disabled while the correct code is being checked.
        assertFalse(confirm.findViewById(R.id.rltVerifyOK).isEnabled());
        waitUntil(() -> top(home) instanceof AccountDetails);
        // A successful change is also reported through a started DialogActivity.
        assertEquals(DialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        waitUntil(() -> NEW_PHONE.equals(((TextView) top(home).getView().findViewById(R.id.mobile)).getText().toString()));
        // The stored sign-in name under user1 now holds the new number, and signing in with it and
        // the old password must succeed.
        assertEquals(NEW_PHONE, Operations.getSharedPreferences().getString("user1", ""));
        signIn(NEW_PHONE, PASSWORD);
    }

    @Test
    public void emailIsSavedAndItsErrorsShown() throws Exception {
        Home home = details();
        top(home).getView().findViewById(R.id.changeEmail).performClick();
        idle(300);
        View page = top(home).getView();
        EditText email = page.findViewById(R.id.changeEmailEdit);
        page.findViewById(R.id.rltChangeEmailOK).performClick();
        // An empty field is rejected with a toast before any request is made.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());

        email.setText("sara.example.com");
        page.findViewById(R.id.rltChangeEmailOK).performClick();
        TextInputLayout layout = page.findViewById(R.id.changeEmailInputLayout);
        waitUntil(() -> layout.getError() != null);
        // A malformed address shows its error on the input layout, not in a toast.
        assertEquals("ایمیل معتبر نیست", layout.getError().toString());

        email.setText("sara@new.example.com");
        page.findViewById(R.id.rltChangeEmailOK).performClick();
        waitUntil(() -> top(home) instanceof AccountDetails);
        assertEquals(DialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        waitUntil(() -> "sara@new.example.com".equals(((TextView) top(home).getView().findViewById(R.id.email)).getText().toString()));
    }

    /**
     * Signs in, opens Home and taps the first row of the profile tab, at index 4. It returns only
     * once the page's loading progress is gone, so callers can read loaded fields.
     */
    private Home details() throws Exception {
        signIn(USER, PASSWORD);
        Home home = openHome(new Intent(RuntimeEnvironment.getApplication(), Home.class));
        clickRow(tab(home, 4).getView().findViewById(R.id.rcvPrifile), 0);
        waitUntil(() -> top(home).getView().findViewById(R.id.LoadingProgress).getVisibility() == View.GONE);
        return home;
    }

    /**
     * Puts one character in each of the six boxes in order; a code shorter than six characters
     * makes substring throw.
     */
    private static void type(View confirm, String code) {
        int[] ids = {R.id.edtConfirm1, R.id.edtConfirm2, R.id.edtConfirm3, R.id.edtConfirm4, R.id.edtConfirm5, R.id.edtConfirm6};
        for (int i = 0; i < ids.length; i++)
            ((EditText) confirm.findViewById(ids[i])).setText(code.substring(i, i + 1));
    }

    /** A finger tap on the middle of the button, where its label is. */
    private static void tap(Home home, View button) {
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The centre in window coordinates is the button's location plus half its size; for
        // example, at (100,200) with size 80x40 the tap lands at (140,220).
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = home.getWindow().getDecorView();
        // A down and an up at the same point 50 ms apart make one tap, dispatched from the window
        // root so it passes through the normal view hierarchy.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }
}
