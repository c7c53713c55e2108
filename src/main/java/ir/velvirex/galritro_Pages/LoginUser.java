/*
 * Signs a user in with phone number and password. The send button checks that both fields are
 * filled and the device is online, locks the form, and after 500 ms runs a Login task that posts a
 * password-grant form to the login endpoint. On success it saves the access token, the phone text
 * and the AESCrypt-encrypted password to shared preferences. It then opens Home when
 * phoneConfirmed is 1, or runs ResendCode when it is 0, which requests a code and opens
 * VerifyUser. setEnabledViews drives the inProgress flag, and each failure path re-enables the
 * form and shows an error dialog.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;
import com.scottyab.aescrypt.AESCrypt;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import java.net.URLEncoder;

public class LoginUser extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private TextView back, title, forgot, username_icon, txtPassShow, pass_icon;
    AppCompatEditText passEdit, phoneEdit;
    private TextInputLayout userInputLayout;
    private TextInputLayout passInputLayout;
    private TextView send;
    View username_div, password_div;
    ProgressBar progressBar;
    ImageView backImage;
    /**
     * True while a request is in flight; it changes only through setEnabledViews, and while it
     * holds, back presses do nothing.
     */
    boolean inProgress;

    private void findView() {
        back = findViewById(R.id.back);
        title = findViewById(R.id.title);
        forgot = findViewById(R.id.forgot);
        username_icon = findViewById(R.id.username_icon);
        txtPassShow = findViewById(R.id.txtPassShow);
        passEdit = findViewById(R.id.passEdit);
        username_div = findViewById(R.id.username_div);
        password_div = findViewById(R.id.password_div);
        pass_icon = findViewById(R.id.pass_icon);
        userInputLayout = findViewById(R.id.userInputLayout);
        passInputLayout = findViewById(R.id.passInputLayout);
        phoneEdit = findViewById(R.id.phoneEdit);
        send = findViewById(R.id.send);
        progressBar = findViewById(R.id.progressBar);
        backImage = findViewById(R.id.back_image);
    }

    private void initValue() {
        txtPassShow.setOnClickListener(this);
        back.setOnClickListener(this);
        forgot.setOnClickListener(this);
        send.setOnClickListener(this);
        passEdit.setOnFocusChangeListener(this);
        phoneEdit.setOnFocusChangeListener(this);
        passInputLayout.setTypeface(Operations.sans);
        userInputLayout.setTypeface(Operations.sans);
        passInputLayout.setTypeface(Operations.sans);
        back.setTypeface(Operations.styley);
        title.setTypeface(Operations.sans_bold);
        forgot.setTypeface(Operations.sans);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The header image spans the screen width, with height width / 1.38 truncated; e.g. 1080
        // px wide gives 1080 x 782 (782.6 truncated).
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dm.widthPixels, (int) (dm.widthPixels / 1.38));
        backImage.setLayoutParams(layoutParams);
        backImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.activity_login);
        findView();
        initValue();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back is ignored while a login or code request runs, so the screen cannot close
                // under a pending task whose callbacks update its views.
                if (!inProgress) {
                    finish();
                    overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                }
                break;
            case R.id.send:
                if (isNotEmptyFields()) {
                    // Clearing focus fires onFocusChange with hasFocus false, which returns the
                    // dividers and icons to their idle colors before the form is locked.
                    clearFocusAndError();
                    if (Connectivity.isConnected(LoginUser.this)) {
                        // The form is locked before the delayed task starts, so send is already
                        // disabled during the 500 ms wait and a second tap has no effect.
                        setEnabledViews(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Login runs on the thread pool executor rather than the default
                                // serial one; null is passed as the params array.
                                new Login().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                            }
                        }, 500);
                        // The keyboard is hidden immediately, while the request still waits out
                        // the 500 ms delay.
                        Operations.hideKeyboard(LoginUser.this);
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), LoginUser.this);
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.please_complete_information), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.forgot:
                startActivity(new Intent(this, ResetPassword.class));
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.txtPassShow:
                // The current label decides the mode: while it reads the show string, the password
                // is masked, so this branch reveals it and flips the label; otherwise it masks
                // again.
                if (String.valueOf(txtPassShow.getText()).equals(getResources().getString(R.string.show))) {
                    passEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    txtPassShow.setText(getResources().getString(R.string.dont_show));
                } else {
                    passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    txtPassShow.setText(getResources().getString(R.string.show));
                }
                // Changing the transformation method can move the caret, so it is put back at the
                // end of the text.
                passEdit.setSelection(passEdit.length());
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.phoneEdit:
                if (hasFocus) {
                    // Each time the phone field gains focus, it is passed to
                    // Operations.checkPhoneVerify before its divider and icon turn green.
                    Operations.checkPhoneVerify(phoneEdit);
                    username_div.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    username_icon.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    username_div.setBackgroundColor(getResources().getColor(R.color.divColor));
                    username_icon.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
            case R.id.passEdit:
                if (hasFocus) {
                    txtPassShow.setTextColor(getResources().getColor(R.color.themeGreen));
                    password_div.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    pass_icon.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    txtPassShow.setTextColor(getResources().getColor(R.color.divColor));
                    password_div.setBackgroundColor(getResources().getColor(R.color.divColor));
                    pass_icon.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
        }
    }

    private boolean isNotEmptyFields() {
        // Only emptiness is checked, so whitespace-only input passes here; the phone is trimmed
        // later when the request body is built.
        return !TextUtils.isEmpty(phoneEdit.getText()) && !TextUtils.isEmpty(passEdit.getText());
    }

    private void clearFocusAndError() {
        phoneEdit.clearFocus();
        passEdit.clearFocus();
        userInputLayout.setErrorEnabled(false);
        passInputLayout.setErrorEnabled(false);
    }

    private void setEnabledViews(boolean state) {
        // inProgress is the inverse of the enabled state, so setEnabledViews(false) marks a
        // request as running and setEnabledViews(true) ends it.
        inProgress = !state;
        userInputLayout.setEnabled(state);
        passInputLayout.setEnabled(state);
        txtPassShow.setEnabled(state);
        forgot.setEnabled(state);
        send.setEnabled(state);
        if (state) {
            // The progress bar and the send button swap places; INVISIBLE rather than GONE keeps
            // their space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
            send.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            send.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back goes through the back view's click handler, so it obeys the same
        // inProgress check.
        back.callOnClick();
    }

    /**
     * Requests a verification code, then opens VerifyUser; it is started from Login's
     * onPostExecute with the phone number returned by the server, while the form is still locked.
     */
    private class ResendCode extends AsyncTask {
        String phoneNumber;
        HttpBase httpBase;
        Request request;
        Response response;

        public ResendCode(String phone) {
            phoneNumber = phone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                JSONObject json = new JSONObject();
                // The body is an empty JSON object posted to apiRequestCode.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                request = new Request.Builder()
                        .url(httpBase.apiRequestCode)
                        .post(body)
                        .build();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // response is kept in a field so onPostExecute can check its status; it stays null
                // if execute throws, and onPostExecute treats that as a connection error.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    // The body is read here on the background thread because reading it does
                    // network I/O; null is returned for a non-2xx status or any exception.
                    return response.body().string();
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The views are unlocked first on every outcome, including the success path that then
            // leaves for VerifyUser.
            setEnabledViews(true);
            try {
                if (response != null) {
                    if (response.isSuccessful() && result != null) {
                        Intent intent = new Intent(LoginUser.this, VerifyUser.class);
                        intent.putExtra("PhoneNumber", phoneNumber);
                        intent.putExtra("isFromLogin", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter, R.anim.exit);
                        // This screen is finished after VerifyUser starts, so back from
                        // verification does not return to the login form.
                        finish();
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), LoginUser.this);
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), LoginUser.this);
                }
            } catch (Exception ignored) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), LoginUser.this);
            }
        }
    }

    private class Login extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                // Form body for a password grant with type=1; the phone is trimmed and both values
                // are URL-encoded, e.g. a password a&b is sent as a%26b so it cannot split the
                // form fields.
                String content = "grant_type=password&type=1&username=" + URLEncoder.encode(String.valueOf(phoneEdit.getText()).trim(), "UTF-8") +
                        "&password=" + URLEncoder.encode(String.valueOf(passEdit.getText()), "UTF-8");
                // The media type is given on the body and again as an explicit Content-Type
                // header.
                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), content);
                request = new Request.Builder()
                        .url(httpBase.apiLogin)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(body)
                        .build();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (response != null) {
                    if (response.isSuccessful() && result != null) {
                        JSONObject json = new JSONObject(String.valueOf(result));
                        // Three separate editors are each applied: the token, the raw phone text
                        // (untrimmed, unlike the request) and the password encrypted by AESCrypt
                        // with the string user2 as its key argument. A missing access_token key
                        // throws JSONException into the catch below before anything is stored.
                        Operations.getSharedPreferences().edit().putString("access_token", json.getString("access_token")).apply();
                        Operations.getSharedPreferences().edit().putString("user1", String.valueOf(phoneEdit.getText())).apply();
                        Operations.getSharedPreferences().edit().putString("user2", AESCrypt.encrypt("user2", String.valueOf(passEdit.getText()))).apply();

                        // A missing phoneConfirmed key throws after the three values above are
                        // already saved. On 0, a code request starts with the server's phoneNumber
                        // and the form stays locked until ResendCode's onPostExecute unlocks it.
                        // Only 0 and 1 are handled.
                        switch (json.getInt("phoneConfirmed")) {
                            case 0:
                                new ResendCode(json.getString("phoneNumber")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                break;
                            case 1:
                                Operations.getSharedPreferences().edit().putBoolean("isLogin", true).apply();
                                Intent intent = new Intent(LoginUser.this, Home.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                                // finishAffinity closes this activity and those below it in the
                                // task with the same affinity, so back from Home does not return
                                // to the intro or login screens.
                                finishAffinity();
                                break;
                        }
                    } else if (response.code() == 400) {
                        Operations.showErrorDialog(getResources().getString(R.string.invalid_username_or_password), getResources().getString(R.string.icon_attention), LoginUser.this);
                        setEnabledViews(true);
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), LoginUser.this);
                        setEnabledViews(true);
                    }

                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), LoginUser.this);
                    setEnabledViews(true);
                }
            } catch (Exception ignored) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), LoginUser.this);
                setEnabledViews(true);
            }
        }
    }
}
