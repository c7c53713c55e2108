/*
 * Runs the phone-confirmation screen: the user types a six-digit code sent to a phone number, and
 * the app checks it with the server and then logs in. onCreate binds the views, reads the number
 * and the isFromLogin flag from the launching intent, and starts a 60-second countdown before the
 * resend link appears. Pressing send joins the six boxes and posts them with VerifyCode. On
 * success, Login posts the number and a stored, AESCrypt-decrypted password, saves the returned
 * access token, and opens Home. ResendCode and the change-phone dialog's ChangePhoneAsync post to
 * the same request-code endpoint and restart the countdown, and the dialog's task also replaces
 * phoneNumber. Every task shares the phoneNumber field, and setEnabledViews or
 * setEnabledViewsDialogChangePhone lock the screen or dialog while a request runs.
 */
package ir.velvirex.galritro_Pages;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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
 * Serves as its own click listener: onClick dispatches on the view id for back, resend, send and
 * change-phone. onFocusChange reacts only to the view id changePhoneEdit.
 */
public class VerifyUser extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * One box per code digit, filled in order by findView; the array length of six sets the
     * expected code length everywhere below.
     */
    EditText[] edtConfirms;
    LinearLayout lnrResendCode, lnrTimer;
    TextView back, send, txtTimer, txtPhone, txtChangePhone;
    /**
     * Starts as the intent extra and is replaced only after a successful phone change; ResendCode,
     * VerifyCode and Login all read it when they build their requests.
     */
    String phoneNumber;
    /**
     * Created and started once in initTimer; repeatTimer calls start() on this same instance
     * instead of making a new one.
     */
    CountDownTimer timer;
    ProgressBar progressBar;
    SharedPreferences preferences;
    /**
     * When true, the change-phone link is hidden in initValue.
     */
    boolean isFromLogin;
    Dialog dialogChangePhone;
    TextView backDialog, sendDialog;
    TextInputLayout changePhoneInputLayoutDialog;
    RelativeLayout rltChangePhoneOK;
    ProgressBar progressBarDialog;
    AppCompatEditText changePhoneEditDialog;
    /**
     * Set by setEnabledViews to the opposite of its argument; while true, the back handler does
     * nothing, so the screen cannot be left mid-request.
     */
    boolean inProgress;

    /**
     * Password-grant login, started only from VerifyCode after the code is accepted; the views
     * stay disabled until it fails or gotoMain leaves the screen.
     */
    private class Login extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                httpBase = new HttpBase();

                // Builds a form body such as
                // grant_type=password&type=1&username=%2B15550100&password=..., where URLEncoder
                // turns a leading + into %2B. The password is the stored user2 preference,
                // decrypted with AESCrypt. If decryption or encoding throws, the exception is
                // swallowed and request is never set, so the call fails and onPostExecute sees a
                // null response.
                String dataPOST = "grant_type=password" +
                        "&type=" +"1"+
                        "&username=" + URLEncoder.encode(phoneNumber, "UTF-8") +
                        "&password=" + URLEncoder.encode(AESCrypt.decrypt("user2", preferences.getString("user2", "")
                        ), "UTF-8");

                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), dataPOST);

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
                // The response is kept in a field so onPostExecute can read the status code even
                // when this method returns null for a non-2xx reply.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    // The body is read here, on the background thread, because OkHttp bodies can
                    // be consumed only once and not on the main thread.
                    return response.body().string();
                }
            } catch (Exception ignored) {
            }

            return null;

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            try {
                if (response != null) {

                    // Success needs both a 2xx code and a body. A reply without access_token makes
                    // getString throw, which lands in the catch and shows the connection error.
                    // The token and phone are saved to the same preferences object Operations
                    // returns, so isLogin and the token share one store.
                    if (response.isSuccessful() && o != null) {

                        JSONObject object = new JSONObject(String.valueOf(o));
                        preferences.edit().putString("access_token", object.getString("access_token")).apply();
                        preferences.edit().putString("user1", phoneNumber).apply();
                        Operations.getSharedPreferences().edit().putBoolean("isLogin", true).apply();
                        gotoMain();

                    } else if (response.code() == 400) {
                        Operations.showErrorDialog(getResources().getString(R.string.invalid_username_or_password), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                        setEnabledViews(true);
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                        setEnabledViews(true);
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                    setEnabledViews(true);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                setEnabledViews(true);
            }


        }

    }

    /**
     * Sends a new phone number from the dialog to the request-code endpoint. Only on success does
     * it replace phoneNumber and restart the countdown; validation errors are shown under the
     * dialog's input.
     */
    private class ChangePhoneAsync extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                httpBase = new HttpBase();

                JSONObject body = new JSONObject();
                // The number is read on the main thread in onPreExecute, so a later edit in the
                // dialog does not change the request already built.
                body.put("phoneNumber", changePhoneEditDialog.getText().toString());

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());

                request = new Request.Builder()
                        .url(httpBase.apiRequestCode)
                        .post(requestBody)
                        .build();


            } catch (Exception ignored) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                response = httpBase.mClient.newCall(request).execute();
                // A 400 body is read as well, so onPostExecute can pull the field errors out of
                // it. Other codes, such as 409, return null and are handled by status code alone.
                if (response.isSuccessful() || response.code() == 400) {
                    return response.body().string();
                }
            } catch (Exception ignored) {
            }

            return null;

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Second call of the pair started by the OK handler; it returns the dialog to idle
            // before any branch below runs.
            setEnabledViewsDialogChangePhone();
            try {
                if (response != null) {

                    if (response.isSuccessful() && o != null) {

                        // phoneNumber changes only here, so later resend, verify and login calls
                        // use the new number; the countdown restarts because a fresh code was
                        // requested.
                        phoneNumber = changePhoneEditDialog.getText().toString();
                        txtPhone.setText(phoneNumber);
                        repeatTimer();
                        dialogChangePhone.dismiss();

                    } else if (response.code() == 400) {

                        // doInBackground read the 400's body too.
                        JSONObject object = new JSONObject(String.valueOf(o));
                        // Expects a shape like
                        // {"errors":[{"field":"phoneNumber","message":"..."}]}. Only messages for
                        // the phoneNumber field are shown, and each one overwrites the last on the
                        // same input. A missing errors key throws and shows the connection error
                        // from the catch.
                        JSONArray errors = object.getJSONArray("errors");

                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject subObj = errors.getJSONObject(i);

                            if (!subObj.isNull("field") && subObj.getString("field").equals("phoneNumber")) {
                                if (!subObj.isNull("message"))
                                    showError(subObj.getString("message"), changePhoneInputLayoutDialog);
                            }

                        }

                        // An empty errors array leaves nothing to show under the input, so the
                        // generic error dialog is shown instead.
                        if (errors.length() == 0)
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);

                    } else if (response.code() == 409) {
                        // 409 is shown as the number already being registered.
                        Operations.showErrorDialog(getResources().getString(R.string.error_phone_exists), getResources().getString(R.string.icon_attention), VerifyUser.this);
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
            }


        }

    }

    /**
     * Asks the server to send the code again to the current phoneNumber; it is started from the
     * resend link with the views disabled.
     */
    private class ResendCode extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                httpBase = new HttpBase();

                JSONObject body = new JSONObject();
                body.put("phoneNumber", phoneNumber);

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());

                request = new Request.Builder()
                        .url(httpBase.apiRequestCode)
                        .post(requestBody)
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
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The views are unlocked whatever the outcome, undoing the setEnabledViews(false) in
            // onClick.
            setEnabledViews(true);
            try {
                if (response != null) {

                    // Only a 2xx reply with a body restarts the countdown and hides the resend
                    // link again.
                    if (response.isSuccessful() && o != null)
                        repeatTimer();
                    else
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);

                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
            }


        }

    }

    /**
     * Sends the typed code with the current phone number to the confirm endpoint and chains into
     * Login when the server accepts it.
     */
    private class VerifyCode extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;
        StringBuilder code;

        /**
         * The builder filled in onClick; it is read only in onPreExecute, after the 500 ms delay.
         */
        public VerifyCode(StringBuilder code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                httpBase = new HttpBase();

                JSONObject body = new JSONObject();
                body.put("phoneNumber", phoneNumber);
                // For boxes holding 1,2,3,4,5,6 this sends {"phoneNumber":"...","code":"123456"}.
                body.put("code", code.toString());

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());

                request = new Request.Builder()
                        .url(httpBase.apiConfirmPhone)
                        .post(requestBody)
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
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            try {
                if (response != null) {

                    if (response.isSuccessful() && o != null) {

                        // Connectivity is checked again before chaining Login.
                        // setEnabledViews(false) keeps inProgress true, so the screen stays locked
                        // across both requests.
                        if (Connectivity.isConnected(VerifyUser.this)) {
                            setEnabledViews(false);
                            new Login().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        } else {
                            Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                            setEnabledViews(true);
                        }

                    } else if (response.code() == 406) {
                        Operations.showErrorDialog(getResources().getString(R.string.error_confirm_code), getResources().getString(R.string.icon_attention), VerifyUser.this);
                        setEnabledViews(true);
                        emptyCode();
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                        setEnabledViews(true);
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                    setEnabledViews(true);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                setEnabledViews(true);
            }


        }

    }

    /**
     * Must run first in onCreate, because initValue, initEdtConfirms and initTimer all use the
     * views bound here.
     */
    private void findView() {
        back = findViewById(R.id.back);

        // Box order here is the order in which onClick joins the digits and focus moves between
        // boxes.
        edtConfirms = new EditText[6];
        edtConfirms[0] = findViewById(R.id.edtConfirm1);
        edtConfirms[1] = findViewById(R.id.edtConfirm2);
        edtConfirms[2] = findViewById(R.id.edtConfirm3);
        edtConfirms[3] = findViewById(R.id.edtConfirm4);
        edtConfirms[4] = findViewById(R.id.edtConfirm5);
        edtConfirms[5] = findViewById(R.id.edtConfirm6);

        lnrResendCode = findViewById(R.id.lnrResendCode);
        txtPhone = findViewById(R.id.txtPhone);
        lnrTimer = findViewById(R.id.lnrTimer);
        txtTimer = findViewById(R.id.txtTimer);
        txtChangePhone = findViewById(R.id.txtChangePhone);

        progressBar = findViewById(R.id.progressBar);
        send = findViewById(R.id.send);


    }

    /**
     * Loads the preferences, reads the intent extras and attaches this activity as the click
     * listener for the four controls.
     */
    private void initValue() {
        preferences = Operations.getSharedPreferences();
        if (getIntent() != null) {
            // Missing keys fall back to an empty number and isFromLogin=false, which keeps the
            // change-phone link visible.
            phoneNumber = getIntent().getExtras().getString("PhoneNumber", "");
            isFromLogin = getIntent().getExtras().getBoolean("isFromLogin", false);

            txtPhone.setText(phoneNumber);
        }

        if (isFromLogin) txtChangePhone.setVisibility(View.GONE);

        back.setOnClickListener(this);
        lnrResendCode.setOnClickListener(this);
        txtChangePhone.setOnClickListener(this);
        send.setOnClickListener(this);
    }

    /**
     * The order matters: the layout must be set before findView, and findView before initValue,
     * which writes to txtPhone.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.activity_confirm);
        findView();
        initValue();
        initEdtConfirms();
        initTimer();
    }

    /**
     * Gives each box a highlight while focused and moves focus forward as digits are typed.
     */
    private void initEdtConfirms() {
        for (int i = 0; i < edtConfirms.length; i++) {

            // A final copy of the index lets the anonymous listeners know which box they belong
            // to.
            final int finalI = i;

            edtConfirms[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        edtConfirms[finalI].setBackground(getResources().getDrawable(R.drawable.uncheck_select));
                    } else {
                        edtConfirms[finalI].setBackground(getResources().getDrawable(R.drawable.uncheck));
                    }

                }
            });

            edtConfirms[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Move to the next box after one digit; after the last box, drop focus and close the keyboard
                    if (count == 1) {

                        // count is the number of characters just inserted, so deleting a digit
                        // (count 0) or pasting two at once does not move focus.
                        if (finalI != edtConfirms.length - 1) {
                            edtConfirms[finalI + 1].requestFocus();
                        } else {
                            for (int field = 0; field < edtConfirms.length; field++) {
                                edtConfirms[field].clearFocus();
                            }
                            Operations.hideKeyboard(VerifyUser.this);
                        }

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }
    }

    /**
     * The timer runs 61 000 ms with 1 s ticks. The first tick sees just under 61 000 ms, which
     * divides to 60, so the display starts at 01:00. onFinish is empty: the swap to the resend
     * link is done from the tick that reads 1 second, delayed one more second.
     */
    private void initTimer() {
        final int time = 60;
        setTextTimer(time);
        timer = new CountDownTimer((time * 1000) + 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                setTextTimer((int) (millisUntilFinished / 1000));
                // At 1 s left the text is pinned to 00:01, and a Handler swaps the timer row for
                // the resend link about when the countdown ends.
                if (millisUntilFinished / 1000 == 1) {

                    setTextTimer(1);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            lnrResendCode.setVisibility(View.VISIBLE);
                            lnrTimer.setVisibility(View.GONE);
                        }

                    }, 1000);
                }
            }

            public void onFinish() {

            }
        }.start();
    }

    /**
     * Formats seconds as mm:ss with zero padding, e.g. 60 gives minutes 1 and seconds 0, so
     * "01:00"; 9 gives "00:09".
     */
    private void setTextTimer(int s) {

        int minutes = s / 60;
        int seconds = s % 60;
        String prefix1 = "";
        String prefix2 = "";

        if (minutes < 10) prefix1 = "0";
        if (seconds < 10) prefix2 = "0";

        String time = prefix1 + minutes + ":" + prefix2 + seconds;
        txtTimer.setText(time);

    }

    /**
     * True only when the joined text has exactly six characters, e.g. five filled boxes give
     * length 5 and fail.
     */
    private boolean isNotEmptyFields(String code) {

        boolean result = true;

        if (code.length() != edtConfirms.length) result = false;

        return result;
    }

    /**
     * Clears focus from every box so the focus highlight drops back to its plain background before
     * the request.
     */
    private void clearFocusAndError() {

        for (int i = 0; i < edtConfirms.length; i++) {
            edtConfirms[i].clearFocus();
        }
    }

    /**
     * Dispatches on view id; back, resend and send all disable the screen before starting a
     * request.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back:
                // Ignored while a request runs, which also covers the system back button through
                // onBackPressed.
                if (!inProgress) {
                    finish();
                    overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                }
                break;

            case R.id.lnrResendCode:

                if (Connectivity.isConnected(VerifyUser.this)) {
                    setEnabledViews(false);
                    new ResendCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                }
                break;

            case R.id.send:

                // Joins the boxes in array order into the code string.
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < edtConfirms.length; i++) {

                    code.append(edtConfirms[i].getText().toString());

                }

                if (isNotEmptyFields(code.toString())) {

                    clearFocusAndError();
                    if (Connectivity.isConnected(VerifyUser.this)) {
                        setEnabledViews(false);
                        // Views are disabled and the keyboard hidden at once, and VerifyCode
                        // starts 500 ms later; the builder is captured by the Runnable.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                new VerifyCode(code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

                            }
                        }, 500);
                        Operations.hideKeyboard(VerifyUser.this);
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                    }

                } else {
                    Toast.makeText(VerifyUser.this, getResources().getString(R.string.please_complete_information), Toast.LENGTH_LONG).show();
                }

                break;

            // Opens the change-phone dialog, which is reachable only when the link was not hidden
            // by isFromLogin.
            case R.id.txtChangePhone:

                dialogChangePhone();
                break;

        }

    }

    /**
     * Runs only for the view id changePhoneEdit and only when it gains focus, handing that input
     * to Operations.checkPhoneVerify.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        switch (v.getId()) {

            case R.id.changePhoneEdit:
                if (hasFocus)
                    Operations.checkPhoneVerify(changePhoneEditDialog);
                break;
        }
    }

    /**
     * Locks or unlocks the main screen and swaps the send button with the progress bar. Every
     * request path calls it with false first and with true on failure, so inProgress mirrors
     * whether a request is in flight.
     */
    private void setEnabledViews(boolean enabled) {
        inProgress = !enabled;
        for (int i = 0; i < edtConfirms.length; i++) {
            edtConfirms[i].setEnabled(enabled);
        }
        back.setEnabled(enabled);
        lnrResendCode.setEnabled(enabled);
        send.setEnabled(enabled);

        if (enabled) {
            progressBar.setVisibility(View.INVISIBLE);
            send.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            send.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Setting empty text fires the TextWatcher with count 0, so clearing does not move focus
     * between boxes.
     */
    private void emptyCode() {

        for (int i = 0; i < edtConfirms.length; i++) {
            edtConfirms[i].setText("");
        }

    }

    /**
     * Shows 01:00 at once and restarts the same CountDownTimer, whose start() counts again from
     * the full 61 seconds. The resend link is hidden until the tick-based swap shows it again.
     */
    private void repeatTimer() {
        final int time = 60;
        setTextTimer(time);
        lnrTimer.setVisibility(View.VISIBLE);
        lnrResendCode.setVisibility(View.GONE);
        timer.start();
    }

    /**
     * Builds a new non-cancelable dialog on each open and rebinds the dialog fields to its views,
     * so tasks started later read this instance.
     */
    private void dialogChangePhone() {

        dialogChangePhone = new Dialog(VerifyUser.this, android.R.style.Theme_NoTitleBar);
        dialogChangePhone.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogChangePhone.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogChangePhone.setContentView(R.layout.dialog_change_phone);
        dialogChangePhone.setCanceledOnTouchOutside(false);
        dialogChangePhone.setCancelable(false);

        backDialog = dialogChangePhone.findViewById(R.id.back);
        changePhoneInputLayoutDialog = dialogChangePhone.findViewById(R.id.changePhoneInputLayout);
        sendDialog = dialogChangePhone.findViewById(R.id.send);
        progressBarDialog = dialogChangePhone.findViewById(R.id.progressBar);
        changePhoneEditDialog = dialogChangePhone.findViewById(R.id.changePhoneEdit);
        rltChangePhoneOK = dialogChangePhone.findViewById(R.id.rltChangePhoneOK);

        backDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogChangePhone.dismiss();
            }
        });

        rltChangePhoneOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Numbers shorter than 11 characters are rejected with a toast before any request;
                // e.g. a 10-digit entry never reaches the server.
                if (changePhoneEditDialog.getText().toString().length() < 11) {

                    Toast.makeText(VerifyUser.this, getResources().getString(R.string.error_phone), Toast.LENGTH_LONG).show();

                } else {

                    // First call of the pair; it shows the progress bar and disables the dialog
                    // until ChangePhoneAsync finishes.
                    setEnabledViewsDialogChangePhone();
                    if (Connectivity.isConnected(VerifyUser.this)) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                new ChangePhoneAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                            }
                        }, 500);
                        Operations.hideKeyboard(VerifyUser.this);
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), VerifyUser.this);
                        // When offline no task will run, so the second call of the pair is made
                        // here to return the dialog to idle.
                        setEnabledViewsDialogChangePhone();
                    }
                }

            }
        });
        dialogChangePhone.show();

    }

    // Toggles the dialog between its busy state (progress shown, inputs disabled) and its idle state
    private void setEnabledViewsDialogChangePhone() {

        // Busy state is read from the progress bar's visibility, not from a flag, so calls must
        // come in pairs: one before the request is posted and one in ChangePhoneAsync's onPostExecute,
        // or right away when offline.
        // An unpaired call leaves the dialog in the opposite state.
        boolean enabled = false;
        if (progressBarDialog.getVisibility() == View.VISIBLE) {
            sendDialog.setVisibility(View.VISIBLE);
            progressBarDialog.setVisibility(View.INVISIBLE);
            enabled = true;
        } else {
            sendDialog.setVisibility(View.INVISIBLE);
            progressBarDialog.setVisibility(View.VISIBLE);
        }

        // enabled is true only on the branch that switches back to idle, so the inputs are
        // unlocked exactly when the progress bar is hidden.
        backDialog.setEnabled(enabled);
        changePhoneEditDialog.setEnabled(enabled);
        rltChangePhoneOK.setEnabled(enabled);

    }

    /**
     * Routed through the back view, so the same inProgress check applies. callOnClick runs the
     * listener even on a disabled view, so that check is what blocks leaving.
     */
    @Override
    public void onBackPressed() {
        back.callOnClick();
    }

    /**
     * Wraps the whole message in a CustomTypeFaceSpan built with Operations.sans before setting it
     * as the input layout's error.
     */
    private void showError(CharSequence message, TextInputLayout til) {

        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
        ssbuilder.setSpan(new CustomTypeFaceSpan("", Operations.sans), 0, ssbuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        til.setError(ssbuilder);

    }

    /**
     * finishAffinity closes this activity and the ones below it in the task, so pressing back from
     * Home does not return to confirmation.
     */
    private void gotoMain() {
        Intent intent = new Intent(VerifyUser.this, Home.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        finishAffinity();
    }
}
