/*
 * Checks that a session whose token the server refuses signs in again with the stored credentials,
 * staying on Home with a new token and registering the device's push token. It also checks that
 * when the stored password is refused, the app logs out: Home is left for a fresh Splash task, the
 * login flag and token are cleared, and the device's id is dropped on the server. `deviceToken`
 * writes a push token into FirebaseInstanceId's private store by reflection.
 */
package ir.velvirex.start;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.scottyab.aescrypt.AESCrypt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ir.velvirex.AppTest;
import ir.velvirex.galritro_Operations.Operations;
import ir.velvirex.galritro_Pages.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TokenRefreshTest extends AppTest {

    @Test
    public void aRefusedTokenSignsInAgainAndRefusedCredentialsLogOut() throws Exception {
        // a password holding '+', set through the stand-in's reset by SMS code
        String password = "Sky+5544";
        // Asks for a reset code, then sets the new password with the code the server last sent to
        // the user; both calls must return code 200.
        assertEquals(200, api("POST", "/Account/RecoverPassword", "{\"userName\":\"" + USER + "\"}").getInt("code"));
        assertEquals(200, api("POST", "/Account/SetPassword", "{\"userName\":\"" + USER + "\",\"code\":\"" + server.lastCode(USER)
                + "\",\"newPassword\":\"" + password + "\",\"confirmPassword\":\"" + password + "\"}").getInt("code"));
        signIn(USER, password);
        deviceToken("device-1");
        SharedPreferences prefs = Operations.getSharedPreferences();
        // Kept to prove the refused token gets replaced.
        String old = prefs.getString("access_token", "");
        // From here on the server refuses the user's current tokens.
        server.expireTokens(USER);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitUntil(() -> texts(home).contains("سالن زیبایی رز"));
        assertNotEquals(old, prefs.getString("access_token", ""));
        assertTrue(prefs.getBoolean("isLogin", false));
        // A silent sign-in starts no activity.
        assertNull(started());
        // The device token saved earlier must reach the server as one of the user's player ids.
        waitUntil(() -> server.playerIds(USER).contains("device-1"));

        // the password was changed elsewhere: the stored one is refused
        prefs.edit().putString("user2", AESCrypt.encrypt("user2", "oldpass")).apply();
        server.expireTokens(USER);
        Robolectric.buildActivity(Home.class).setup();
        waitUntil(() -> started() != null);
        Intent splash = started();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        // Splash must start as a new, cleared task, so nothing from the logged-out session
        // remains.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
        assertFalse(prefs.getBoolean("isLogin", true));
        // The token is stored as an empty string, not removed; the null default tells the two
        // apart.
        assertEquals("", prefs.getString("access_token", null));
        waitUntil(() -> server.playerIds(USER).isEmpty());
    }

    /** The device's FCM token, as Google's servers would have issued it. */
    private static void deviceToken(String token) throws Exception {
        // Getting the instance first makes sure its static store has been created.
        FirebaseInstanceId.getInstance();
        Field field = FirebaseInstanceId.class.getDeclaredField("store");
        field.setAccessible(true);
        // The field is static, so it is read with a null receiver.
        Object store = field.get(null);
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // The token goes in as the fourth argument of the five.
        save.invoke(store, "", "100000000000", "*", token, "1");
    }

    private static Intent started() {
        // Peeks without removing the started intent.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
