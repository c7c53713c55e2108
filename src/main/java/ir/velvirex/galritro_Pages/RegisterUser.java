/*
 * Runs a sign-up screen that collects a phone number, a password and its confirmation, and an
 * optional reference code. Tapping send checks that the fields are filled and that the passwords
 * match, locks the form, and after a 500 ms delay starts SignUpAsync, which posts the fields as
 * JSON. A successful registration starts Login, which posts the same phone and password as a
 * form-encoded password grant, saves the returned token and credentials in shared preferences, and
 * opens VerifyUser. The inProgress flag and the enabled state of the controls are shared by the
 * click handler and both tasks, and setEnabledViews is the only place that changes them. Both
 * tasks read the text fields on the UI thread in onPreExecute.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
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
import ir.velvirex.galritro_GUI.Span.CustomTypeFaceSpan;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own clicks and focus changes, so onClick and onFocusChange tell the views apart by
 * id.
 */
public class RegisterUser extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private TextView back;
    private TextInputLayout phoneInputLayout, passInputLayout, rePassInputLayout, referenceCodeInputLayout;
    private TextView txtPassShow;
    AppCompatEditText passEdit, rePassEdit;
    private AppCompatEditText phoneEdit, referenceCodeEdit;
    private TextView txtSignIn, send;
    TextView rules;
    ProgressBar progressBar;
    /**
     * Written only by setEnabledViews. The back handler reads it to stop the screen closing while
     * a request is running.
     */
    boolean inProgress;
    private TextView pass_icon, phone_icon, re_pass_icon, reference_code_icon;
    ImageView backImage;
    View phone_div, password_div, re_password_div, reference_code_div;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.activity_signup);
        // Views must be found before initValue attaches listeners to them.
        findView();
        initValue();
    }

    private void findView() {
        txtPassShow = findViewById(R.id.txtPassShow);
        passEdit = findViewById(R.id.passEdit);
        password_div = findViewById(R.id.password_div);
        phone_div = findViewById(R.id.phone_div);
        phone_icon = findViewById(R.id.phone_icon);
        re_pass_icon = findViewById(R.id.re_pass_icon);
        rePassEdit = findViewById(R.id.rePassEdit);
        re_password_div = findViewById(R.id.re_password_div);
        pass_icon = findViewById(R.id.pass_icon);
        referenceCodeEdit = findViewById(R.id.referenceCodeEdit);
        reference_code_div = findViewById(R.id.reference_code_div);
        reference_code_icon = findViewById(R.id.reference_code_icon);

        backImage = findViewById(R.id.back_image);
        rules = findViewById(R.id.rules);
        txtSignIn = findViewById(R.id.txtSignIn);
        back = findViewById(R.id.back);
        phoneEdit = findViewById(R.id.phoneEdit);
        phoneInputLayout = findViewById(R.id.phoneInputLayout);
        passInputLayout = findViewById(R.id.passInputLayout);
        rePassInputLayout = findViewById(R.id.rePassInputLayout);
        referenceCodeInputLayout = findViewById(R.id.referenceCodeInputLayout);
        send = findViewById(R.id.send);
        progressBar = findViewById(R.id.progressBar);
    }

    private void initValue() {
        back.setOnClickListener(this);
        txtPassShow.setOnClickListener(this);
        txtSignIn.setOnClickListener(this);
        send.setOnClickListener(this);
        rules.setOnClickListener(this);
        phoneEdit.setOnFocusChangeListener(this);
        passEdit.setOnFocusChangeListener(this);
        rePassEdit.setOnFocusChangeListener(this);
        referenceCodeEdit.setOnFocusChangeListener(this);
        passInputLayout.setTypeface(Operations.sans);
        rePassInputLayout.setTypeface(Operations.sans);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The header image gets the full screen width and a height of width / 1.38, truncated to
        // int. For a 1080 px wide screen that is 1080 / 1.38 = 782.6, so 782 px.
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(metrics.widthPixels,
                (int) (metrics.widthPixels / 1.38));
        backImage.setLayoutParams(l);
        // FIT_XY stretches the image to fill that exact box, whatever its own aspect ratio.
        backImage.setScaleType(ImageView.ScaleType.FIT_XY);

        String termsOfService = getResources().getString(R.string.by_register_in_styley_i_have_accepted_the_rules_and_regulations);
        SpannableStringBuilder termsText = new SpannableStringBuilder(termsOfService);
        ForegroundColorSpan linkSpan = new ForegroundColorSpan(getResources().getColor(R.color.themeGreenDark));
        // Colours characters 22 to 36 of the terms string; the end index 37 is exclusive. These
        // offsets are fixed, so the resource text must be at least 37 characters long or setSpan
        // throws, and the coloured part moves if the text changes.
        termsText.setSpan(linkSpan, 22, 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Applies the shared typeface to the whole text. EXCLUSIVE_INCLUSIVE lets text inserted at
        // the end pick up the span.
        termsText.setSpan(new CustomTypeFaceSpan("", Operations.sans), 0, termsText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        rules.setText(termsText);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Leaving is ignored while a request is in progress. onBackPressed routes here, so
                // the system back key is blocked too.
                if (!inProgress) {
                    finish();
                    overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                }
                break;
            case R.id.txtPassShow:
                // The label's own text stores the toggle state: if it reads "show", both fields
                // become visible and the label switches to "don't show", and the reverse
                // otherwise.
                if (String.valueOf(txtPassShow.getText()).equals(getResources().getString(R.string.show))) {
                    passEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    rePassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    txtPassShow.setText(getResources().getString(R.string.dont_show));
                } else {
                    passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    rePassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    txtPassShow.setText(getResources().getString(R.string.show));
                }

                // Puts the caret back at the end of the typed text in both fields after their
                // display mode changes.
                passEdit.setSelection(passEdit.length());
                rePassEdit.setSelection(rePassEdit.length());
                break;
            case R.id.txtSignIn:
                startActivity(new Intent(RegisterUser.this, LoginUser.class));
                overridePendingTransition(R.anim.enter, R.anim.exit);
                // Finishing means this screen is not left under the login screen.
                finish();
                break;
            case R.id.send:
                // The reference code is optional, so only the phone and the two password fields
                // must be filled.
                if (isNotEmptyFields()) {
                    // Clears errors from an earlier attempt before new ones can be shown.
                    clearFocusAndError();

                    // Compares the exact text without trimming, so "abc " and "abc" do not match.
                    if (!String.valueOf(passEdit.getText()).equals(String.valueOf(rePassEdit.getText()))) {
                        showError(getResources().getString(R.string.error_passwords_do_not_match), rePassInputLayout);
                        rePassEdit.requestFocus();
                    } else {
                        if (Connectivity.isConnected(this)) {
                            // The form is locked before the delay, so a second tap on send during
                            // those 500 ms cannot queue another request.
                            setEnabledViews(false);
                            (new Handler()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread through the Handler, so
                                    // SignUpAsync.onPreExecute can read the text fields safely.
                                    // The null argument becomes the task's parameter array, which
                                    // is not used.
                                    new SignUpAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                }
                            }, 500);

                            // The keyboard is hidden at once, without waiting for the delayed task
                            // to start.
                            Operations.hideKeyboard(this);
                        } else {
                            Operations.showErrorDialog(getResources().getString(R.string.offline_error),
                                    getResources().getString(R.string.icon_error_connection), this);
                        }
                    }

                } else
                    Toast.makeText(this, getResources().getString(R.string.please_complete_information), Toast.LENGTH_LONG).show();
                break;
            case R.id.rules:
                Operations.LoadWebView(Operations.ConditionsUrl, this);
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On focus, each field's divider and icon turn theme green. On blur they return to the
        // neutral divider and text colours. The password field also tints the show/hide label.
        switch (v.getId()) {
            case R.id.phoneEdit:
                if (hasFocus) {
                    // Called each time the phone field gains focus, not only the first time.
                    Operations.checkPhoneVerify(phoneEdit);
                    phone_div.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    phone_icon.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    phone_div.setBackgroundColor(getResources().getColor(R.color.divColor));
                    phone_icon.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
            case R.id.rePassEdit:
                if (hasFocus) {
                    re_password_div.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    re_pass_icon.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    re_password_div.setBackgroundColor(getResources().getColor(R.color.divColor));
                    re_pass_icon.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
            case R.id.passEdit:
                if (hasFocus) {
                    txtPassShow.setTextColor(getResources().getColor(R.color.themeGreen));
                    password_div.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    pass_icon.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    txtPassShow.setTextColor(getResources().getColor(R.color.textColorHint));
                    password_div.setBackgroundColor(getResources().getColor(R.color.divColor));
                    pass_icon.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
            case R.id.referenceCodeEdit:
                if (hasFocus) {
                    reference_code_div.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    reference_code_icon.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    reference_code_div.setBackgroundColor(getResources().getColor(R.color.divColor));
                    reference_code_icon.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
        }
    }

    /**
     * True only when the phone, password and confirmation fields all have text. TextUtils.isEmpty
     * checks length only, so text made of spaces counts as filled.
     */
    private boolean isNotEmptyFields() {
        return !(TextUtils.isEmpty(phoneEdit.getText()) || TextUtils.isEmpty(passEdit.getText())
                || TextUtils.isEmpty(rePassEdit.getText()));
    }

    private void clearFocusAndError() {
        phoneEdit.clearFocus();
        passEdit.clearFocus();
        rePassEdit.clearFocus();
        referenceCodeEdit.clearFocus();
        // Disabling the error removes both the message and the space it reserved. A later setError
        // turns the error back on.
        phoneInputLayout.setErrorEnabled(false);
        passInputLayout.setErrorEnabled(false);
        rePassInputLayout.setErrorEnabled(false);
        referenceCodeInputLayout.setErrorEnabled(false);
    }

    private void setEnabledViews(boolean enabled) {
        // inProgress is always the inverse of enabled. Every path that ends a request must call
        // setEnabledViews(true), or back stays blocked and send stays hidden.
        inProgress = !enabled;

        phoneInputLayout.setEnabled(enabled);
        passInputLayout.setEnabled(enabled);
        rePassInputLayout.setEnabled(enabled);
        referenceCodeInputLayout.setEnabled(enabled);

        txtPassShow.setEnabled(enabled);
        send.setEnabled(enabled);
        txtSignIn.setEnabled(enabled);

        // The progress bar takes the send button's place. INVISIBLE keeps the layout space, so
        // nothing around them moves.
        if (enabled) {
            progressBar.setVisibility(View.INVISIBLE);
            send.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            send.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wraps the message in the shared typeface span over its full length and shows it under the
     * given layout, replacing any error already there.
     */
    private void showError(final CharSequence message, TextInputLayout inputLayout) {
        SpannableStringBuilder styledMessage = new SpannableStringBuilder(message);
        styledMessage.setSpan(new CustomTypeFaceSpan("", Operations.sans), 0, styledMessage.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        inputLayout.setError(styledMessage);
    }

    /**
     * Three phases share the request and response fields: onPreExecute builds the request on the
     * UI thread, doInBackground sends it, and onPostExecute reacts on the UI thread according to
     * the status code.
     */
    private class SignUpAsync extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any exception while building is swallowed, and request stays null.
            try {
                httpBase = new HttpBase();

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("phoneNumber", String.valueOf(phoneEdit.getText()).trim());
                jsonRequest.put("password", String.valueOf(passEdit.getText()));
                jsonRequest.put("confirmPassword", String.valueOf(rePassEdit.getText()));
                // The referenceCode key is left out entirely when the field is empty, rather than
                // sent as an empty string.
                if (!TextUtils.isEmpty(referenceCodeEdit.getText()))
                    jsonRequest.put("referenceCode", String.valueOf(referenceCodeEdit.getText()));

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonRequest.toString());
                request = new Request.Builder()
                        .url(httpBase.apiRegisterUser)
                        .post(body)
                        .build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // A blocking call, which is allowed here because doInBackground runs off the UI
                // thread.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful() || response.code() == 400) {
                    // The body is read here on success and on a 400, whose field errors
                    // onPostExecute parses.
                    return response.body().string();
                } else return null;
            } catch (Exception e) {
                // Any network or read failure returns null. response stays null if the call itself
                // failed, and is set if only reading the body failed.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // A null response means the call never completed, so only a generic connection
                // error can be shown.
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        // The form stays locked here. Login's onPostExecute is responsible for
                        // calling setEnabledViews(true).
                        new Login().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    } else if (response.code() == 400) {
                        // If o is null, String.valueOf gives "null", which is not a JSON object,
                        // so the constructor throws and the catch below shows the generic error. A
                        // body without an "errors" array throws the same way.
                        JSONObject errorBody = new JSONObject(String.valueOf(o));
                        JSONArray errors = errorBody.getJSONArray("errors");
                        // Each entry is matched on its "field" value. For example,
                        // {"field":"password","message":"too short"} shows "too short" under the
                        // password layout. Entries with unknown fields or no message are ignored,
                        // and a later entry for the same field replaces an earlier one.
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject jo = errors.getJSONObject(i);
                            if (!jo.isNull("field") && jo.getString("field").equals("phoneNumber")
                                    && !jo.isNull("message"))
                                showError(jo.getString("message"), phoneInputLayout);

                            if (!jo.isNull("field") && jo.getString("field").equals("password")
                                    && !jo.isNull("message"))
                                showError(jo.getString("message"), passInputLayout);

                            if (!jo.isNull("field") && jo.getString("field").equals("confirmPassword")
                                    && !jo.isNull("message"))
                                showError(jo.getString("message"), rePassInputLayout);

                            if (!jo.isNull("field") && jo.getString("field").equals("referenceCode")
                                    && !jo.isNull("message")) {
                                SpannableStringBuilder styledMessage = new SpannableStringBuilder(jo.getString("message"));
                                styledMessage.setSpan(new CustomTypeFaceSpan("", Operations.sans), 0, styledMessage.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                showError(styledMessage, referenceCodeInputLayout);
                            }
                        }
                        // A 400 with an empty errors array would mark no field, so a dialog is
                        // shown instead to tell the user something failed.
                        if (errors.length() == 0) {
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                                    getResources().getString(R.string.icon_error_connection), RegisterUser.this);
                        }
                        setEnabledViews(true);
                    } else if (response.code() == 409) {
                        Operations.showErrorDialog(getResources().getString(R.string.error_phone_exists),
                                getResources().getString(R.string.icon_attention), RegisterUser.this);
                        setEnabledViews(true);
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                                getResources().getString(R.string.icon_error_connection), RegisterUser.this);
                        setEnabledViews(true);
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                            getResources().getString(R.string.icon_error_connection), RegisterUser.this);
                    setEnabledViews(true);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                        getResources().getString(R.string.icon_error_connection), RegisterUser.this);
                setEnabledViews(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through the same handler as the back view, so it obeys the
        // inProgress check.
        back.callOnClick();
    }

    /**
     * Started only after a successful registration. It logs in with the same phone and password,
     * and its onPostExecute is the point where the form is unlocked after a successful sign-up.
     */
    private class Login extends AsyncTask {
        Response response;
        Request request;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();

                // Both values are URL-encoded; for example, "+98 912" becomes "%2B98+912". The
                // phone is trimmed, as it was in the registration request, but the password is
                // not.
                String requestBody = "grant_type=password&type=1&username="
                        + URLEncoder.encode(String.valueOf(phoneEdit.getText()).trim(), "UTF-8")
                        + "&password=" + URLEncoder.encode(String.valueOf(passEdit.getText()), "UTF-8");
                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), requestBody);

                request = new Request.Builder()
                        .url(httpBase.apiLogin)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(body)
                        .build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Any status other than success leads to a null result, and exceptions are
                // swallowed, so onPostExecute sees either a non-null response with a null body or
                // a null response.
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    return response.body().string();
                }

            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {

                        // The access_token is read before anything is saved. If that key is
                        // missing, getString throws, nothing is stored, and the catch shows the
                        // generic error.
                        JSONObject json = new JSONObject(String.valueOf(o));
                        // Each value is written by its own edit and apply call.
                        Operations.getSharedPreferences().edit().putString("access_token", json.getString("access_token")).apply();
                        Operations.getSharedPreferences().edit().putString("user1", String.valueOf(phoneEdit.getText()).trim()).apply();
                        // Encrypted with AESCrypt, using the literal "user2" as the password
                        // argument and the typed password as the message. Reading it back needs
                        // AESCrypt.decrypt with the same "user2" string.
                        Operations.getSharedPreferences().edit().putString("user2",
                                AESCrypt.encrypt("user2", String.valueOf(passEdit.getText()))).apply();

                        // Unlocks the form and clears inProgress before leaving, so the finish
                        // call in gotoConfirmPhone is not held up by the in-progress state.
                        setEnabledViews(true);
                        gotoConfirmPhone();

                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                                getResources().getString(R.string.icon_error_connection), RegisterUser.this);
                        setEnabledViews(true);
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                            getResources().getString(R.string.icon_error_connection), RegisterUser.this);
                    setEnabledViews(true);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                        getResources().getString(R.string.icon_error_connection), RegisterUser.this);
                setEnabledViews(true);
            }
        }
    }

    /**
     * The phone text is passed trimmed. finish removes this screen from the back
     * stack.
     */
    private void gotoConfirmPhone() {
        Intent intent = new Intent(RegisterUser.this, VerifyUser.class);
        // The same trimmed phone text that was just stored under user1.
        intent.putExtra("PhoneNumber", phoneEdit.getText().toString().trim());
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        finish();
    }

}
