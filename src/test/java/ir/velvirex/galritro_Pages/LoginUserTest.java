package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;

import static ir.velvirex.galritro_Pages.IntroTest.follow;
import static ir.velvirex.galritro_Pages.IntroTest.openIntro;
import static ir.velvirex.galritro_Pages.IntroTest.started;
import static ir.velvirex.galritro_Pages.RegisterUserTest.type;
import static ir.velvirex.galritro_Pages.RegisterUserTest.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginUserTest extends AppTest {

    /**
     * Goes through Splash and Intro so LoginUser starts the way a user reaches it.
     */
    private LoginUser openLogin() {
        openIntro().findViewById(R.id.signin).performClick();
        return follow(LoginUser.class);
    }

    /**
     * Fills both fields, then taps send; the result arrives asynchronously.
     */
    private void signInWith(LoginUser login, String phone, String password) {
        type(login, R.id.phoneEdit, phone);
        type(login, R.id.passEdit, password);
        login.findViewById(R.id.send).performClick();
    }

    @Test
    public void wrongPasswordIsRefusedThenAResetPasswordSignsIn() {
        LoginUser login = openLogin();
        signInWith(login, USER, "wrong1");
        // The refusal appears as a dialog, not as a new screen.
        waitUntil(() -> topDialog() != null);
        assertTrue(texts(topDialog().getWindow().getDecorView()).contains(login.getString(R.string.invalid_username_or_password)));
        topDialog().dismiss();

        login.findViewById(R.id.forgot).performClick();
        ResetPassword reset = follow(ResetPassword.class);
        type(reset, R.id.changePhoneEdit, USER);
        reset.findViewById(R.id.cardOK).performClick();
        // ResetPassword starts SetPassword only after the server replies, so the test waits for
        // that intent.
        waitUntil(() -> started() != null);
        SetPassword setPassword = follow(SetPassword.class);
        typeCode(setPassword, server.lastCode(USER));
        type(setPassword, R.id.passEdit, "newpass1");
        type(setPassword, R.id.rePassEdit, "newpass1");
        setPassword.findViewById(R.id.cardOK).performClick();
        waitUntil(() -> started() != null);
        // The success message is shown in its own DialogActivity.
        DialogActivity done = follow(DialogActivity.class);
        assertTrue(texts(topDialog().getWindow().getDecorView()).contains(login.getString(R.string.password_changed_successful)));
        topDialog().findViewById(R.id.buttonLinear).performClick();
        assertTrue(done.isFinishing());

        // The same LoginUser instance is reused after the reset screens.
        signInWith(login, USER, "newpass1");
        waitUntil(() -> started() != null);
        follow(Home.class);
        assertTrue(Operations.getSharedPreferences().getBoolean("isLogin", false));
    }

    @Test
    public void anUnconfirmedPhoneOpensVerifyUserFirst() throws Exception {
        String phone = "09130001122";
        // Registering through the API leaves the phone unconfirmed.
        assertEquals(200, api("POST", "/Account/RegisterUser",
                "{\"phoneNumber\":\"" + phone + "\",\"password\":\"secret1\",\"confirmPassword\":\"secret1\"}").getInt("code"));
        LoginUser login = openLogin();
        signInWith(login, phone, "secret1");
        waitUntil(() -> started() != null);
        // The intent is peeked first so its extra can be read before follow takes it.
        Intent next = started();
        assertEquals(phone, next.getStringExtra("PhoneNumber"));
        // Coming from sign-in, VerifyUser hides the option to change the phone.
        assertEquals(View.GONE, follow(VerifyUser.class).findViewById(R.id.txtChangePhone).getVisibility());
        assertFalse(Operations.getSharedPreferences().getBoolean("isLogin", false));
    }
}
