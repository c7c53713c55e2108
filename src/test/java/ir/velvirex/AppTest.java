package ir.velvirex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scottyab.aescrypt.AESCrypt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Operations.Operations;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import velvirex.launcher.PlayServicesPresent;
import velvirex.launcher.StartApp;
import velvirex.stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh stand-in server on a free port for each test, the app's
 * Domain pointed at it, and a device with Play services present.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public abstract class AppTest {
    public static final String USER = "09121234567";
    public static final String PASSWORD = "123456";

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        Operations.Domain = server.baseUrl();
        StartApp.startProcess();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The stand-in is down while the step runs, then back on the same port with its seed data. */
    protected void whileServerDown(Runnable step) throws Exception {
        int port = server.port();
        server.stop();
        step.run();
        server = StubServer.start(port);
    }

    /** A call of the signed-in user (or of no one) with the app's own client (token and all). */
    protected static JSONObject api(String method, String path, String json) throws Exception {
        HttpBase http = new HttpBase();
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = new Request.Builder().url(Operations.Domain + "/webservice/api/v1" + path).method(method, body).build();
        try (Response response = http.mClient.newCall(request).execute()) {
            return new JSONObject(response.body().string()).put("code", response.code());
        }
    }

    /** Stores a session as LoginUser does after a successful sign-in. */
    protected void signIn(String user, String password) throws Exception {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(server.baseUrl() + "/webservice/auth/token")
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                        "grant_type=password&type=1&username=" + URLEncoder.encode(user, "UTF-8")
                                + "&password=" + URLEncoder.encode(password, "UTF-8"))).build();
        try (Response response = client.newCall(request).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            Operations.getSharedPreferences().edit()
                    .putString("access_token", json.getString("access_token"))
                    .putString("user1", user)
                    .putString("user2", AESCrypt.encrypt("user2", password))
                    .putBoolean("isLogin", true).apply();
        }
    }

    /** Runs the main looper (and real time for background calls) until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 150; i++) {
            if (condition.getAsBoolean()) return;
            idle(100);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The dialog on top, or null. */
    protected static Dialog topDialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--)
            if (ShadowDialog.getShownDialogs().get(i).isShowing()) return ShadowDialog.getShownDialogs().get(i);
        return null;
    }

    /** All visible text under a view, for assertions on what a screen shows. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
