/*
 * Lets a user ask for a password reset by phone number. The OK card checks the field and
 * connectivity, locks the form and, after a short delay, runs RecoverPasswordAsync, which posts
 * the number as JSON and acts on the reply. A success opens SetPassword with the number and closes
 * this screen. A 400 shows the server's userName message under the input, while a 404 or any other
 * failure shows a dialog, and each of those unlocks the form. The inProgress flag, kept by
 * setEnabledViews, stops the back control from leaving while a request is running.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class ResetPassword extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to true when setEnabledViews(false) locks the form and back to false when a failed reply
     * unlocks it; on success it stays true because the activity finishes.
     */
    boolean inProgress;
    TextView back,
            txtChangePhone_icon,
            send;
    View phonediv;
    RelativeLayout rltChangePhone;
    AppCompatEditText changePhoneEdit;
    TextInputLayout changePhoneInputLayout;
    CardView cardOK;
    ProgressBar progressBar;


    private void findView() {
        back = findViewById(R.id.back);
        rltChangePhone = findViewById(R.id.rltChangePhone);
        send = findViewById(R.id.send);
        txtChangePhone_icon = findViewById(R.id.txtChangePhone_icon);
        changePhoneInputLayout = findViewById(R.id.changePhoneInputLayout);
        progressBar = findViewById(R.id.progressBar);
        changePhoneEdit = findViewById(R.id.changePhoneEdit);
        phonediv = findViewById(R.id.phonediv);
        cardOK = findViewById(R.id.cardOK);
    }

    private void initValue() {
        back.setOnClickListener(this);
        cardOK.setOnClickListener(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.reset_password);

        findView();
        initValue();

        // Only gaining focus is handled: the icon and divider turn blue-green and keep that colour
        // after focus is lost, since nothing here resets them.
        changePhoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Operations.checkPhoneVerify(changePhoneEdit);
                    txtChangePhone_icon.setTextColor(getResources().getColor(R.color.colorBlueGreen));
                    phonediv.setBackgroundColor(getResources().getColor(R.color.colorBlueGreen));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back does nothing between locking the form and the handling of the reply.
                if (!inProgress) {
                    finish();
                    overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                }

                break;
            case R.id.cardOK:
                // An empty field shows a toast and sends nothing; text made only of spaces passes,
                // because TextUtils.isEmpty tests length alone.
                if (isNotEmptyFields()) {
                    clearFocusAndError();

                    if (Connectivity.isConnected(this)) {
                        // Locking first sets inProgress and disables the card, so a second tap
                        // cannot start a second task during the 500 ms wait.
                        setEnabledViews(false);

                        // The task starts 500 ms later on the UI thread's looper;
                        // THREAD_POOL_EXECUTOR runs it in parallel instead of queueing it behind
                        // other AsyncTasks on the default serial executor.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new RecoverPasswordAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                            }
                        }, 500);

                        Operations.hideKeyboard(this);
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), this);
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.please_complete_information), Toast.LENGTH_LONG).show();
                }
        }
    }

    private boolean isNotEmptyFields() {
        return !TextUtils.isEmpty(changePhoneEdit.getText());
    }

    private void clearFocusAndError() {
        changePhoneEdit.clearFocus();
        changePhoneInputLayout.setErrorEnabled(false);
    }

    /**
     * While disabled, the progress bar takes the place of the send label; INVISIBLE keeps each
     * view's space so the card does not change size.
     */
    private void setEnabledViews(boolean enabled) {
        inProgress = !enabled;
        changePhoneInputLayout.setEnabled(enabled);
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
     * Applies a CustomTypeFaceSpan with Operations.sans from index 0 to the end of the message,
     * then hands the styled text to the layout as its error.
     */
    private void showError(CharSequence message, TextInputLayout inputLayout) {
        SpannableStringBuilder s = new SpannableStringBuilder(message);
        s.setSpan(new CustomTypeFaceSpan("", Operations.sans),
                0,
                s.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        inputLayout.setError(s);
    }

    /**
     * The trimmed number goes to SetPassword as the phoneNumber extra, and finishing removes this
     * screen from the back stack.
     */
    private void gotoSetPassword() {
        Intent intent = new Intent(this, SetPassword.class);
        intent.putExtra("phoneNumber", changePhoneEdit.getText().toString().trim());
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * The request is built on the UI thread in onPreExecute and sent in doInBackground; the
     * request and response fields carry state between the stages so onPostExecute can branch on
     * the status code.
     */
    private class RecoverPasswordAsync extends AsyncTask {
        Request request;
        Response response;
        HttpBase httpBase;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any exception while building the request is swallowed here, leaving request unset
            // for doInBackground, whose own catch then returns null.
            try {
                httpBase = new HttpBase();
                JSONObject jsonObject = new JSONObject();
                // The body is {"userName": field text, "isUser": true}; this value is not trimmed,
                // unlike the one later passed to SetPassword.
                jsonObject.put("userName", String.valueOf(changePhoneEdit.getText()));
                jsonObject.put("isUser", true);

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder()
                        .url(httpBase.apiRecoverPassword)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(body)
                        .build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // execute() blocks the worker thread until the reply arrives; response is kept in
                // the field so onPostExecute can read its status.
                response = httpBase.mClient.newCall(request).execute();
                // A 400's body holds the field errors, read here off the UI thread.
                if (response.isSuccessful() || response.code() == 400) {
                    return response.body().string();
                } else {
                    // Other statuses need no body, so it is closed here and null is returned;
                    // onPostExecute still sees the status code through response.
                    response.close();
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    // Both checks are needed: a 2xx whose body read threw returns null, so it
                    // falls through to the last else and shows the connection-error dialog.
                    if (response.isSuccessful() && o != null) {
                        gotoSetPassword();
                    } else if (response.code() == 400) {
                        // Expects a body shaped like
                        // {"errors":[{"field":"userName","message":...}]}; entries missing either
                        // key or holding null are skipped, other fields are ignored, and a body of
                        // any other shape throws into the catch below.
                        JSONObject jsonObject = new JSONObject(String.valueOf(o));
                        JSONArray errors = jsonObject.getJSONArray("errors");
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject error = errors.getJSONObject(i);
                            if (error.isNull("field") || error.isNull("message"))
                                continue;
                            else if (error.getString("field").equals("userName"))
                                showError(error.getString("message"), changePhoneInputLayout);
                        }
                        setEnabledViews(true);
                    } else if (response.code() == 404) {
                        Operations.showErrorDialog(getResources().getString(R.string.error_phone_not_exists), getResources().getString(R.string.icon_attention), ResetPassword.this);
                        setEnabledViews(true);
                    } else {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), ResetPassword.this);
                        setEnabledViews(true);
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), ResetPassword.this);
                    setEnabledViews(true);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), ResetPassword.this);
                setEnabledViews(true);
            }
        }
    }
}
