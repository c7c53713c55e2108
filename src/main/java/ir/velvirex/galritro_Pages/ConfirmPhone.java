/*
 * Runs a six-box confirmation-code screen for a phone number passed in the "phone" argument.
 * onCreateView binds the views, wires the clicks and per-box focus and typing handlers, then
 * starts a countdown that ends by swapping the timer for a resend link. Submitting joins the boxes
 * into one code and, when online, runs VerifyCode. Its success stores the number and chains
 * straight into Login, whose saved token leads to the account details screen. ResendCode asks for
 * a new code and restarts the countdown, and the inProgress flag set by setEnabledViews blocks
 * leaving the screen while a request runs.
 */
package ir.velvirex.galritro_Pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.scottyab.aescrypt.AESCrypt;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ConfirmPhone extends Fragment implements View.OnClickListener
{
    /**
     * Root inflated in onCreateView; findView reads every widget from it, so it must be assigned
     * before findView runs.
     */
    View view;
    /**
     * Each loop, the length test in isNotEmptyFields and the last-box check in the text watcher
     * use this array's length (six), not a literal.
     */
    EditText[] edtConfirms;
    /**
     * Stays null when the fragment has no arguments; it is sent in both request bodies and saved
     * under "user1" after a successful verify.
     */
    String phoneNumber;
    TextView back, txtPhone, txtTimer, txtVerifyOK, txtChangePhone;
    RelativeLayout rltVerifyOK;
    LinearLayout lnrResendCode, lnrTimer;
    CardView cardConfirmOK;
    ProgressBar progressBar;
    /**
     * True exactly while setEnabledViews has disabled the views. txtChangePhone is not disabled
     * there, so this flag is what stops it from leaving mid-request.
     */
    boolean inProgress;
    /**
     * Created once in initTimer and restarted by repeatTimer, so both runs share the same duration
     * and tick logic.
     */
    CountDownTimer timer;
    SharedPreferences preferences;
    /**
     * Kept from onCreateView so goToAccountDetails can hand it to Operations.addFragment later.
     */
    ViewGroup container;

    private void findView()
    {
        back = view.findViewById(R.id.back);
        edtConfirms = new EditText[6];
        edtConfirms[0] = view.findViewById(R.id.edtConfirm1);
        edtConfirms[1] = view.findViewById(R.id.edtConfirm2);
        edtConfirms[2] = view.findViewById(R.id.edtConfirm3);
        edtConfirms[3] = view.findViewById(R.id.edtConfirm4);
        edtConfirms[4] = view.findViewById(R.id.edtConfirm5);
        edtConfirms[5] = view.findViewById(R.id.edtConfirm6);
        txtPhone = view.findViewById(R.id.txtPhone);
        txtTimer = view.findViewById(R.id.txtTimer);
        txtVerifyOK = view.findViewById(R.id.txtVerifyOK);
        txtChangePhone = view.findViewById(R.id.txtChangePhone);
        rltVerifyOK = view.findViewById(R.id.rltVerifyOK);
        lnrResendCode = view.findViewById(R.id.lnrResendCode);
        cardConfirmOK = view.findViewById(R.id.cardConfirmOK);
        lnrTimer = view.findViewById(R.id.lnrTimer);
        progressBar = view.findViewById(R.id.progressBar);
    }

    /**
     * Needs findView to have run first, since it attaches this fragment as the click listener on
     * views that findView looked up.
     */
    private void initValue()
    {
        preferences = Operations.getSharedPreferences();
        back.setOnClickListener(this);
        txtVerifyOK.setOnClickListener(this);
        txtChangePhone.setOnClickListener(this);
        rltVerifyOK.setOnClickListener(this);
        lnrResendCode.setOnClickListener(this);
        // Without arguments, txtPhone keeps its layout text and the requests carry a null phone
        // number.
        if (getArguments() != null)
        {
            phoneNumber = getArguments().getString("phone");
            txtPhone.setText(phoneNumber);
        }
    }

    private void initTimer()
    {
        setTextTimer(60);
        // A 61 second span at one-second ticks; the remaining milliseconds are truncated to whole
        // seconds for display.
        timer = new CountDownTimer(61000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                setTextTimer((int) (millisUntilFinished / 1000));
                // Matches the tick where the truncated remainder is 1, e.g. 1,400 ms left gives 1.
                // onFinish does nothing, so the swap to the resend link is scheduled here one
                // second later instead.
                if ((millisUntilFinished / 1000) == 1)
                {
                    setTextTimer(1);
                    // show the resend option once the last second has passed
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lnrResendCode.setVisibility(View.VISIBLE);
                            lnrTimer.setVisibility(View.GONE);
                        }
                    }, 1000);
                }
            }

            public void onFinish()
            {
            }
        }.start();
    }

    /**
     * Formats seconds as mm:ss, e.g. 75 gives min 1 and sec 15, shown as "01:15"; 9 gives "00:09".
     */
    private void setTextTimer(int seconds)
    {
        int min = seconds / 60;
        int sec = seconds % 60;
        String minPad = "", secPad = "";
        // Only values under 10 get a leading zero, so 600 seconds shows "10:00" with no extra
        // padding.
        if (min < 10)
            minPad = "0";
        if (sec < 10)
            secPad = "0";
        txtTimer.setText(minPad + min + ":" + secPad + sec);
    }

    private void initEdtConfirms()
    {
        for (int i = 0; i < edtConfirms.length; i++)
        {
            // A per-iteration copy of i, because the anonymous listeners below need a fixed index
            // and cannot read the changing loop variable.
            int position = i;
            edtConfirms[i].setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // Swaps between the selected and plain box backgrounds as focus enters or
                    // leaves this box.
                    if (hasFocus)
                        edtConfirms[position].setBackground(getResources().getDrawable(R.drawable.uncheck_select));
                    else
                        edtConfirms[position].setBackground(getResources().getDrawable(R.drawable.uncheck));
                }
            });
            edtConfirms[i].addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // A count of 1 means one character was inserted. Deletions (count 0) and
                    // multi-character pastes do not move focus.
                    if (count == 1)
                    {
                        // Advances to the next box. On the last box it clears focus from all boxes
                        // and hides the keyboard instead, since there is no next box.
                        if (position != (edtConfirms.length - 1))
                            edtConfirms[position + 1].requestFocus();
                        else
                        {
                            for (int j = 0; j < edtConfirms.length; j++)
                                edtConfirms[j].clearFocus();
                            Operations.hideKeyboard(getActivity());
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable)
                {

                }
            });
        }
    }

    /**
     * Locks or unlocks the inputs and the submit and resend controls while a request runs, and
     * records the state in inProgress.
     */
    private void setEnabledViews(boolean enabled)
    {
        inProgress = !enabled;
        for (int i = 0; i < edtConfirms.length; i++)
            edtConfirms[i].setEnabled(enabled);
        back.setEnabled(enabled);
        lnrResendCode.setEnabled(enabled);
        txtVerifyOK.setEnabled(enabled);
        rltVerifyOK.setEnabled(enabled);
        // The progress bar and the verify label share one spot, so exactly one of them is visible
        // at a time.
        if (enabled)
        {
            progressBar.setVisibility(View.INVISIBLE);
            txtVerifyOK.setVisibility(View.VISIBLE);
        } else
        {
            progressBar.setVisibility(View.VISIBLE);
            txtVerifyOK.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated with attachToRoot false; the fragment machinery attaches the
        // returned view.
        view = inflater.inflate(R.layout.confirm_phone, container, false);
        this.container = container;
        // Order matters: the later init steps and the timer all use fields that findView fills in.
        findView();
        initValue();
        initEdtConfirms();
        initTimer();
        return view;
    }

    /**
     * Removes focus from every box, so each focus listener puts back the plain background.
     */
    private void clearFocusAndError()
    {
        for (int i = 0; i < edtConfirms.length; i++)
            edtConfirms[i].clearFocus();
    }

    /**
     * True only when the joined text is as long as the box count, e.g. six filled boxes give
     * length 6. One empty box gives 5 and returns false.
     */
    private boolean isNotEmptyFields(String str)
    {
        if (str.length() == edtConfirms.length)
            return true;
        return false;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.back:
            case R.id.txtChangePhone:
                // Ignored while a request is in flight, so the fragment cannot be popped before
                // its callbacks touch its views.
                if (!inProgress)
                    Operations.onBackPressedFragment(this);
                break;

            case R.id.txtVerifyOK:
            case R.id.rltVerifyOK:
                // This local StringBuilder is captured by the delayed Runnable and handed to
                // VerifyCode, which reads it when building the request.
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < edtConfirms.length; i++)
                    code.append(edtConfirms[i].getText().toString());
                if (isNotEmptyFields(code.toString()))
                {
                    clearFocusAndError();
                    // Connectivity is checked before disabling views, so an offline tap only shows
                    // a dialog and leaves the screen usable.
                    if (Connectivity.isConnected(getActivity()))
                    {
                        // Views are locked at once, but the request starts 500 ms later, after the
                        // progress bar is showing.
                        setEnabledViews(false);
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new VerifyCode(code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                            }
                        }, 500);
                        Operations.hideKeyboard(getActivity());
                    } else
                        Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), getActivity());
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.please_complete_information), Toast.LENGTH_LONG).show();
                break;

            case R.id.lnrResendCode:
                // Resend has no code check; it only needs a connection and locks the screen until
                // ResendCode finishes.
                if (Connectivity.isConnected(getActivity()))
                {
                    setEnabledViews(false);
                    new ResendCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } else
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), getActivity());
                break;
        }
    }

    /**
     * Setting "" reports a count of 0 to each watcher, so clearing the boxes does not trigger the
     * focus-advance logic.
     */
    private void emptyCode()
    {
        for (int i = 0; i < edtConfirms.length; i++)
            edtConfirms[i].setText("");
    }

    /**
     * Resets the display to "01:00", brings the timer row back and hides the resend link; start()
     * runs the shared timer again from its full span.
     */
    private void repeatTimer()
    {
        setTextTimer(60);
        lnrTimer.setVisibility(View.VISIBLE);
        lnrResendCode.setVisibility(View.GONE);
        timer.start();
    }

    /**
     * Shows the result message in DialogActivity with a fade, then adds AccountDetails after a 200
     * ms delay.
     */
    private void goToAccountDetails()
    {
        Intent intent = new Intent(getActivity(), DialogActivity.class);
        intent.putExtra("message", getResources().getString(R.string.mobile_number_changed));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Operations.addFragment(ConfirmPhone.this, new AccountDetails(), container, Operations.AccountDetails, null);
            }
        }, 200);
    }

    /**
     * Sends the phone number and the entered code, then branches on the HTTP outcome in
     * onPostExecute.
     */
    private class VerifyCode extends AsyncTask
    {
        HttpBase httpBase;
        Response response;
        Request request;
        StringBuilder code;

        public VerifyCode(StringBuilder code)
        {
            this.code = code;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread. If building fails, request stays null, the call in
            // doInBackground throws inside its try, and the null result shows the connection-error
            // dialog.
            try
            {
                httpBase = new HttpBase();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phoneNumber", phoneNumber);
                jsonObject.put("code", code.toString());
                // The body is a JSON object such as {"phoneNumber": ..., "code": "123456"}, sent
                // as UTF-8 JSON.
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder()
                        .url(httpBase.apiConfirmPhone)
                        .post(requestBody)
                        .build();
            } catch (Exception e)
            {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            try
            {
                // Runs off the UI thread. The response is kept in a field so onPostExecute can
                // read the status code even when the body was not returned.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
            } catch (Exception e)
            {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object myResult)
        {
            super.onPostExecute(myResult);
            try
            {
                if (response != null)
                {
                    if (response.isSuccessful() && myResult != null)
                    {
                        // Views stay locked because Login runs next; only Login's outcome unlocks
                        // them.
                        setEnabledViews(false);
                        // Login reads this key back as the username, so it must be written before
                        // Login starts.
                        preferences.edit().putString("user1", phoneNumber).apply();
                        new Login().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    } else if (response.code() == 406)
                    {
                        Operations.showErrorDialog(getResources().getString(R.string.error_confirm_code), getResources().getString(R.string.icon_attention), getActivity());
                        setEnabledViews(true);
                        emptyCode();
                    } else
                    {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                        setEnabledViews(true);
                    }
                } else
                {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                    setEnabledViews(true);
                }
            } catch (Exception e)
            {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                setEnabledViews(true);
            }
        }
    }

    /**
     * Requests a new code for the same phone number; success restarts the countdown.
     */
    private class ResendCode extends AsyncTask
    {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                httpBase = new HttpBase();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phoneNumber", phoneNumber);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder()
                        .url(httpBase.apiRequestCode)
                        .post(requestBody)
                        .build();
            } catch (Exception e)
            {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            try
            {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
            } catch (Exception e)
            {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object myResult)
        {
            super.onPostExecute(myResult);
            // Unlocks first, so every branch below, including the catch, leaves the screen usable.
            setEnabledViews(true);
            try
            {
                if (response != null)
                {
                    // Only a successful reply with a body restarts the timer; any failure leaves
                    // the resend link showing so the user can try again.
                    if (response.isSuccessful() && myResult != null)
                        repeatTimer();
                    else
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                } else
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            } catch (Exception e)
            {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
            }
        }
    }

    /**
     * Exchanges the stored username and decrypted password for an access token with a password
     * grant request.
     */
    private class Login extends AsyncTask
    {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                httpBase = new HttpBase();
                // the stored password is kept encrypted with AESCrypt
                String str = "grant_type=password&type=1" +
                        "&username=" + URLEncoder.encode(preferences.getString("user1", ""), "UTF-8") +
                        "&password=" + URLEncoder.encode(AESCrypt.decrypt("user2", preferences.getString("user2", "")), "UTF-8");
                // The body is form-encoded, e.g.
                // grant_type=password&type=1&username=...&password=..., with URLEncoder turning a
                // "+" in the number into "%2B".
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), str);
                request = new Request.Builder()
                        .url(httpBase.apiLogin)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .post(requestBody)
                        .build();
            } catch (Exception e)
            {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            try
            {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
            } catch (Exception e)
            {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object myResult)
        {
            super.onPostExecute(myResult);
            try
            {
                if (response != null)
                {
                    // The token is parsed from the JSON reply. A reply without "access_token"
                    // throws into the catch below and shows the connection-error dialog.
                    if (response.isSuccessful() && myResult != null)
                    {
                        JSONObject jsonObject = new JSONObject(String.valueOf(myResult));
                        preferences.edit().putString("access_token", jsonObject.getString("access_token")).apply();
                        // Views stay locked on success, because the screen moves on to
                        // AccountDetails.
                        goToAccountDetails();
                    } else if (response.code() == 400)
                    {
                        // A 400 status is reported as a bad username or password and unlocks the
                        // screen.
                        Operations.showErrorDialog(getResources().getString(R.string.invalid_username_or_password), getResources().getString(R.string.icon_attention), getActivity());
                        setEnabledViews(true);
                    } else
                    {
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                        setEnabledViews(true);
                    }
                } else
                {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                    setEnabledViews(true);
                }
            } catch (Exception e)
            {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), getActivity());
                setEnabledViews(true);
            }
        }
    }
}
