/*
 * Drives the screen where a user enters a six-digit confirmation code sent to a phone number,
 * types a new password twice and submits both to the server. onCreate binds the views, reads the
 * phone number from the intent extras, wires the code boxes so that typing moves focus forward,
 * and starts a countdown that later swaps in a resend-code link. Clicking OK validates the inputs,
 * which also rebuilds the shared code buffer, and then runs SetPasswordAsync; the resend link runs
 * ResendCodeAsync instead. Each task builds a JSON POST on the main thread, executes it on a pool
 * thread and handles the status code back on the main thread. setEnabledViews locks the inputs and
 * shows the progress bar while a request is running.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputLayout;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.Span.CustomTypeFaceSpan;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click and focus listener, so onClick and onFocusChange branch on the id of the
 * sending view; only the views registered in initValue reach them.
 */
public class SetPassword extends AppCompatActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
    TextView back, txtPassShow, txtTitle, send, re_pass_icon, pass_icon;
    LinearLayout lnrResendCode, lnrTimer;
    TextView txtTimer, txtPhone;
    View password_div, re_password_div;
    CardView cardOK;
    /**
     * The six single-character code boxes, index 0 first. Their order decides where focus moves
     * next and the order in which isValidFields joins the digits.
     */
    EditText[] edtConfirms;
    AppCompatEditText passEdit, rePassEdit;
    TextInputLayout passInputLayout, rePassInputLayout;
    ProgressBar progressBar;
    /**
     * True while a request is running. Only setEnabledViews sets it.
     */
    boolean inProgress;
    /**
     * Phone number from the launching intent's phoneNumber extra, defaulting to an empty string.
     * It is shown in the header and sent as userName in both requests.
     */
    String phone;
    /**
     * Countdown created in initTimer and restarted by ResendCodeAsync after a successful resend.
     */
    CountDownTimer timer;
    /**
     * Joined code digits. Each isValidFields call rebuilds it and SetPasswordAsync.onPreExecute
     * reads it, so validation must run before that task starts.
     */
    StringBuilder code;

    /**
     * Looks up every view in set_password. It must run after setContentView and before initValue,
     * which dereferences these fields.
     */
    private void findView() {
        back = findViewById(R.id.back);
        txtTitle = findViewById(R.id.txtTitle);
        edtConfirms = new EditText[6];
        edtConfirms[0] = findViewById(R.id.edtConfirm1);
        edtConfirms[1] = findViewById(R.id.edtConfirm2);
        edtConfirms[2] = findViewById(R.id.edtConfirm3);
        edtConfirms[3] = findViewById(R.id.edtConfirm4);
        edtConfirms[4] = findViewById(R.id.edtConfirm5);
        edtConfirms[5] = findViewById(R.id.edtConfirm6);
        lnrResendCode = findViewById(R.id.lnrResendCode);
        lnrTimer = findViewById(R.id.lnrTimer);
        txtTimer = findViewById(R.id.txtTimer);
        txtPassShow = findViewById(R.id.txtPassShow);
        passEdit = findViewById(R.id.passEdit);
        password_div = findViewById(R.id.password_div);
        re_pass_icon = findViewById(R.id.re_pass_icon);
        rePassEdit = findViewById(R.id.rePassEdit);
        re_password_div = findViewById(R.id.re_password_div);
        pass_icon = findViewById(R.id.pass_icon);
        txtPhone = findViewById(R.id.txtPhone);
        cardOK = findViewById(R.id.cardOK);
        passInputLayout = findViewById(R.id.passInputLayout);
        rePassInputLayout = findViewById(R.id.rePassInputLayout);
        progressBar = findViewById(R.id.progressBar);
        send = findViewById(R.id.send);
    }

    /**
     * Registers the listeners, applies the shared sans typeface to both input layouts and builds
     * the header text from the intent's phone number.
     */
    private void initValue() {
        back.setOnClickListener(this);
        cardOK.setOnClickListener(this);
        lnrResendCode.setOnClickListener(this);
        txtPassShow.setOnClickListener(this);
        passEdit.setOnFocusChangeListener(this);
        rePassEdit.setOnFocusChangeListener(this);

        rePassInputLayout.setTypeface(Operations.sans);
        passInputLayout.setTypeface(Operations.sans);

        // Without an intent nothing is read, so phone stays null and the header keeps its layout
        // text.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            phone = bundle.getString("phoneNumber", "");
            txtPhone.setText(phone);
            // The header reads: sent-to text, a space, the phone number, a space, then the send
            // text, with each part passed through ReplaceNumEnToFa.
            SpannableStringBuilder sb = new SpannableStringBuilder(
                    Operations.ReplaceNumEnToFa(getResources().getString(R.string.text_code_send_to))
                            + " " + Operations.ReplaceNumEnToFa(phone)
                            + " " + Operations.ReplaceNumEnToFa(getResources().getString(R.string.text_send)));
            // Colours the phone number theme green. The start is the sent-to text's length plus
            // one for the space, and the end is the total length minus the send text's length.
            // With a 10-character prefix, an 11-character phone and a 5-character suffix, the
            // total is 28, so the span covers 11 to 23: the phone plus the space after it. The
            // offsets come from the raw resource strings, so they hold only while ReplaceNumEnToFa
            // keeps lengths unchanged.
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.themeGreen)), getResources().getString(R.string.text_code_send_to).length() + 1, sb.length() - getResources().getString(R.string.text_send).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtTitle.setText(sb);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: views are bound before initValue and initEdtConfirms attach listeners to
        // them, and initTimer needs txtTimer already bound.
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.set_password);
        findView();
        initValue();
        initEdtConfirms();
        initTimer();
    }

    /**
     * Gives every code box a focus highlight and a watcher that moves focus forward after each
     * typed character. finalI captures the box index for the anonymous listeners.
     */
    private void initEdtConfirms() {
        for (int i = 0; i < edtConfirms.length; i++) {
            final int finalI = i;
            edtConfirms[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The selected background marks the focused box; a box that loses focus goes
                    // back to the plain one.
                    if (hasFocus)
                        edtConfirms[finalI].setBackground(getResources().getDrawable(R.drawable.uncheck_select));
                    else
                        edtConfirms[finalI].setBackground(getResources().getDrawable(R.drawable.uncheck));
                }
            });
            edtConfirms[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // A typed digit moves focus on; the last one closes the keyboard
                    if (i2 == 1) {
                        // i2 counts the characters just inserted, so only a single-character
                        // insert moves focus. A deletion or a multi-character paste leaves focus
                        // where it is.
                        if (finalI != edtConfirms.length - 1)
                            edtConfirms[finalI + 1].requestFocus();
                        else {
                            // Clearing focus from every box before hiding the keyboard also resets
                            // each box to the plain background through its focus listener.
                            for (int j = 0; j < edtConfirms.length; j++)
                                edtConfirms[j].clearFocus();
                            Operations.hideKeyboard(SetPassword.this);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    /**
     * Shows 01:00 at once, then counts down 61 seconds with one tick per second. Each tick
     * rewrites the label from the remaining whole seconds.
     */
    private void initTimer() {
        setTextTimer(60);
        timer = new CountDownTimer(61000, 1000) {
            public void onTick(long millisUntilFinished) {
                setTextTimer((int) (millisUntilFinished / 1000));
                // When one whole second remains, the label is pinned at 00:01, and a second later
                // the timer row is hidden and the resend link shown. onFinish does nothing, so
                // this is the only place the link becomes visible.
                if (millisUntilFinished / 1000 == 1) {
                    setTextTimer(1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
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
     * Formats seconds as two-digit minutes and seconds: 75 gives 01:15 and 5 gives 00:05. Values
     * of 100 minutes or more are printed without padding.
     */
    private void setTextTimer(int time) {
        String timeMin = time / 60 < 10 ? "0" : "";
        String timeSec = time % 60 < 10 ? "0" : "";
        txtTimer.setText(timeMin + time / 60 + ":" + timeSec + time % 60);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // The back view is ignored while a request runs, so it cannot close the screen
                // mid-request.
                if (!inProgress) {
                    finish();
                    overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                }
                break;
            case R.id.cardOK:
                // isValidFields may already have shown its own toast or field error. This general
                // toast is added whenever validation fails.
                if (!isValidFields()) {
                    Toast.makeText(this, getResources().getString(R.string.please_complete_information), Toast.LENGTH_LONG).show();
                    return;
                }

                // Clearing error state before a new attempt removes any error left by an earlier
                // server reply.
                clearFocusAndError();
                if (Connectivity.isConnected(this)) {
                    // Views are locked first, and the task starts half a second later on the pool
                    // executor. Only the task's onPostExecute releases the lock.
                    setEnabledViews(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new SetPasswordAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        }
                    }, 500);
                    Operations.hideKeyboard(this);
                } else
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), this);
                break;
            // Resend skips field validation and needs only the phone number taken from the intent.
            case R.id.lnrResendCode:
                clearFocusAndError();
                if (Connectivity.isConnected(this)) {
                    setEnabledViews(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new ResendCodeAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        }
                    }, 500);
                    Operations.hideKeyboard(this);
                } else
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), this);
                break;
            case R.id.txtPassShow:
                // The toggle reads its direction from the link's current label and always switches
                // both password fields together.
                if (String.valueOf(txtPassShow.getText()).equals(getResources().getString(R.string.show))) {
                    passEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    rePassEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    txtPassShow.setText(getResources().getString(R.string.dont_show));
                } else {
                    passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    rePassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    txtPassShow.setText(getResources().getString(R.string.show));
                }
                // Changing the transformation method can move the cursor, so each field's cursor
                // is put back at the end of its text.
                passEdit.setSelection(passEdit.length());
                rePassEdit.setSelection(rePassEdit.length());
                break;
        }
    }

    /**
     * Highlights the focused password field's divider and icon in theme green and greys them on
     * blur. Both fields share txtPassShow's colour; moving focus from one field to the other fires
     * the blur before the focus, so the link ends up green.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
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

            case R.id.rePassEdit:
                if (hasFocus) {
                    txtPassShow.setTextColor(getResources().getColor(R.color.themeGreen));
                    re_password_div.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    re_pass_icon.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    txtPassShow.setTextColor(getResources().getColor(R.color.divColor));
                    re_password_div.setBackgroundColor(getResources().getColor(R.color.divColor));
                    re_pass_icon.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
        }
    }

    /**
     * Wraps the message in a span with the shared sans typeface over its whole length before
     * setting it as the layout's error, so the error text uses the app font.
     */
    private void showError(CharSequence charSequence, TextInputLayout editLayout) {
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(charSequence);
        ssBuilder.setSpan(new CustomTypeFaceSpan("", Operations.sans), 0, ssBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        editLayout.setError(ssBuilder);
    }

    /**
     * Checks in order that all six code boxes are filled, that both password fields are non-empty,
     * and that the passwords match. The first failure shows a toast or an error on the confirm
     * layout and returns false. Passwords are compared after trimming, while SetPasswordAsync
     * sends the text as typed.
     */
    private boolean isValidFields() {
        code = new StringBuilder();
        for (int i = 0; i < edtConfirms.length; i++)
            code.append(edtConfirms[i].getText().toString());

        // With each box holding one character, a length below six means at least one box is empty,
        // and focus goes back to the first box.
        if (code.length() < edtConfirms.length) {
            edtConfirms[0].requestFocus();
            Toast.makeText(this, getResources().getString(R.string.text_invalid_confirm),
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (!TextUtils.isEmpty(passEdit.getText()) && !TextUtils.isEmpty(rePassEdit.getText())) {
            if (!passEdit.getText().toString().trim().equals(rePassEdit.getText().toString().trim())) {
                showError(getResources().getString(R.string.error_passwords_do_not_match), rePassInputLayout);
                return false;
            } else
                return true;
        } else
            Toast.makeText(this, getResources().getString(R.string.please_complete_information),
                    Toast.LENGTH_SHORT).show();

        return false;
    }

    /**
     * Called before each request so that no code box or password field keeps focus and both input
     * layouts drop any error shown earlier.
     */
    private void clearFocusAndError() {
        for (int i = 0; i < edtConfirms.length; i++)
            edtConfirms[i].clearFocus();
        passEdit.clearFocus();
        rePassEdit.clearFocus();
        passInputLayout.setErrorEnabled(false);
        rePassInputLayout.setErrorEnabled(false);
    }

    /**
     * The single switch between idle and busy. It sets inProgress, toggles the code boxes, both
     * input layouts and the OK card, and swaps the send label with the progress bar. Every path in
     * both tasks' onPostExecute calls it with true, except a successful password change, which
     * leaves the screen.
     */
    private void setEnabledViews(boolean enabled) {
        inProgress = !enabled;
        for (int i = 0; i < edtConfirms.length; i++)
            edtConfirms[i].setEnabled(enabled);

        passInputLayout.setEnabled(enabled);
        rePassInputLayout.setEnabled(enabled);
        cardOK.setEnabled(enabled);

        if (enabled) {
            progressBar.setVisibility(View.INVISIBLE);
            send.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            send.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens DialogActivity with the success message and finishes this screen, so going back from
     * the dialog does not return here.
     */
    private void gotoLogin() {
        Intent intent = new Intent(this, DialogActivity.class);
        intent.putExtra("message", getResources().getString(R.string.password_changed_successful));
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Asks the recover-password endpoint to send a new code for phone. Any exception while
     * building the request in onPreExecute is swallowed.
     */
    private class ResendCodeAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                JSONObject jsonSend = new JSONObject();
                jsonSend.put("userName", phone);
                jsonSend.put("isUser", true);
                // The body is the JSON object holding userName and isUser, encoded as UTF-8 JSON.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonSend));
                request = new Request.Builder().url(httpBase.apiRecoverPassword)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(body)
                        .build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The response is kept in a field so onPostExecute can read its status code.
                // result is non-null only when the body was read: on success, or a 400's errors.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful() || response.code() == 400)
                    return response.body().string();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (response != null) {
                    // Success needs both a 2xx status and a body that was read. The timer row
                    // comes back and the same CountDownTimer starts again.
                    if (response.isSuccessful() && result != null) {
                        setEnabledViews(true);
                        lnrTimer.setVisibility(View.VISIBLE);
                        lnrResendCode.setVisibility(View.GONE);
                        timer.start();
                    } else {
                        if (response.code() == 400) {
                            // doInBackground read the 400's body into result.
                            JSONObject jsonObject = new JSONObject(String.valueOf(result));
                            // Only errors with both field and message present are checked. A
                            // userName error is shown under the password layout and other fields
                            // are skipped. A body without an errors array throws and falls into
                            // the catch below.
                            JSONArray errors = jsonObject.getJSONArray("errors");
                            for (int i = 0; i < errors.length(); i++) {
                                JSONObject error = errors.getJSONObject(i);
                                if (error.isNull("field") || error.isNull("message"))
                                    continue;
                                if (error.getString("field").equals("userName"))
                                    showError(error.getString("message"), passInputLayout);
                            }
                            setEnabledViews(true);
                        } else if (response.code() == 404) {
                            // A 404 reply means the server has no account for this phone number.
                            Operations.showErrorDialog(getResources().getString(R.string.error_phone_not_exists), getResources().getString(R.string.icon_attention), SetPassword.this);
                            setEnabledViews(true);
                        } else {
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SetPassword.this);
                            setEnabledViews(true);
                        }
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SetPassword.this);
                    setEnabledViews(true);
                }
            } catch (Exception e) {
                // Any exception while handling the reply, such as a 400 body that is not JSON,
                // ends in the generic connection error and unlocks the views.
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SetPassword.this);
                setEnabledViews(true);
            }
        }
    }

    /**
     * Sends the code, both password entries, the phone number as userName and isUser to the
     * set-password endpoint, following the same build, execute and handle steps as
     * ResendCodeAsync.
     */
    private class SetPasswordAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                JSONObject jsonSend = new JSONObject();
                // code holds the digits joined by the most recent isValidFields call.
                jsonSend.put("code", code);
                jsonSend.put("newPassword", String.valueOf(passEdit.getText()));
                jsonSend.put("confirmPassword", String.valueOf(rePassEdit.getText()));
                jsonSend.put("userName", phone);
                jsonSend.put("isUser", true);
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonSend));
                request = new Request.Builder().url(httpBase.apiSetPassword)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(body)
                        .build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // As in ResendCodeAsync, the body is read only for 2xx and 400 replies, so result
                // is null for any other status or on failure.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful() || response.code() == 400)
                    return response.body().string();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (response != null) {
                    // A 2xx reply with a body ends the flow through gotoLogin without unlocking
                    // the views.
                    if (response.isSuccessful() && result != null) {
                        gotoLogin();
                    } else {
                        if (response.code() == 400) {
                            JSONObject jsonObject = new JSONObject(String.valueOf(result));
                            JSONArray errors = jsonObject.getJSONArray("errors");
                            // Errors are routed by field: code goes to a dialog, while newPassword
                            // and confirmPassword appear under their own layouts. Entries missing
                            // field or message are skipped, and several errors can show at once.
                            for (int i = 0; i < errors.length(); i++) {
                                JSONObject error = errors.getJSONObject(i);
                                if (error.isNull("field") || error.isNull("message"))
                                    continue;
                                if (error.getString("field").equals("code"))
                                    Operations.showErrorDialog(error.getString("message"), getResources().getString(R.string.icon_attention), SetPassword.this);
                                if (error.getString("field").equals("newPassword"))
                                    showError(error.getString("message"), passInputLayout);
                                if (error.getString("field").equals("confirmPassword"))
                                    showError(error.getString("message"), rePassInputLayout);
                            }
                            setEnabledViews(true);
                        } else {
                            // Unlike ResendCodeAsync, a 404 has no message of its own here and
                            // falls into the generic connection error.
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SetPassword.this);
                            setEnabledViews(true);
                        }
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SetPassword.this);
                    setEnabledViews(true);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), SetPassword.this);
                setEnabledViews(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // System back closes the screen with the back animation without checking inProgress.
        finish();
        overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
    }
}
