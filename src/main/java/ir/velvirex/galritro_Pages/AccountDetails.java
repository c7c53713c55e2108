/*
 * Fragment that loads the account's profile from a server, lets the user edit name, birth date and
 * gender, and sends the edits back. onCreateView binds the views, wires the listeners and builds
 * the sending dialog, then calls getProfileDetails. After a short delay that method runs
 * GetProfileDetailsAsync to fill the fields, or shows the error panel when offline. Birth date and
 * gender are picked in dialogs and kept in userInfModel, which UpdateProfileDetailsAsync reads
 * together with the name field to build a JSON PUT body. A successful update pops this fragment,
 * opens a confirmation activity and later re-runs Operations.AccountAsync; a failed request of
 * either kind shows the error panel, whose try-again card reloads the profile.
 */
package ir.velvirex.galritro_Pages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.Picker.PersianDatePicker;
import ir.velvirex.galritro_GUI.Picker.util.PersianCalendar;
import ir.velvirex.galritro_Model.UserInfModel;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Acts as its own click and focus listener for the form, and its two AsyncTask inner classes write
 * into its views from their main-thread hooks.
 */
public class AccountDetails extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Root view inflated in onCreateView; findView looks up every widget inside it, so it must be
     * set first.
     */
    View view;
    /**
     * Parent passed to onCreateView, reused as the host when opening the change-phone and
     * change-email fragments.
     */
    ViewGroup container;
    TextView back, label, iconName, txtNameDiv, iconBirth, iconGender, mobile, email,
            iconMobile, changePhone, changeEmail, iconHelp, textStatus;
    AppCompatEditText name, birth, gender;
    RelativeLayout save, birthRel, genderRel;
    /**
     * Point at the views of the most recently opened gender dialog; dialogGender sets them, and
     * setMan and setWoman write through them.
     */
    TextView txtGenderMan, txtGenderManIcon, txtGenderWoman, txtGenderWomanIcon;
    LinearLayout lnrGenderMan, lnrGenderWoman, linearStatus;
    /**
     * Holds the chosen birth date and gender across the pickers, the profile load and the update
     * request; the update body reads isMale from here even when the gender field is empty.
     */
    UserInfModel userInfModel = new UserInfModel();
    /**
     * Built once per view creation by initDialogSendInformation, then only shown or dismissed
     * through showDialogSendInformation.
     */
    Dialog dialogSendInformation;

    View viewGender, viewBirth;

    /**
     * Error is the error panel and loadingProgress the spinner; showError and hideError always
     * flip them together, so one of the two is visible.
     */
    LinearLayout Error, loadingProgress;
    CardView tryAgain;

    /**
     * Must run before initValue and the network tasks, since both dereference these fields; an id
     * missing from the layout leaves its field null.
     */
    private void findView() {
        back = view.findViewById(R.id.back);
        label = view.findViewById(R.id.label);
        iconName = view.findViewById(R.id.icon_name);
        name = view.findViewById(R.id.name);
        txtNameDiv = view.findViewById(R.id.txtNameDiv);
        viewGender = view.findViewById(R.id.view_gender);
        viewBirth = view.findViewById(R.id.view_birth);
        iconBirth = view.findViewById(R.id.icon_birth);
        iconGender = view.findViewById(R.id.icon_gender);
        birth = view.findViewById(R.id.birth);
        gender = view.findViewById(R.id.gender);
        mobile = view.findViewById(R.id.mobile);
        email = view.findViewById(R.id.email);
        iconMobile = view.findViewById(R.id.icon_mobile);
        changePhone = view.findViewById(R.id.changePhone);
        changeEmail = view.findViewById(R.id.changeEmail);
        birthRel = view.findViewById(R.id.birth_rel);
        genderRel = view.findViewById(R.id.gender_rel);
        save = view.findViewById(R.id.save);
        Error = view.findViewById(R.id._Linear_Error);
        loadingProgress = view.findViewById(R.id.LoadingProgress);
        tryAgain = view.findViewById(R.id.tryAgain);
        textStatus = view.findViewById(R.id.text_email);
        iconHelp = view.findViewById(R.id.icon_help);
        linearStatus = view.findViewById(R.id.linear_status);
    }

    /**
     * Registers this fragment as the one click and focus listener for these views; onClick and
     * onFocusChange then tell the sources apart by view id.
     */
    private void initValue() {
        back.setTypeface(Operations.styley);
        label.setTypeface(Operations.sans);
        iconName.setTypeface(Operations.styley);
        iconBirth.setTypeface(Operations.styley);
        iconMobile.setTypeface(Operations.styley);
        name.setTypeface(Operations.sans);
        changePhone.setTypeface(Operations.sans);
        gender.setTypeface(Operations.sans);

        birthRel.setOnClickListener(this);
        birth.setOnClickListener(this);
        genderRel.setOnClickListener(this);
        gender.setOnClickListener(this);
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        changePhone.setOnClickListener(this);
        changeEmail.setOnClickListener(this);
        tryAgain.setOnClickListener(this);

        birthRel.setOnFocusChangeListener(this);
        birth.setOnFocusChangeListener(this);
        genderRel.setOnFocusChangeListener(this);
        gender.setOnFocusChangeListener(this);
        name.setOnFocusChangeListener(this);
    }

    /**
     * Sets up a spinner-only dialog: the progress bar is shown, the icon and close button are
     * hidden, and the title shows the sending message. With the key listener below and
     * setCanceledOnTouchOutside(false), only showDialogSendInformation(false) closes it.
     */
    private void initDialogSendInformation() {
        dialogSendInformation = new Dialog(getActivity());
        dialogSendInformation.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSendInformation.setContentView(R.layout.dialog_send_information);

        TextView titleSendInformation = dialogSendInformation.findViewById(R.id.titr);
        TextView icon = dialogSendInformation.findViewById(R.id.icon);
        TextView button = dialogSendInformation.findViewById(R.id.button);
        CardView buttonLinear = dialogSendInformation.findViewById(R.id.buttonLinear);
        ProgressBar progress = dialogSendInformation.findViewById(R.id.Progress);

        progress.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        titleSendInformation.setTypeface(Operations.sans);
        icon.setTypeface(Operations.styley);
        button.setTypeface(Operations.sans);
        button.setText(getResources().getString(R.string.close));
        buttonLinear.setVisibility(View.GONE);
        titleSendInformation.setText(getResources().getString(R.string.sending_details));
        titleSendInformation.setPadding((int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp));
        // Consume every key, so the back key cannot close the dialog while sending
        dialogSendInformation.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    switch (event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        });
        dialogSendInformation.setCanceledOnTouchOutside(false);
        // Replaces the default window background with a transparent one, so only the inflated
        // layout is drawn.
        dialogSendInformation.getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(
                                android.graphics.Color.TRANSPARENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the returned view to container
        // itself.
        view = inflater.inflate(R.layout.account_details, container, false);
        this.container = container;

        // Order matters: views are bound first, then listeners go on them, then the dialog that
        // save shows is built, and the profile load comes last because its callbacks write into
        // these views.
        findView();
        initValue();
        initDialogSendInformation();
        getProfileDetails();

        return view;
    }

    /**
     * Waits 400 ms before checking connectivity. Online, it starts GetProfileDetailsAsync on the
     * thread pool executor. Offline, it shows the spinner through hideError and swaps to the error
     * panel 1000 ms later, so each try-again tap shows the spinner for about a second before the
     * error returns.
     */
    public void getProfileDetails() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(getActivity())) {
                    new GetProfileDetailsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    hideError();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            showError();
                        }
                    }, 1000);
                }
            }
        }, 400);
    }


    public void onClick(View view) {
        // Each row and its text field share a case, so tapping either opens the same picker.
        switch (view.getId()) {

            case R.id.back:
                Operations.onBackPressedFragment(AccountDetails.this);
                break;

            case R.id.birth_rel:
            case R.id.birth:
                dialogDate();
                break;

            case R.id.gender_rel:
            case R.id.gender:
                dialogGender();
                break;

            case R.id.save:
                // The request is sent when at least one of name, gender or birth has text; the
                // toast appears only when all three are empty. When offline, an error dialog is
                // shown and nothing is sent.
                if (!TextUtils.isEmpty(name.getText()) || !TextUtils.isEmpty(gender.getText()) || !TextUtils.isEmpty(birth.getText())) {
                    if (Connectivity.isConnected(getActivity())) {
                        // Shows the blocking dialog before the task starts;
                        // UpdateProfileDetailsAsync.onPostExecute dismisses it on every outcome.
                        showDialogSendInformation(true);
                        new UpdateProfileDetailsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else
                        Operations.showErrorDialog(getResources().getString(R.string.offline_error), getResources().getString(R.string.icon_error_connection), getActivity());
                } else
                    Toast.makeText(getActivity(), R.string.please_enter_your_name, Toast.LENGTH_LONG).show();
                break;

            case R.id.changePhone:
                gotoChangePhoneFrag();
                break;

            case R.id.changeEmail:
                gotoChangeEmailFrag();
                break;

            // Re-runs the whole load, including the 400 ms delay and the connectivity check.
            case R.id.tryAgain:
                getProfileDetails();
                break;
        }
    }


    /**
     * When the birth or gender row or field gains focus, its picker opens and its underline and
     * icon turn themeGreen; losing focus restores divColor and textColor. The name field only gets
     * the colouring.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {

            case R.id.birth_rel:
            case R.id.birth:
                if (hasFocus) {
                    dialogDate();
                    viewBirth.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    iconBirth.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    viewBirth.setBackgroundColor(getResources().getColor(R.color.divColor));
                    iconBirth.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
            case R.id.gender_rel:
            case R.id.gender:
                if (hasFocus) {
                    dialogGender();
                    viewGender.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    iconGender.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    viewGender.setBackgroundColor(getResources().getColor(R.color.divColor));
                    iconGender.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
            case R.id.name:
                if (hasFocus) {
                    txtNameDiv.setBackgroundColor(getResources().getColor(R.color.themeGreen));
                    iconName.setTextColor(getResources().getColor(R.color.themeGreen));
                } else {
                    txtNameDiv.setBackgroundColor(getResources().getColor(R.color.divColor));
                    iconName.setTextColor(getResources().getColor(R.color.textColor));
                }
                break;
        }
    }

    /**
     * Builds a new gender dialog on each call and points the gender fields at its views.
     */
    private void dialogGender() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_gender);

        lnrGenderMan = dialog.findViewById(R.id.lnrGenderMan);
        txtGenderMan = dialog.findViewById(R.id.txtGenderMan);
        txtGenderManIcon = dialog.findViewById(R.id.txtGenderManIcon);
        lnrGenderWoman = dialog.findViewById(R.id.lnrGenderWoman);
        txtGenderWoman = dialog.findViewById(R.id.txtGenderWoman);
        txtGenderWomanIcon = dialog.findViewById(R.id.txtGenderWomanIcon);

        RelativeLayout okButton = dialog.findViewById(R.id.okbut);
        RelativeLayout cancelButton = dialog.findViewById(R.id.cancelbut);

        // Preselects from userInfModel.isMale, so the dialog opens on the last confirmed or loaded
        // value.
        if (userInfModel.isMale)
            setMan();
        else
            setWoman();

        lnrGenderMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMan();
            }
        });

        lnrGenderWoman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setWoman();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The current choice is read back from the man icon's text: if it holds the
                // confirm icon, male is stored, otherwise female. setMan and setWoman are the only
                // writers of that text.
                if (String.valueOf(txtGenderManIcon.getText()).equals(getResources().getString(R.string.icon_confirm))) {
                    gender.setText(getResources().getString(R.string.text_man));
                    userInfModel.isMale = true;
                } else {
                    gender.setText(getResources().getString(R.string.text_woman));
                    userInfModel.isMale = false;
                }
                dialog.dismiss();
            }
        });

        // Cancel leaves both the gender field and userInfModel.isMale as they were.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Marks the man option with the confirm icon in dividerBlue and the woman option with the
     * empty-circle icon in black. setWoman is the mirror image, so after either call exactly one
     * option carries the confirm icon.
     */
    private void setMan() {
        txtGenderManIcon.setText(getResources().getString(R.string.icon_confirm));
        txtGenderManIcon.setTextColor(getResources().getColor(R.color.dividerBlue));
        txtGenderManIcon.setTypeface(Operations.styley);
        txtGenderWomanIcon.setText(getResources().getString(R.string.icon_circle_empty));
        txtGenderWomanIcon.setTextColor(getResources().getColor(R.color.black));
        txtGenderWomanIcon.setTypeface(Operations.styley);
    }

    private void setWoman() {
        txtGenderManIcon.setText(getResources().getString(R.string.icon_circle_empty));
        txtGenderManIcon.setTextColor(getResources().getColor(R.color.black));
        txtGenderManIcon.setTypeface(Operations.styley);
        txtGenderWomanIcon.setText(getResources().getString(R.string.icon_confirm));
        txtGenderWomanIcon.setTextColor(getResources().getColor(R.color.dividerBlue));
        txtGenderWomanIcon.setTypeface(Operations.styley);
    }

    /**
     * Opens a Persian date picker seeded with the year, month and day of userInfModel.birthday. Ok
     * copies the picked date into the model and shows it as year / month / day without zero
     * padding, so 1370, 5, 9 becomes "1370 / 5 / 9". Cancel changes nothing.
     */
    private void dialogDate() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_picker);

        final PersianDatePicker persianDatePicker = dialog.findViewById(R.id.datePicker);
        // The picker receives a separate PersianCalendar built from the model's three fields, not
        // the model's own object.
        PersianCalendar persianCalendar = new PersianCalendar();

        persianCalendar.setPersianDate(userInfModel.birthday.getPersianYear(), userInfModel.birthday.getPersianMonth(), userInfModel.birthday.getPersianDay());

        persianDatePicker.setDisplayPersianDate(persianCalendar);

        RelativeLayout cancelButton = dialog.findViewById(R.id.cancelbut);
        RelativeLayout okButton = dialog.findViewById(R.id.okbut);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model takes the calendar the picker returns; the update request builds its
                // birthday from this object, not from the field text.
                userInfModel.birthday = persianDatePicker.getDisplayPersianDate();
                birth.setText(persianDatePicker.getDisplayPersianDate().getPersianYear() + " / " + persianDatePicker.getDisplayPersianDate().getPersianMonth() + " / " + persianDatePicker.getDisplayPersianDate().getPersianDay());
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Adds ChangePhone over this fragment in the same container, tagged with
     * Operations.ChangePhone; gotoChangeEmailFrag does the same for ChangeEmail.
     */
    private void gotoChangePhoneFrag() {
        Operations.addFragment(this, new ChangePhone(), container, Operations.ChangePhone, null);
    }

    private void gotoChangeEmailFrag() {
        Operations.addFragment(this, new ChangeEmail(), container, Operations.ChangeEmail, null);
    }

    /**
     * true shows the sending dialog and false dismisses it.
     */
    private void showDialogSendInformation(boolean status) {
        if (status)
            dialogSendInformation.show();
        else
            dialogSendInformation.dismiss();
    }

    /**
     * Hides the spinner and shows the error panel with its try-again card; hideError does the
     * reverse and serves as the loading state.
     */
    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }


    /**
     * Sends the edited profile as a JSON PUT. onPreExecute builds the body on the main thread
     * because it reads the edit fields, and doInBackground only executes the call. onPostExecute
     * handles the outcome back on the main thread, using the response kept in a field to check its
     * status.
     */
    private class UpdateProfileDetailsAsync extends AsyncTask {

        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                JSONObject jsObj = new JSONObject();

                // birthday is sent only when the birth field shows text. It goes as an integer in
                // yyyymmdd form with month and day padded to two digits: year 1370, month 5, day 9
                // gives "1370" + "05" + "09", so 13700509. GetProfileDetailsAsync splits the same
                // form back apart.
                if (!TextUtils.isEmpty(birth.getText())) {
                    PersianCalendar persianCalendar = userInfModel.birthday;
                    String numberMonth, numberDay;
                    numberMonth = persianCalendar.getPersianMonth() < 10 ? String.valueOf("0" + persianCalendar.getPersianMonth()) : String.valueOf(persianCalendar.getPersianMonth());
                    numberDay = persianCalendar.getPersianDay() < 10 ? String.valueOf("0" + persianCalendar.getPersianDay()) : String.valueOf(persianCalendar.getPersianDay());
                    jsObj.put("birthday", Integer.parseInt(String.valueOf(persianCalendar.getPersianYear()) + numberMonth + numberDay));
                }

                // isMale is always sent, taken from the model even when the gender field is empty.
                jsObj.put("isMale", userInfModel.isMale);

                // fullName is trimmed, and it is left out of the body when only spaces were typed.
                if (!TextUtils.isEmpty(String.valueOf(name.getText()).trim()))
                    jsObj.put("fullName", String.valueOf(name.getText()).trim());

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsObj.toString());

                request = new Request.Builder()
                        .url(httpBase.apiUpdateProfileDetails)
                        .put(body)
                        .build();
            } catch (Exception e) {
            }
        } // onPreExecute()

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Runs synchronously on the pool thread. On a successful status the body text
                // becomes the task result; otherwise the response is closed and null is returned,
                // as it is on any exception such as a network error.
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful())
                    return response.body().string();
                response.close();
            } catch (Exception e) {
            }
            return null;
        } // doInBackground(Object[] params)

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The sending dialog is dismissed before the outcome is checked, so it closes on
            // success and failure alike.
            showDialogSendInformation(false);
            try {
                if (response != null) {
                    // Success needs a response, a 2xx status and a non-null body string; anything
                    // else, including no response at all, shows the error panel.
                    if (response.isSuccessful() && result != null) {
                        // Reuses the back button's click handling to leave this fragment before
                        // the confirmation appears.
                        back.callOnClick();

                        // DialogActivity receives the success text under the "message" extra and
                        // opens with a fade-in and fade-out transition.
                        Intent intent = new Intent(getActivity(), DialogActivity.class);
                        intent.putExtra("message", getResources().getString(R.string.infromation_recorded_successful));
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        // After 1000 ms this re-runs Operations.AccountAsync if one is set; any
                        // exception thrown by that execute call is caught and ignored.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (Operations.AccountAsync != null)
                                        Operations.AccountAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                                } catch (Exception e) {
                                }
                            }
                        }, 1000);
                    } else
                        showError();
                } else
                    showError();
            } catch (Exception e) {
                showError();
            }
        } // onPostExecute(Object result)
    }

    /**
     * Loads the profile with a GET. onPreExecute builds the request and switches to the loading
     * state, and doInBackground returns the body text or null. onPostExecute then parses the text
     * on the main thread and fills the fields.
     */
    private class GetProfileDetailsAsync extends AsyncTask {

        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();

                request = new Request.Builder()
                        .url(httpBase.apiProfileDetails)
                        .get()
                        .build();

                // hideError runs after the request is built, so the spinner shows on every load,
                // including retries from the try-again card.
                hideError();
            } catch (Exception e) {
            }
        } // onPreExecute()

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Same contract as the update task: the body string on a 2xx status, otherwise the
                // response is closed and null is returned.
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful())
                    return response.body().string();
                response.close();
            } catch (Exception e) {
            }
            return null;
        } // doInBackground(Object[] params)

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (response != null) {
                    if (response.isSuccessful() && result != null) {

                        // Each key is applied only when it is present and not JSON null, since
                        // org.json's isNull returns true in both cases; absent keys leave the
                        // existing field text alone.
                        JSONObject jsonObject = new JSONObject(String.valueOf(result));

                        // Name
                        if (!jsonObject.isNull("fullName"))
                            name.setText(jsonObject.getString("fullName"));
                        // Phone
                        if (!jsonObject.isNull("phoneNumber"))
                            mobile.setText(jsonObject.getString("phoneNumber"));
                        // Birth
                        if (!jsonObject.isNull("birthday")) {
                            // The birthday is read as an integer and split by position into 4, 2
                            // and 2 digits: 13700509 gives year 1370, month 5 and day 9, shown as
                            // "1370 / 5 / 9". A value with fewer than eight digits throws, and the
                            // catch below then shows the error panel.
                            String birthday = String.valueOf(jsonObject.getInt("birthday"));
                            userInfModel.birthday.setPersianDate(Integer.parseInt(birthday.substring(0, 4)), Integer.parseInt(birthday.substring(4, 6)), Integer.parseInt(birthday.substring(6, 8)));
                            birth.setText(userInfModel.birthday.getPersianYear() + " / " + userInfModel.birthday.getPersianMonth() + " / " + userInfModel.birthday.getPersianDay());
                        }
                        // Email
                        if (!jsonObject.isNull("email")) {
                            // The status row is hidden when emailConfirmed is true and shown when
                            // it is false; when the flag is missing or null, its visibility is
                            // left unchanged.
                            email.setText(jsonObject.getString("email"));
                            if (!jsonObject.isNull("emailConfirmed")) {
                                if (jsonObject.getBoolean("emailConfirmed"))
                                    linearStatus.setVisibility(View.GONE);
                                else {
                                    linearStatus.setVisibility(View.VISIBLE);

                                    // Tapping the status row opens a new info dialog built from
                                    // the sending layout, this time with the attention icon and a
                                    // close button instead of the spinner. The close card
                                    // dismisses it, and back does too because the dialog is
                                    // cancelable.
                                    linearStatus.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            final Dialog dialog = new Dialog(getActivity());
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.setCancelable(true);
                                            dialog.setContentView(R.layout.dialog_send_information);

                                            TextView titleSendInformation = dialog.findViewById(R.id.titr);
                                            TextView icon = dialog.findViewById(R.id.icon);
                                            TextView button = dialog.findViewById(R.id.button);
                                            CardView buttonLinear = dialog.findViewById(R.id.buttonLinear);
                                            ProgressBar progress = dialog.findViewById(R.id.Progress);

                                            progress.setVisibility(View.GONE);
                                            icon.setVisibility(View.VISIBLE);
                                            icon.setTypeface(Operations.styley);
                                            titleSendInformation.setTypeface(Operations.sans);
                                            button.setTypeface(Operations.sans);
                                            titleSendInformation.setText(getResources().getString(R.string.to_confirm_the_email));
                                            icon.setText(getResources().getString(R.string.icon_attention));
                                            button.setText(getResources().getString(R.string.close));

                                            buttonLinear.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            dialog.show();
                                        }
                                    });
                                }
                            }
                        }

                        // IsMale
                        if (!jsonObject.isNull("isMale")) {
                            // The server's isMale replaces the model value, so the gender dialog
                            // and the next update start from it.
                            userInfModel.isMale = jsonObject.getBoolean("isMale");

                            if (userInfModel.isMale)
                                gender.setText(getResources().getString(R.string.text_man));
                            else
                                gender.setText(getResources().getString(R.string.text_woman));
                        }

                        // Hides both the spinner and the error panel and leaves the filled form
                        // visible; this is the only place a successful load leaves the loading
                        // state.
                        loadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                    } else
                        showError();
                } else
                    showError();
            } catch (Exception e) {
                // Any parse or view error, such as a key holding a value of the wrong type, ends
                // in the error panel, whose try-again card reloads the profile.
                showError();
            }
        } // onPostExecute(Object result)
    }
}
