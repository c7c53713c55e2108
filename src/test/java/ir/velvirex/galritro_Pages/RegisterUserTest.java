/*
 * Drives sign-up from the intro screen to Home under Robolectric: the terms page, form validation,
 * the SMS verification screen with a wrong code, the resend timer and the change-phone dialog
 * while offline, then the right code. Each screen is reached through `follow` after the one before
 * it launched it, so the steps only work in this order. The verification screen is checked against
 * `server`, which holds the last code sent to a phone and its balances.
 */
package ir.velvirex.galritro_Pages;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static ir.velvirex.galritro_Pages.IntroTest.follow;
import static ir.velvirex.galritro_Pages.IntroTest.openIntro;
import static ir.velvirex.galritro_Pages.IntroTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterUserTest extends AppTest {
    /**
     * The number signed up with; the verification screen must show it, and the server's balance
     * and last code are looked up by it.
     */
    private static final String PHONE = "09130001122";

    @Test
    public void signUpThenTheSmsCodeConfirmsThePhoneAndOpensHome() throws Exception {
        openIntro().findViewById(R.id.signup).performClick();
        RegisterUser signUp = follow(RegisterUser.class);

        signUp.findViewById(R.id.rules).performClick();
        LoadWebView terms = follow(LoadWebView.class);
        String url = shadowOf((WebView) terms.findViewById(R.id.scorllableWebview)).getLastLoadedUrl();
        // The web view must have loaded the terms path on the test server's base URL; the same URL
        // is then fetched over HTTP to check the page's content.
        assertEquals(server.baseUrl() + "/pages/terms", url);
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(page.body().string().contains("قوانین و مقررات"));
        }

        type(signUp, R.id.phoneEdit, PHONE);
        type(signUp, R.id.passEdit, "secret1");
        // Only two of the three required boxes are filled, so sending must raise the
        // incomplete-information toast rather than the mismatch error.
        signUp.findViewById(R.id.send).performClick();
        assertEquals(signUp.getString(R.string.please_complete_information), ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.rePassEdit, "secret2");
        signUp.findViewById(R.id.send).performClick();
        // With all boxes filled but the passwords differing, the error goes on the repeat-password
        // layout, not in a toast.
        assertEquals(signUp.getString(R.string.error_passwords_do_not_match),
                String.valueOf(((TextInputLayout) signUp.findViewById(R.id.rePassInputLayout)).getError()));

        type(signUp, R.id.rePassEdit, "secret1");
        type(signUp, R.id.referenceCodeEdit, "VLX1001");
        signUp.findViewById(R.id.send).performClick();
        // Registration answers asynchronously, so this waits until an activity start has been
        // recorded before following it to the verification screen.
        waitUntil(() -> started() != null);
        VerifyUser verify = follow(VerifyUser.class);
        assertEquals(PHONE, ((TextView) verify.findViewById(R.id.txtPhone)).getText().toString());
        // The resend link stays hidden while the countdown runs.
        assertEquals(View.GONE, verify.findViewById(R.id.lnrResendCode).getVisibility());
        // Signing up with a reference code must leave a positive balance for this phone under
        // source 2.
        assertTrue(server.balance(PHONE, 2) > 0);

        String code = server.lastCode(PHONE);
        // Picks a code sure to differ from the real one: if the real code is "000000" it types
        // "111111", otherwise "000000".
        typeCode(verify, code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.send).performClick();
        waitUntil(() -> topDialog() != null);
        assertTrue(texts(topDialog().getWindow().getDecorView()).contains(verify.getString(R.string.error_confirm_code)));
        // A refused code empties the first box.
        assertEquals("", ((EditText) verify.findViewById(R.id.edtConfirm1)).getText().toString());
        topDialog().dismiss();

        // Advancing the main looper by 62 seconds lets the countdown run out, which is what makes
        // the resend link visible.
        shadowOf(Looper.getMainLooper()).idleFor(62, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.lnrResendCode).getVisibility());
        verify.findViewById(R.id.lnrResendCode).performClick();
        // Resending hides the link and starts the timer again.
        waitUntil(() -> verify.findViewById(R.id.lnrTimer).getVisibility() == View.VISIBLE);

        // the change-phone dialog, sent offline, is usable again
        ConnectivityManager network = (ConnectivityManager) verify.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored once the offline attempt is done.
        NetworkInfo online = network.getActiveNetworkInfo();
        verify.findViewById(R.id.txtChangePhone).performClick();
        Dialog change = topDialog();
        ((EditText) change.findViewById(R.id.changePhoneEdit)).setText("09130001133");
        shadowOf(network).setActiveNetworkInfo(null);
        change.findViewById(R.id.rltChangePhoneOK).performClick();
        // With no active network the OK button must still be enabled, so the dialog can be sent
        // again.
        assertTrue(change.findViewById(R.id.rltChangePhoneOK).isEnabled());
        shadowOf(network).setActiveNetworkInfo(online);
        change.dismiss();

        // The number was not changed, so the latest code for the first phone is still the right
        // one.
        typeCode(verify, server.lastCode(PHONE));
        verify.findViewById(R.id.send).performClick();
        waitUntil(() -> started() != null);
        follow(Home.class);
        assertTrue(Operations.getSharedPreferences().getBoolean("isLogin", false));
    }

    /**
     * Sets the text directly, so no key events or IME actions are involved.
     */
    static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types the code into the six boxes. */
    static void typeCode(android.app.Activity screen, String code) {
        // The code must have at least six characters; character i goes into box i, in order.
        int[] boxes = {R.id.edtConfirm1, R.id.edtConfirm2, R.id.edtConfirm3, R.id.edtConfirm4, R.id.edtConfirm5, R.id.edtConfirm6};
        for (int i = 0; i < boxes.length; i++)
            type(screen, boxes[i], code.substring(i, i + 1));
    }
}
