/*
 * Screen fragment that takes a new mobile number, asks the server to send a code to it, and on
 * success moves on to ConfirmPhone with that number. Submitting checks that the field is not empty
 * and that the device is online, locks the form through setEnabledViews and, after 500 ms, runs
 * ChangePhoneAsync on the thread pool. That task POSTs the number as JSON, returns the body for
 * 2xx or 400 replies, and keeps the Response so onPostExecute can branch on its status. The
 * inProgress flag set in the same step keeps the back button inert until the reply is handled.
 */
package ir.velvirex.galritro_Pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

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

public class ChangePhone extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    TextView back, txtChangePhone_icon, send;
    AppCompatEditText changePhoneEdit;
    TextInputLayout changePhoneInputLayout;
    RelativeLayout rltChangePhoneOK;
    View phoneDiv;
    View view;
    /**
     * Parent of the inflated layout, kept so gotoConfirmPhoneFrag can add ConfirmPhone into it.
     */
    ViewGroup container;
    /**
     * Set only by setEnabledViews; true while a request is pending or about to start.
     */
    boolean inProgress;
    ProgressBar progressBar;

    /**
     * Runs after view is inflated in onCreateView and before initValue attaches listeners to these
     * widgets.
     */
    private void findView() {
        back = view.findViewById(R.id.back);
        changePhoneEdit = view.findViewById(R.id.changePhoneEdit);
        changePhoneInputLayout = view.findViewById(R.id.changePhoneInputLayout);
        rltChangePhoneOK = view.findViewById(R.id.rltChangePhoneOK);
        txtChangePhone_icon = view.findViewById(R.id.txtChangePhone_icon);
        phoneDiv = view.findViewById(R.id.phonediv);
        send = view.findViewById(R.id.send);
        progressBar = view.findViewById(R.id.progressBar);
    }

    private void initValue() {
        back.setOnClickListener(this);
        rltChangePhoneOK.setOnClickListener(this);
        changePhoneEdit.setOnFocusChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the returned view to container.
        view = inflater.inflate(R.layout.change_phone, container, false);

        this.container = container;

        findView();
        initValue();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (!inProgress)
                    Operations.onBackPressedFragment(this);
                break;

            case R.id.rltChangePhoneOK:
                // Only an empty field is rejected locally; number format errors come back from the
                // server as a 400 with a phoneNumber entry.
                if (TextUtils.isEmpty(changePhoneEdit.getText())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.please_enter_mobile_number), Toast.LENGTH_LONG).show();
                } else {
                    // clearFocus triggers onFocusChange with false, resetting the colors, and the
                    // earlier error is hidden before resubmitting.
                    clearFocusAndError();
                    if (Connectivity.isConnected(getActivity())) {
                        // Locks the form before the delay, so the disabled OK row cannot start a
                        // second request during the 500 ms wait.
                        setEnabledViews(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The thread-pool executor lets this run alongside other
                                // AsyncTasks instead of waiting in the serial queue.
                                new ChangePhoneAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                            }
                        }, 500);
                        Operations.hideKeyboard(getActivity());
                    } else
                        Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), getActivity());
                }
                break;
        }
    }


    /**
     * Passes the field text, untrimmed, under the key phone; it runs in the same UI-thread
     * callback that re-enabled the form, so the text is still the value that was posted.
     */
    private void gotoConfirmPhoneFrag() {
        Bundle bundle = new Bundle();
        bundle.putString("phone", String.valueOf(changePhoneEdit.getText()));
        Operations.addFragment(this, new ConfirmPhone(), container, Operations.ConfirmPhone, bundle);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.changePhoneEdit:
                if (hasFocus) {
                    txtChangePhone_icon.setTextColor(getResources().getColor(R.color.themeGreen));
                    phoneDiv.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    // Besides recoloring, each gain of focus also hands the field to
                    // Operations.checkPhoneVerify.
                    Operations.checkPhoneVerify(changePhoneEdit);
                } else {
                    txtChangePhone_icon.setTextColor(getResources().getColor(R.color.textColor));
                    phoneDiv.setBackgroundColor(getResources().getColor(R.color.divColor));
                }
                break;
        }
    }

    private void clearFocusAndError() {
        changePhoneEdit.clearFocus();
        changePhoneInputLayout.setErrorEnabled(false);
    }

    /**
     * Applies Operations.sans across the full message before setting it as the layout's error,
     * replacing any earlier one.
     */
    private void showError(CharSequence error, TextInputLayout textInputLayout) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(error);
        ssb.setSpan(new CustomTypeFaceSpan("", Operations.sans), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textInputLayout.setError(ssb);
    }

    /**
     * false hides send, shows the progress bar and disables the input and OK row; true undoes
     * this, and onPostExecute always calls it with true first.
     */
    private void setEnabledViews(boolean isEnabled) {
        inProgress = !isEnabled;
        changePhoneInputLayout.setEnabled(isEnabled);
        rltChangePhoneOK.setEnabled(isEnabled);
        if (isEnabled) {
            progressBar.setVisibility(View.INVISIBLE);
            send.setVisibility(View.VISIBLE);
        } else {
            send.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onPreExecute builds the request from the field, doInBackground executes it and stores the
     * Response, and onPostExecute combines that stored status with the returned body.
     */
    private class ChangePhoneAsync extends AsyncTask {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                JSONObject jsonObject = new JSONObject();
                // Sent as typed, without trimming, under phoneNumber; no other field is included.
                jsonObject.put("phoneNumber", String.valueOf(changePhoneEdit.getText()));
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                // POST to HttpBase's request-code endpoint.
                request = new Request.Builder().url(httpBase.apiRequestCode).post(body).build();

            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Kept in a field so onPostExecute can read the status code.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful() || response.code() == 400) {
                    // The body is read on success, and on a 400 for its error list. Any other is
                    // closed unread.
                    return response.body().string();
                }
                response.close();
            } catch (Exception e) {
            }
            // Null covers other statuses and exceptions; a null response field tells onPostExecute
            // that no reply arrived at all.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Done before branching so every outcome, including the catch block, leaves the form
            // usable.
            setEnabledViews(true);
            try {
                if (response != null) {
                    if (response.isSuccessful() && result != null)
                        gotoConfirmPhoneFrag();
                    else {
                        // 400 is parsed for field errors, 409 shows the phone-exists dialog, and
                        // any other status shows the connection dialog.
                        if (response.code() == 400) {
                            JSONObject object = new JSONObject(String.valueOf(result));
                            JSONArray array = object.getJSONArray("errors");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject innerObject = array.getJSONObject(i);
                                // Only phoneNumber entries with a non-null message reach
                                // showError; with several, the last one processed is what remains
                                // shown.
                                if (!innerObject.isNull("field") && innerObject.getString("field").equals("phoneNumber") && !innerObject.isNull("message")) {
                                    showError(innerObject.getString("message"), changePhoneInputLayout);
                                }
                            }
                            // With no entries at all there is nothing to show inline, so the
                            // generic dialog appears; entries only for other fields leave the
                            // screen unchanged.
                            if (array.length() == 0)
                                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                        } else if (response.code() == 409)
                            Operations.showErrorDialog(getResources().getString(R.string.error_phone_exists), getResources().getString(R.string.icon_attention), getActivity());
                        else
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                    }
                } else
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            } catch (Exception e) {
                // Reached when the 400 body is not a JSON object or lacks errors, including a null
                // result parsed as the text null.
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            }
        }
    }
}
