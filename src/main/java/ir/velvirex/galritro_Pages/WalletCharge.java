/*
 * Shows the user's wallet balance and lets them enter an amount to charge into it. On view
 * creation and again on each resume, getBalance waits, then runs GetBalanceAsync to fetch the
 * balance, or shows the error panel when offline; hideError and showError switch between the
 * loading and error panels. Tapping the OK card runs increaseBalance, which checks the field and
 * starts PayCreate: a POST whose success opens the returned url and whose 400 reply puts field
 * errors on the amount input. While PayCreate runs, inProgress blocks the back button and
 * setEnabledViews locks the input and the button.
 */
package ir.velvirex.galritro_Pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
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

public class WalletCharge extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    View view;
    ViewGroup container;
    TextView priceIcon;
    View priceDiv;
    TextInputLayout priceInput;
    AppCompatEditText priceEdit;
    LinearLayout loadingProgress, Error;
    CardView tryAgain, cardOK;
    TextView balanceValue, back;
    LinearLayout toolbarBalance;
    ProgressBar progressBar;
    TextView txtOK;
    /**
     * Set to true by setEnabledViews(false) and back to false when PayCreate's onPostExecute
     * re-enables the views; onClick ignores back while it is true.
     */
    boolean inProgress = false;

    private void findView() {
        priceIcon = view.findViewById(R.id.price_icon);
        priceDiv = view.findViewById(R.id.priceDiv);
        priceInput = view.findViewById(R.id.priceInput);
        priceEdit = view.findViewById(R.id.priceEdit);

        loadingProgress = view.findViewById(R.id.LoadingProgress);
        Error = view.findViewById(R.id._Linear_Error);
        tryAgain = view.findViewById(R.id.tryAgain);
        cardOK = view.findViewById(R.id.cardOK);
        balanceValue = view.findViewById(R.id.balanceVal);
        back = view.findViewById(R.id.back);
        toolbarBalance = view.findViewById(R.id.toolbar_balance);
        progressBar = view.findViewById(R.id.progressBar);
        txtOK = view.findViewById(R.id.txtOK);
    }

    private void initValue() {
        tryAgain.setOnClickListener(this);
        cardOK.setOnClickListener(this);
        back.setOnClickListener(this);

        priceEdit.setOnFocusChangeListener(this);
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Rewrites the whole text through Operations.decimalFormat after every edit. The
            // listener is removed first because s.replace would otherwise call afterTextChanged
            // again and recurse. It is re-added either way, and a NumberFormatException leaves the
            // text as typed.
            @Override
            public void afterTextChanged(Editable s) {
                priceEdit.removeTextChangedListener(this);
                try {
                    s.replace(0, s.length(), Operations.decimalFormat(s.toString()));
                } catch (NumberFormatException nfe) {
                }
                priceEdit.addTextChangedListener(this);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wallet_charge, container, false);
        this.container = container;
        findView();
        initValue();
        // onResume also calls getBalance, so a newly created view starts two balance requests.
        getBalance();
        return view;
    }

    /**
     * The 400 ms and 1000 ms delays are posted on a Handler tied to the calling thread's looper.
     * Connectivity is checked only when the first delay fires, not when getBalance is called.
     */
    private void getBalance() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    new GetBalanceAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    }, 1000);
                }
            }
        }, 400);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tryAgain:

                getBalance();

                break;
            case R.id.back:

                // Back is ignored while a payment request is running, so the views PayCreate
                // updates on completion stay attached.
                if (!inProgress)
                    Operations.onBackPressedFragment(this);

                break;
            case R.id.cardOK:

                increaseBalance();

                break;
        }
    }

    /**
     * Runs on the thread pool. onPreExecute builds the GET request and switches to the loading
     * panel, doInBackground returns the body string only on a 2xx reply, and onPostExecute fills
     * in the balance text.
     */
    private class GetBalanceAsync extends AsyncTask<Object, Object, Object> {

        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {

                httpBase = new HttpBase();

                request = new Request.Builder()
                        .url(httpBase.apiChargeWallet)
                        .get()
                        .build();
                hideError();

            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
                // Only non-2xx replies reach this close; on success, reading the body with
                // string() consumes and closes it.
                response.close();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object returnedObject) {
            super.onPostExecute(returnedObject);

            try {
                // response stays null when execute threw. That case, a non-2xx reply, a null body
                // result and any JSON or resource failure below all end in showError.
                if (response != null) {
                    if (response.isSuccessful() && returnedObject != null) {

                        toolbarBalance.setVisibility(View.VISIBLE);

                        JSONObject jsonObject = new JSONObject(String.valueOf(returnedObject));
                        // isNull is true for a missing key as well as a JSON null; either way the
                        // old balance text stays, but the loading and error panels still close.
                        if (!jsonObject.isNull("wallet")) {

                            // A wallet value such as 1500000 is formatted by decimalFormat, placed
                            // into the R.string.balance template and parsed as HTML. The first
                            // eight characters of the result are then colored gray and the rest
                            // black; a result shorter than eight characters makes setSpan throw,
                            // which ends in showError.
                            SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(String.format(getResources().getString(R.string.balance), Operations.decimalFormat(String.valueOf(jsonObject.getLong("wallet"))))));
                            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_2)), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 8, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            balanceValue.setText(builder);
                        }

                        loadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                    } else {
                        showError();
                    }
                } else {
                    showError();
                }
            } catch (Exception e) {
                showError();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.priceEdit:

                // Focus turns both the price icon and the divider under the field to the theme
                // green; losing focus restores the default text and divider colors.
                if (hasFocus) {
                    priceIcon.setTextColor(getResources().getColor(R.color.themeGreen));
                    priceDiv.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                } else {
                    priceIcon.setTextColor(getResources().getColor(R.color.textColor));
                    priceDiv.setBackgroundColor(getResources().getColor(R.color.divColor));
                }

                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        getBalance();
    }

    /**
     * Only emptiness is checked here; any other problem with the amount comes back from the server
     * as a 400 and is shown by PayCreate. An empty field gets a localized error in the sans
     * typeface, and no request is sent.
     */
    private void increaseBalance() {

        if (TextUtils.isEmpty(priceEdit.getText())) {
            SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getString(R.string.error_enter_amount));
            builder.setSpan(new CustomTypeFaceSpan("", Operations.sans), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            priceInput.setError(builder);
        } else {

            clearFocusAndError();

            setEnabledViews(false);

            new PayCreate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only hides the input's error line; focus is not changed.
     */
    private void clearFocusAndError() {
        priceInput.setErrorEnabled(false);
    }

    /**
     * b == false marks a request in flight: the input and button are disabled and the spinner
     * takes the place of the OK text. INVISIBLE rather than GONE keeps each view's space, so the
     * button keeps its size while swapping.
     */
    private void setEnabledViews(boolean b) {
        inProgress = !b;

        priceInput.setEnabled(b);
        cardOK.setEnabled(b);

        if (b) {
            progressBar.setVisibility(View.INVISIBLE);
            txtOK.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            txtOK.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the amount as a JSON POST to the pay-create endpoint; errors are reported through a
     * dialog or on the amount field rather than through the balance panels.
     */
    private class PayCreate extends AsyncTask<Object, Object, Object> {

        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                httpBase = new HttpBase();

                JSONObject data = new JSONObject();
                // The field holds text reformatted by decimalFormat, so it goes through
                // Operations.tryParseLong before it is sent as the amount.
                data.put("amount", Operations.tryParseLong(String.valueOf(priceEdit.getText())));

                data.put("client", 3);

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                        , data.toString());

                request = new Request.Builder()
                        .url(httpBase.apiPayCreate)
                        .post(body)
                        .build();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            try {
                response = httpBase.mClient.newCall(request).execute();
                // The body of a 400 reply is read as well, so onPostExecute can show its field
                // errors; any other status returns null.
                if (response.isSuccessful() || response.code() == 400) {
                    return response.body().string();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object returnedObject) {
            super.onPostExecute(returnedObject);

            // Views are re-enabled before any parsing, so inProgress is cleared even when the
            // reply fails to parse.
            setEnabledViews(true);

            try {
                if (response != null) {
                    if (response.isSuccessful() && returnedObject != null) {

                        JSONObject jsonObject = new JSONObject(String.valueOf(returnedObject));

                        // A 2xx reply must carry a url key. If it is missing, getString throws and
                        // the catch shows the connection-error dialog.
                        Operations.gotoUrl(jsonObject.getString("url"));
                    } else if (response.code() == 400) {
                        // doInBackground read the 400's body too. Only errors whose field is
                        // "amount" and that carry a message are shown; others are skipped
                        // without notice.
                        JSONArray errors = new JSONObject(String.valueOf(returnedObject)).getJSONArray("errors");

                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject error = errors.getJSONObject(i);

                            if (!error.isNull("field") && error.getString("field").equals("amount")) {

                                if (!error.isNull("message")) {
                                    Operations.focusOnView(priceInput);
                                    SpannableStringBuilder builder = new SpannableStringBuilder(error.getString("message"));
                                    builder.setSpan(new CustomTypeFaceSpan("", Operations.sans), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                    priceInput.setError(builder);
                                }
                            }
                        }
                    } else {
                        // Any other status, a call that threw (response null) or a parse failure
                        // all lead to the same connection-error dialog.
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                    }
                } else Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            }
        }
    }

    /**
     * showError and hideError are the only switches between the loading and error panels; a
     * successful balance load hides both.
     */
    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }
}
