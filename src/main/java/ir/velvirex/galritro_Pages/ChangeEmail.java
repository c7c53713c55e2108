/*
 * Screen fragment that lets the user submit a new email address and reports the server's answer. A
 * tap on the OK row checks that the field is not empty and that the device is online. It then
 * locks the inputs and shows the progress bar, and half a second later runs ChangeEmailAsync,
 * which sends the trimmed address as a JSON PUT and passes the status code and body back to the UI
 * thread. On success a message activity opens and AccountDetails is added into the same container;
 * on a 400 the server's email messages appear under the input, and other outcomes open an error
 * dialog.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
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

public class ChangeEmail extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    TextView back, txtChangeEmail_icon, send;
    AppCompatEditText changeEmailEdit;
    TextInputLayout changeEmailInputLayout;
    RelativeLayout rltChangeEmailOK;
    View emailDiv;
    View view;
    /**
     * True from setEnabledViews(false) on submit until setEnabledViews(true) in onPostExecute;
     * onClick ignores the back button while it is set.
     */
    boolean inProgress;
    /**
     * Parent the layout was inflated for, kept so goToAccountDetails can hand it to
     * Operations.addFragment.
     */
    ViewGroup container;
    ProgressBar progressBar;

    /**
     * Needs view to be assigned first, and must run before initValue, which dereferences these
     * widgets.
     */
    private void findView() {
        back = view.findViewById(R.id.back);
        changeEmailEdit = view.findViewById(R.id.changeEmailEdit);
        changeEmailInputLayout = view.findViewById(R.id.changeEmailInputLayout);
        rltChangeEmailOK = view.findViewById(R.id.rltChangeEmailOK);
        txtChangeEmail_icon = view.findViewById(R.id.txtChangeEmail_icon);
        emailDiv = view.findViewById(R.id.emaildiv);
        send = view.findViewById(R.id.send);
        progressBar = view.findViewById(R.id.progressBar);
    }

    private void initValue() {
        back.setOnClickListener(this);
        rltChangeEmailOK.setOnClickListener(this);
        changeEmailEdit.setOnFocusChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false so the fragment manager, not the inflater, adds the
        // view to container.
        view = inflater.inflate(R.layout.change_email, container, false);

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

            case R.id.rltChangeEmailOK:
                // Only emptiness is checked here; the address format is left to the server, whose
                // 400 reply feeds showError.
                if (TextUtils.isEmpty(changeEmailEdit.getText())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.please_enter_email), Toast.LENGTH_LONG).show();
                } else {
                    // Clearing focus fires onFocusChange with false, which resets the highlight,
                    // and any earlier server error is hidden before the new request.
                    clearFocusAndError();
                    if (Connectivity.isConnected(getActivity())) {
                        // Disabling first sets inProgress and disables the OK row, so back and a
                        // second tap are blocked during the 500 ms wait as well as during the
                        // request.
                        setEnabledViews(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the shared thread-pool executor rather than the default
                                // serial one, so this call is not queued behind other AsyncTasks.
                                new ChangeEmailAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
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
     * Opens DialogActivity with the two-line confirmation text, then 200 ms later adds
     * AccountDetails into the saved container with no arguments.
     */
    private void goToAccountDetails() {
        Intent intent = new Intent(getActivity(), DialogActivity.class);
        intent.putExtra("message", getResources().getString(R.string.activation_link_sent) + "\n" + getResources().getString(R.string.to_confirm_the_email));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Operations.addFragment(ChangeEmail.this,
                        new AccountDetails(), container,
                        Operations.AccountDetails, null );

            }
        }, 200);
    }

    /**
     * A green icon and divider mark the focused email field; losing focus, including through
     * clearFocusAndError, restores the normal colors.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.changeEmailEdit:
                if (hasFocus) {
                    txtChangeEmail_icon.setTextColor(getResources().getColor(R.color.themeGreen));
                    emailDiv.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                } else {
                    txtChangeEmail_icon.setTextColor(getResources().getColor(R.color.textColor));
                    emailDiv.setBackgroundColor(getResources().getColor(R.color.divColor));
                }
                break;
        }
    }

    /**
     * Single switch for the busy state: false locks the input and OK row, swaps the send label for
     * the progress bar and sets inProgress, while true reverses all of it. It is called with true
     * at the start of onPostExecute whatever the outcome.
     */
    private void setEnabledViews(boolean isEnabled) {
        inProgress = !isEnabled;
        changeEmailInputLayout.setEnabled(isEnabled);
        rltChangeEmailOK.setEnabled(isEnabled);
        if (isEnabled) {
            progressBar.setVisibility(View.INVISIBLE);
            send.setVisibility(View.VISIBLE);
        } else {
            send.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void clearFocusAndError() {
        changeEmailEdit.clearFocus();
        changeEmailInputLayout.setErrorEnabled(false);
    }

    /**
     * The span covers the whole message, so all of the error text is drawn with Operations.sans; a
     * later call replaces the shown error.
     */
    private void showError(CharSequence error, TextInputLayout textInputLayout) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(error);
        ssb.setSpan(new CustomTypeFaceSpan("", Operations.sans), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textInputLayout.setError(ssb);
    }

    /**
     * onPreExecute builds the request on the UI thread from the field, doInBackground runs it and
     * keeps the Response in a field, and onPostExecute reads both the returned body and that
     * field's status code.
     */
    private class ChangeEmailAsync extends AsyncTask {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();

                JSONObject jsonObject = new JSONObject();
                // Trimmed, so spaces typed before or after the address are not sent; client is
                // always 3.
                jsonObject.put("email", String.valueOf(changeEmailEdit.getText()).trim());
                jsonObject.put("client", 3);

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder().url(httpBase.apiChangeEmail).put(body).build();

            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Kept in a field because onPostExecute needs the status code.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful() || response.code() == 400) {
                    // The body is read on success, and on a 400 for onPostExecute to parse the
                    // error list. Any other is closed unread.
                    return response.body().string();
                }
                response.close();
            } catch (Exception e) {
            }
            // Null means a status other than 2xx or 400, or an exception; onPostExecute tells
            // these apart by whether response was assigned.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Re-enabled before any branch, so the form is usable again after success and after
            // every failure path.
            setEnabledViews(true);
            try {
                if (response != null) {
                    // Success also needs a non-null body string.
                    if (response.isSuccessful() && result != null) {
                        goToAccountDetails();
                    } else {
                        // A 400 is parsed for field errors, a 409 shows the email-exists dialog,
                        // and any other status gets the connection dialog.
                        if (response.code() == 400) {
                            JSONObject object = new JSONObject(String.valueOf(result));
                            JSONArray array = object.getJSONArray("errors");
                            // Only entries whose field is email and whose message is not null are
                            // shown; if several match, each call replaces the last, so the final
                            // one stays visible.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject innerObject = array.getJSONObject(i);
                                if (!innerObject.isNull("field") && innerObject.getString("field").equals("email") && !innerObject.isNull("message")) {
                                    showError(innerObject.getString("message"), changeEmailInputLayout);
                                }
                            }
                            // An empty errors array leaves nothing to show under the field, so the
                            // generic dialog is used; a non-empty array with no email entry shows
                            // nothing.
                            if (array.length() == 0)
                                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                        } else if (response.code() == 409)
                            Operations.showErrorDialog(getResources().getString(R.string.error_email_exists), getResources().getString(R.string.icon_attention), getActivity());
                        else
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                    }
                } else
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());

            } catch (Exception e) {
                // Parse failures also end here, for example a 400 body without an errors array, or
                // a null result that String.valueOf turned into the text null.
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            }
        }
    }
}
