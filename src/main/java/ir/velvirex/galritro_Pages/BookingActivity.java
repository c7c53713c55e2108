/*
 * Drives a booking screen that either creates a new appointment or edits an existing one for one
 * business. Picking a day, tapping a slot, removing a service or returning from a child screen
 * leads to getData(), which posts the chosen day, start time and services to the availability
 * endpoint. GetListForService then refills each service's staff and slots in modelBooking, and
 * setData() rebuilds tempModelBooking and redraws the barber, time and service lists from it.
 * Choices made in those lists live on tempModelBooking and are carried across each refresh by
 * barber id and slot text. Confirming validates the first service, fetches an invoice into the
 * payment dialog, and its OK button sends CreateAppointment or UpdateAppointment, which opens Home
 * on success.
 */
package ir.velvirex.galritro_Pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.Calendar.GalritroCalendar;
import ir.velvirex.galritro_GUI.Calendar.JalaliCalendar;
import ir.velvirex.galritro_GUI.EditText.MyEditText;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.Listenter.GetSelectionListener;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.Barber;
import ir.velvirex.galritro_Model.BarberTime;
import ir.velvirex.galritro_Model.DTime;
import ir.velvirex.galritro_Model.DateModel;
import ir.velvirex.galritro_Model.GroupServices;
import ir.velvirex.galritro_Model.ModelAppointmentDetail;
import ir.velvirex.galritro_Model.ModelBooking;
import ir.velvirex.galritro_Model.ModelService;
import ir.velvirex.galritro_Model.SalonService;
import ir.velvirex.galritro_Model.Time;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the click listener for the OK, back, error, edit-cancel, add-service and
 * try-again views; adapters and dialogs attach their own anonymous listeners instead.
 */
public class BookingActivity extends AppCompatActivity implements View.OnClickListener {
    TextView back;
    TextView title;
    TextView titr_Paeein;
    GalritroCalendar galritroCalendar;
    RecyclerView recyclerBarber;
    RecyclerView recyclerService;
    /**
     * Bound to the times field rather than to a model list, so what it shows depends on which
     * method last refilled that list.
     */
    RecyclerView recyclerTime;
    LinearLayout lnrAddAnotherService;
    /**
     * Made visible by setData() when the first service comes back with no staff or no slots; the
     * OK button is hidden at the same time.
     */
    LinearLayout lnrCantCreateAppointment;
    /**
     * Shown by rebuildTempModel() when the previous start time is no longer offered for the first
     * service and more than one service is booked.
     */
    LinearLayout lnrSelectAnotherTime;
    Button btnError;
    Button btnOK;
    Button btnEditCancel;
    MyEditText txtMessage;
    RelativeLayout _rel_error;
    FrameLayout _fram_error;
    RelativeLayout _Linear_Booking;
    TextView txtTotalPrice;
    TextView txtTotalPrePayment;
    /**
     * Visible only while more than one service is listed; ServiceAdapter fills the two totals each
     * time it binds a row.
     */
    LinearLayout lnrTotalPrice;

    BarberAdapter adapter;
    BarberTimeAdapter bTimeAdapter;
    ServiceAdapter serviceAdapter;
    LinearLayoutManager mLayoutManagerHorizontal;
    /**
     * Catalog of the business's services grouped for display; addToModel() searches it to recover
     * a timePriceId, and gotoAnotherService() passes it on.
     */
    ArrayList<GroupServices> groupServiceList = new ArrayList<>();
    /**
     * Backing list of the time strip: either service 0's own Time objects after a rebuild, or new
     * Time objects built from the selected barber's slots by setBarberTimeSelected().
     */
    ArrayList<Time> times = new ArrayList<>();


    /**
     * modelBooking holds the booking as sent to the server, and each availability response refills
     * it. tempModelBooking is rebuilt from it in rebuildTempModel() for display and selection, with copied
     * barbers, an extra "any barber" entry and per-barber slots. Its service list is index-aligned
     * with modelBooking's, except just after a removal.
     */
    ModelBooking modelBooking, tempModelBooking;

    /**
     * Stays -1 until read from the intent or from modelDetail; it is sent with every request.
     */
    int bizId = -1;
    /**
     * Both taken from the passed service in new-booking mode only; edit mode leaves them at -1.
     */
    int serviceId = -1;
    int timePriceId = -1;
    int durationEnd;
    /**
     * Set by the remove button before the list is refetched. dropRemovedService() uses it to drop the
     * same index from tempModelBooking so both service lists line up again.
     */
    int removedPosition = -1;
    /**
     * Built once in initDialogPay(); GetInvoiceAsync fills its text views and shows it.
     */
    Dialog dialogPay;
    /**
     * Shown while a create or update request runs and dismissed first thing in their
     * onPostExecute.
     */
    Dialog dialogSendInformation;
    LinearLayout loadingProgress;
    LinearLayout lnrError;

    TextView buttonYesPay, buttonNoPay, totalService, deductionFromTheGift, balanceGift, deductionFromTheWallet, balanceWallet, remained, remainedText, extraMessage, totalPrePayment, previousPayment;

    LinearLayout previousPaymentLinear;
    DTime start, end;
    /**
     * Staff ids as strings, copied from slot staffIds; recomputed by setData() only for a
     * single-service booking, and BarberAdapter dims barbers whose id is absent.
     */
    ArrayList<String> staffsAvailable = new ArrayList<>();

    CardView tryAgain;
    /**
     * True when editing an existing appointment; it picks UpdateAppointment over
     * CreateAppointment, adds groupId to requests and changes the title.
     */
    boolean fromChange;

    /**
     * Scratch list for rebuildTempModel(): one entry per service index holding the barber id
     * selected before the rebuild, with -2 meaning no barber was selected.
     */
    ArrayList<Integer> oldSelectedBarberId=new ArrayList<>();
    /**
     * Start time selected before a rebuild, taken from modelBooking.startTime; rebuildTempModel()
     * reselects the first-service slot whose text equals it.
     */
    String oldSelectedTime="";
    /**
     * The appointment being edited; set only in edit mode and read by addToModel(), onCreate() and
     * every request that carries groupId.
     */
    ModelAppointmentDetail modelDetail;

    /**
     * Filled from the last invoice response and sent unchanged by CreateAppointment and
     * UpdateAppointment; if a response lacks it, the previous value is kept.
     */
    long paymentAmount;
    /**
     * Distinct request codes let onActivityResult tell a barber choice from SelectBarber apart
     * from a new model returned by AddAnotherService.
     */
    static final int REQUEST_GET_STAFF=1000;
    static final int REQUEST_ADD_SERVICE=2000;
    /**
     * Must run before initValue(), which writes to title, btnEditCancel and txtMessage and
     * attaches listeners to these views.
     */
    private void findView(){
        back=findViewById(R.id.back);
        title=findViewById(R.id.title);
        galritroCalendar=findViewById(R.id.galritroCalendar);
        recyclerBarber=findViewById(R.id.recyclerBarber);
        recyclerService=findViewById(R.id.recyclerService);
        recyclerTime=findViewById(R.id.recyclerTime);
        btnError=findViewById(R.id.btnError);
        txtMessage=findViewById(R.id.txtMessage);
        _rel_error=findViewById(R.id._rel_error);
        _fram_error=findViewById(R.id._framError);
        _Linear_Booking=findViewById(R.id._Linear_Booking);
        btnOK=findViewById(R.id.btnOK);
        btnEditCancel=findViewById(R.id.btnEditCancel);
        lnrAddAnotherService=findViewById(R.id.lnrAddAnotherService);
        lnrCantCreateAppointment=findViewById(R.id.lnrCantCreateAppointment);
        lnrSelectAnotherTime=findViewById(R.id.lnrSelectAnotherTime);
        loadingProgress = findViewById(R.id.LoadingProgress);
        //error Linear
        lnrError = findViewById(R.id._Linear_Error);
        txtTotalPrice=findViewById(R.id.txtTotalPrice);
        txtTotalPrePayment=findViewById(R.id.txtTotalPrePayment);
        lnrTotalPrice=findViewById(R.id.lnrTotalPrice);
        tryAgain=findViewById(R.id.tryAgain);
    }
    /**
     * Builds both booking models from the intent, creates the adapters and wires the calendar and
     * button listeners; it starts no request itself.
     */
    private void initValue(){
        modelBooking=new ModelBooking();
        tempModelBooking=new ModelBooking();

        if (!getIntent().getExtras().isEmpty()) {
            Bundle bundle = getIntent().getExtras();
            fromChange=bundle.getBoolean("fromChange",false);
            // Edit mode: both models are built from the stored appointment detail instead of from
            // a single chosen service.
            if (fromChange){
                title.setText(getResources().getString(R.string.edit_appointment));
                btnEditCancel.setVisibility(View.VISIBLE);
                modelDetail=bundle.getParcelable("modelDetail");
                bizId=modelDetail.biz.id;
                // Filled before addToModel() runs, because addToModel() searches this list to find
                // each service's timePriceId.
                groupServiceList.addAll(bundle.getParcelableArrayList("groupServicesList"));
                // Called once per model so each holds its own SalonService, Barber and Time
                // objects; changing a flag in one does not touch the other.
                addToModel(modelBooking);
                addToModel(tempModelBooking);

                txtMessage.setText(modelDetail.noteForBiz);
            }else{
                // New-booking mode: one service chosen on the previous screen starts the booking,
                // and the grouped catalog is kept for adding more.
                bizId=bundle.getInt("bizId",-1);
                SalonService salonService=bundle.getParcelable("MyService");
                groupServiceList=bundle.getParcelableArrayList("groupServiceList");
                serviceId=salonService.id;
                timePriceId=salonService.timePriceId;
                modelBooking.services.add(salonService);
                // A field-by-field copy, so tempModelBooking's first service is a separate object
                // from modelBooking's; the first availability response replaces it through
                // rebuildTempModel() anyway.
                SalonService temp=new SalonService();
                temp.id=salonService.id;
                temp.duration=salonService.duration;
                temp.name=salonService.name;
                temp.price=salonService.price;
                temp.priceType=salonService.priceType;
                temp.timePriceId=salonService.timePriceId;
                temp.prepayment=salonService.prepayment;
                tempModelBooking.services.add(temp);
            }
        }
        // Created here because the initRecycler methods that run next in onCreate() attach these
        // instances.
        adapter=new BarberAdapter();
        bTimeAdapter=new BarberTimeAdapter();
        serviceAdapter=new ServiceAdapter();

        galritroCalendar.setOnDateSelectListener(new GetSelectionListener() {
            @Override
            public void OnDateSelectListener(List<DateModel> dateModels) {
                // Packs the chosen day as year*10000 + month*100 + day, so year Y, month 7, day 5
                // becomes Y*10000 + 705; the same packed value is sent as dayOfYear.
                int selectedDay=dateModels.get(0).year_shamsi*10000+dateModels.get(0).month_shamsi*100+dateModels.get(0).day_shamsi;
                modelBooking.dayOfYear=selectedDay;
                // Shifted by one before being stored, matching the shift addToModel() applies to
                // the JalaliCalendar day of week.
                modelBooking.dayOfWeek=dateModels.get(0).DayOfWeek()+1;
                // Every date selection refetches availability for the current services and start
                // time.
                getData();
            }
        });
        btnError.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        btnEditCancel.setOnClickListener(this);
        lnrAddAnotherService.setOnClickListener(this);
        back.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
    }
    private void initRecyclerBarber(){
        // Reversed horizontal layout; scrollToSelected() does not scroll this strip, only the time
        // strip.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,true);
        recyclerBarber.setLayoutManager(layoutManager);
        recyclerBarber.setItemAnimator(new DefaultItemAnimator());
        recyclerBarber.setNestedScrollingEnabled(false);
        recyclerBarber.setAdapter(adapter);
    }
    private void initRecyclerTime(){
        // Kept in a field because scrollToSelected() starts its smooth scrolls through this layout
        // manager.
        mLayoutManagerHorizontal = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,true);
        recyclerTime.setLayoutManager(mLayoutManagerHorizontal);
        recyclerTime.setItemAnimator(new DefaultItemAnimator());
        recyclerTime.setNestedScrollingEnabled(false);
        recyclerTime.setAdapter(bTimeAdapter);
    }
    private void initRecyclerService(){
        // Vertical, non-reversed list with nested scrolling off, so the services list sizes with
        // the page instead of scrolling on its own.
        RecyclerView.LayoutManager mLayoutManagerVertical = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        recyclerService.setLayoutManager(mLayoutManagerVertical);
        recyclerService.setNestedScrollingEnabled(false);
        recyclerService.setAdapter(serviceAdapter);
    }
    /**
     * Builds the invoice dialog once and keeps references to its text views so GetInvoiceAsync can
     * fill them on each confirmation.
     */
    private void initDialogPay() {
        dialogPay = new Dialog(this);
        dialogPay.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPay.setContentView(R.layout.dialog_pay);

        buttonYesPay = dialogPay.findViewById(R.id.ok);
        buttonNoPay = dialogPay.findViewById(R.id.cancel);
        totalPrePayment = dialogPay.findViewById(R.id.total_prePayment);
        totalService = dialogPay.findViewById(R.id.total_service);
        deductionFromTheGift = dialogPay.findViewById(R.id.deduction_from_the_gift);
        balanceGift = dialogPay.findViewById(R.id.balance_gift);
        deductionFromTheWallet = dialogPay.findViewById(R.id.deduction_from_the_wallet);
        balanceWallet = dialogPay.findViewById(R.id.balance_wallet);
        remained = dialogPay.findViewById(R.id.remained);
        remainedText = dialogPay.findViewById(R.id.remained_text);
        extraMessage = dialogPay.findViewById(R.id.extra_message);
        previousPayment = dialogPay.findViewById(R.id.previous_payment);
        previousPaymentLinear = dialogPay.findViewById(R.id.previous_payment_linear);

        // The cancel button only closes the dialog; nothing is sent.
        buttonNoPay.setText(getResources().getString(R.string.cancel));
        buttonNoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPay.dismiss();
            }
        });

        buttonYesPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first, then the request type follows the mode; both paths wait
                // for a short delay and check connectivity before sending.
                dialogPay.dismiss();
                if (fromChange){
                    updateAppointment();
                }else{
                    createAppointment();
                }
            }
        });
        // Outside taps are ignored, so only the two buttons close the dialog.
        dialogPay.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the colored status bar is in place when the layout
        // first draws.
        Operations.setStatusBarColored(this);
        setContentView(R.layout.activity_booking);
        // Order matters: views first, then values and adapters, then the recyclers that attach
        // those adapters, then the dialogs.
        findView();
        initValue();
        initRecyclerBarber();
        initRecyclerTime();
        initRecyclerService();
        initDialogPay();
        initDialogSendInformation();
        // Placeholder zeros; both branches below overwrite the date before it is used.
        Operations.YearMonthDate ymd=new Operations.YearMonthDate(0,0,0);
        if (fromChange){
            // Edit mode opens the calendar on the appointment's own day, unpacked from the same
            // year*10000+month*100+day form.
            ymd=Operations.getDayValues(modelDetail.dayOfYear);
            GalritroCalendar.currentDate=ymd;

        }else{
            JalaliCalendar calendar=new JalaliCalendar();
            ymd.setDate(calendar.getDay());
            ymd.setMonth(calendar.getMonth());
            ymd.setYear(calendar.getYear());
            // currentDate is static, so clearing it here drops a value left behind by an earlier
            // edit session.
            GalritroCalendar.currentDate=null;
        }
        DateModel d=new DateModel(ymd.getDate(),ymd.getMonth(),ymd.getYear());
        // Hands the chosen day to the calendar as if it had been clicked.
        galritroCalendar.onDateClick(d);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnOK:
                // The invoice is fetched only after validation, which also writes each service's
                // start time into modelBooking.
                if (isValidData()){
                    new GetInvoiceAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
                }
                break;
            case R.id.back:
               // Closes the screen with the reverse slide animation; Cancel and the system back
               // key both reach this branch.
               finish();
               overridePendingTransition(R.anim.enter_back,R.anim.exit_back);
                break;
            case R.id.btnError:
                // Hides the error frame and animates the error panel back to its resting place.
                _fram_error.setVisibility(View.GONE);
                _fram_error.animate().alpha(0.0f).withLayer().setDuration(1000).start();
                _rel_error.animate().translationY(0).setDuration(1000).start();
                break;
            case R.id.btnEditCancel:
                // Cancel during editing behaves exactly like the back button.
                back.callOnClick();
                break;

            case R.id.lnrAddAnotherService:
                // Runs the slot checks before AddAnotherService opens, so another service is only
                // added after a first-service time is chosen.
                checkTimeExistOrSelect();
                break;
            case R.id.tryAgain:
                // Retries the availability request after the offline error panel was shown.
                getData();
                break;
        }
    }
    /**
     * Turns the stored appointment into a booking model: each booked service becomes a
     * SalonService with its staff and start time already selected, so the first refresh keeps
     * them.
     */
    private void addToModel(ModelBooking model){
        model.bizId=modelDetail.biz.id;
        model.dayOfYear=modelDetail.dayOfYear;
        Operations.YearMonthDate ymd=Operations.getDayValues(modelDetail.dayOfYear);
        JalaliCalendar calendar=new JalaliCalendar();
        calendar.set(ymd.getYear(),ymd.getMonth(),ymd.getDate());
        model.dayOfWeek=calendar.getDayOfWeek()+1;
        // The first booked service's start time becomes the model's start time, which the first
        // fetch sends and rebuildTempModel() reselects.
        model.startTime=modelDetail.services.get(0).startTime;
        for (ModelService appointmentService:modelDetail.services) {
            SalonService salonService=new SalonService();
            salonService.id=appointmentService.serviceId;
            salonService.name=appointmentService.serviceName;
            Barber staff=new Barber();
            staff.id=appointmentService.staffId;
            staff.name=appointmentService.staffName;
            // The single staff member and the single time are marked selected so
            // rebuildTempModel() can carry them over.
            staff.isSelected=true;
            salonService.barbers.add(staff);
            salonService.priceType=appointmentService.priceType;
            salonService.price=appointmentService.price;
            salonService.prepayment=appointmentService.prepayment;
            salonService.startTime=appointmentService.startTime;
            Time time=new Time();
            time.time=appointmentService.startTime;
            time.isSelected=true;
            salonService.times.add(time);

            Date start;
            Date end;
            try {
                // Duration is end minus start in minutes: "09:30" to "10:15" gives 570 and 615, so
                // 45.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                start=sdf.parse(appointmentService.startTime);
                end=sdf.parse(appointmentService.endTime);
                int startMin=start.getHours()*60+start.getMinutes();
                int endMin=end.getHours()*60+end.getMinutes();
                salonService.duration=endMin-startMin;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The labelled break leaves both loops at the first catalog entry whose price, price
            // type and duration all match; with no match timePriceId keeps its default.
            loop:
            for (GroupServices group: groupServiceList ) {
                for (SalonService groupService :group.salonServiceList) {
                    if (salonService.price==groupService.price && salonService.priceType==groupService.priceType && salonService.duration==groupService.duration){
                        salonService.timePriceId=groupService.timePriceId;
                        break loop;
                    }
                }
            }
            model.services.add(salonService);
        }

    }
    /**
     * Only price types 1 and 3 count: services of type 1 at 100, type 2 at 50 and type 3 at 200
     * total 300.
     */
    private long getTotalPrice(){
        long totalPrice=0;
        for (SalonService s:modelBooking.services){
            if (s.priceType==1 || s.priceType==3){
                totalPrice+=s.price;
            }
        }
        return totalPrice;
    }
    /**
     * Prepayments are summed for every service whatever its price type.
     */
    private long getTotalPrePayment(){
        long totalPrePayment=0;
        for (SalonService s:modelBooking.services){
                totalPrePayment+=s.prepayment;
        }
        return totalPrePayment;
    }

    /**
     * The loading and error panels are shown one at a time; the request classes hide both when
     * they finish.
     */
    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        lnrError.setVisibility(View.GONE);
    }

    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        lnrError.setVisibility(View.VISIBLE);
    }
    private void showDialogSendInformation(boolean action) {
        // Returns quietly if the dialog was never built.
        if (dialogSendInformation == null) {
            return;
        }
        if (action)
            dialogSendInformation.show();
        else
            dialogSendInformation.dismiss();
    }
    /**
     * The sending dialog shows only a spinner and a message; its button row and icon are hidden,
     * so nothing in it can close it.
     */
    private void initDialogSendInformation() {
        dialogSendInformation = new Dialog(this);
        dialogSendInformation.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSendInformation.setContentView(R.layout.dialog_send_information);

        TextView txt_info = dialogSendInformation.findViewById(R.id.titr);
        TextView icon = dialogSendInformation.findViewById(R.id.icon);
        TextView ok = dialogSendInformation.findViewById(R.id.button);
        CardView linear_button = dialogSendInformation.findViewById(R.id.buttonLinear);
        ProgressBar progressBar = dialogSendInformation.findViewById(R.id.Progress);
        progressBar.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        txt_info.setTypeface(Operations.sans);
        icon.setTypeface(Operations.styley);
        ok.setTypeface(Operations.sans);
        ok.setText(getResources().getString(R.string.close));
        txt_info.setText(getResources().getString(R.string.sending_details));
        // consumes every key so the dialog can't be closed while sending
        dialogSendInformation.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.getAction();
                }
                return true;
            }
        });
        linear_button.setVisibility(View.GONE);
        txt_info.setPadding((int) getResources().getDimension(R.dimen._7cdp),
                (int) getResources().getDimension(R.dimen._7cdp),
                (int) getResources().getDimension(R.dimen._7cdp),
                (int) getResources().getDimension(R.dimen._7cdp));

        dialogSendInformation.setCanceledOnTouchOutside(false);

        // Transparent window background so only the dialog layout's own shape is drawn.
        dialogSendInformation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Fetches availability after a 400 ms delay; every date pick, slot tap, removal, child-screen
     * result and retry comes through here.
     */
    private void getData(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked at run time, after the delay, not when getData() was called.
                if (Connectivity.isConnected(BookingActivity.this)){
                    new GetListForService().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
                }else{
                    // Offline: the loading panel shows for one second and is then replaced by the
                    // error panel with its try-again button.
                    showLoading();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    },1000);
                }
            }
        },400);
    }
    /**
     * Sends the edited appointment after a 200 ms delay, showing the sending dialog while
     * UpdateAppointment runs, or an offline dialog instead.
     */
    private void updateAppointment(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(BookingActivity.this)) {
                    showDialogSendInformation(true);
                    new UpdateAppointment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    // The keyboard is hidden so the note field's keyboard does not stay over the
                    // sending dialog.
                    Operations.hideKeyboard(BookingActivity.this);
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
                }
            }
        },200);

    }

    /**
     * Same flow as updateAppointment() but runs CreateAppointment for a new booking.
     */
    private void createAppointment(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(BookingActivity.this)) {
                    showDialogSendInformation(true);
                    new CreateAppointment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    Operations.hideKeyboard(BookingActivity.this);
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.offline_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
                }
            }
        },200);
    }
    /**
     * Applies a fresh availability response to the screen. Only the first service decides whether
     * booking is possible: with no staff or no slots, the "can't create" panel replaces the OK
     * button and the emptied barber and time strips are redrawn.
     */
    private void setData(){
        if ((modelBooking.services.get(0).barbers.isEmpty()) || (modelBooking.services.get(0).times.isEmpty())){
            lnrCantCreateAppointment.setVisibility(View.VISIBLE);
            btnOK.setVisibility(View.GONE);
            // The first service's lists in tempModelBooking and the strip list are emptied so the
            // adapters redraw empty strips.
            tempModelBooking.services.get(0).barbers.clear();
            tempModelBooking.services.get(0).times.clear();
            times.clear();
            adapter.notifyDataSetChanged();
            bTimeAdapter.notifyDataSetChanged();
            return;
        }
        lnrCantCreateAppointment.setVisibility(View.GONE);
        btnOK.setVisibility(View.VISIBLE);
        // dropRemovedService() must run before rebuildTempModel(). rebuildTempModel() records the selected barber per
        // tempModelBooking index and reapplies it by index to the list rebuilt from modelBooking,
        // so a removed service has to be dropped from both lists first.
        dropRemovedService();
        rebuildTempModel();


        // The barber strip only serves single-service bookings; with several services, barbers are
        // changed per row through the edit-staff link.
        if (tempModelBooking.services.size() > 1) {
            recyclerBarber.setVisibility(View.GONE);
        } else {
            recyclerBarber.setVisibility(View.VISIBLE);
        }
        // Adding another service needs a slot after the current last service, so the link is
        // hidden when that service has none.
        if (tempModelBooking.services.get(tempModelBooking.services.size()-1).times.isEmpty()){
            lnrAddAnotherService.setVisibility(View.GONE);
        }else{
            lnrAddAnotherService.setVisibility(View.VISIBLE);
        }
        // Barber availability is only recomputed for one service; with more, the list keeps its
        // previous contents.
        if (tempModelBooking.services.size() <= 1) {
            staffsAvailable.clear();
            // Becomes true once a selected slot has supplied the staff ids, which skips the
            // fallback scan below.
            boolean allTime=false;
            for (int i = 0; i < tempModelBooking.services.get(0).times.size(); i++) {
                Time time = tempModelBooking.services.get(0).times.get(i);
                if (time.isSelected) {
                    staffsAvailable.addAll(tempModelBooking.services.get(0).times.get(i).staffIds);
                    allTime=true;
                    break;
                }
            }
            if (!allTime){
                // No slot selected: every barber who appears in at least one slot's staff ids is
                // counted as available.
                for (Barber barber:tempModelBooking.services.get(0).barbers) {
                    boolean exist=false;
                    mybreak:
                    for (int i = 0; i < tempModelBooking.services.get(0).times.size(); i++) {
                        for (String staffId:tempModelBooking.services.get(0).times.get(i).staffIds) {
                            if (Integer.valueOf(staffId).equals(barber.id)) {
                                exist = true;
                                break mybreak;
                            }
                        }
                    }

                    if (exist){
                        staffsAvailable.add(String.valueOf(barber.id));
                    }
                }
            }


        }

        // All three lists redraw after the rebuild, and the time strip scrolls to its selected
        // slot.
        adapter.notifyDataSetChanged();
        bTimeAdapter.notifyDataSetChanged();
        serviceAdapter.notifyDataSetChanged();
        scrollToSelected();
    }
    /**
     * Drops the row at removedPosition only when tempModelBooking is longer; for example, after
     * removing index 1 of three services modelBooking has two, so temp's index 1 goes as well.
     */
    private void dropRemovedService(){
        if (tempModelBooking.services.size()>modelBooking.services.size()){
            tempModelBooking.services.remove(removedPosition);
        }
    }
    /**
     * Rebuilds tempModelBooking from modelBooking after each availability response and reapplies
     * the previous barber and time choices by barber id and slot text.
     */
    private void rebuildTempModel() {
        // Records each service's selected barber id by index before the old list is discarded,
        // with -2 when none was selected.
        oldSelectedBarberId.clear();
        for (int i = 0; i < tempModelBooking.services.size(); i++) {
            oldSelectedBarberId.add(-2);
            for (Barber barber : tempModelBooking.services.get(i).barbers) {
                if (barber.isSelected) {
                    oldSelectedBarberId.set(i, barber.id);
                    break;
                }
            }
        }
        // When modelBooking has grown by a newly added service, one -2 entry is added for it so
        // indexing by service stays in range.
        if (modelBooking.services.size()!=tempModelBooking.services.size()){
            oldSelectedBarberId.add(-2);
        }
        // When this is null, as in a new booking before any slot is tapped, no first-service slot
        // is reselected.
        oldSelectedTime= modelBooking.startTime;
        // The old list is cleared only after the previous choices were read from it.
        tempModelBooking.services.clear();
        for (SalonService salonService:modelBooking.services) {
            SalonService service=new SalonService();
            service.id=salonService.id;
            service.name=salonService.name;
            service.price=salonService.price;
            service.priceType=salonService.priceType;
            service.duration=salonService.duration;
            service.prepayment=salonService.prepayment;
            service.timePriceId=salonService.timePriceId;

            // Each barber is copied and given the slots whose staff ids include that barber: a
            // "10:00" slot listing staff 4 and 7 gives both barbers a 10:00 slot.
            for (Barber barber:salonService.barbers) {
                Barber b=new Barber();
                b.id=barber.id;
                b.name=barber.name;
                b.imgUrl=barber.imgUrl;
                b.jobTitle=barber.jobTitle;
                b.isSelected=barber.isSelected;
                for (Time t:salonService.times){
                    for (String s:t.staffIds){
                        if (barber.id==Integer.valueOf(s)){
                            BarberTime barberTime=new BarberTime();
                            Date date;
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                                date=sdf.parse(t.time);
                                barberTime.startTime=new DTime(date.getHours(),date.getMinutes());
                                b.barberTimes.add(barberTime);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                service.barbers.add(b);
            }
            // With a single barber there is nothing to choose, so the extra entry is only added
            // when two or more barbers exist.
            if (service.barbers.size()>1){
                // "any barber" entry, offered all times of the service
                Barber barber=new Barber();
                barber.id=-1;
                barber.name=getResources().getString(R.string.any_barber);
                barber.jobTitle="";
                try {
                    for (Time t:salonService.times) {
                        BarberTime barberTime = new BarberTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                        Date date = sdf.parse(t.time);
                        barberTime.startTime = new DTime(date.getHours(), date.getMinutes());
                        barber.barberTimes.add(barberTime);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Inserted at index 0, which makes it the default wherever the code below falls
                // back to barbers.get(0).
                service.barbers.add(0,barber);
            }
            // These are the same Time objects as in modelBooking, not copies, so the isSelected
            // flags set below are also visible through modelBooking.
            service.times.addAll(salonService.times);
            tempModelBooking.services.add(service);
        }
        // Every slot flag is reset first so only the choices made below remain.
        for (SalonService salonService:tempModelBooking.services) {
            for (Time t:salonService.times) {
                t.isSelected=false;
            }
        }
        times.clear();
        // The strip starts out showing service 0's slots; setBarberTimeSelected() may replace them
        // with the selected barber's slots below.
        times.addAll(tempModelBooking.services.get(0).times);
        boolean timeIsSelected =false;
        // Service 0 only selects the slot matching the old start time; every other service gets
        // its first slot selected.
        for (int i = 0; i < tempModelBooking.services.size(); i++) {
            for (int j = 0; j <tempModelBooking.services.get(i).times.size(); j++) {
                Time time = tempModelBooking.services.get(i).times.get(j);
                if (i==0) {
                    if (time.time.equals(oldSelectedTime)) {
                        tempModelBooking.services.get(i).times.get(j).isSelected = true;
                        for (Time shownTime:times) {
                            if (shownTime.time.equals(time.time)){
                                shownTime.isSelected=true;
                                break;
                            }
                        }
                        timeIsSelected = true;
                        break;
                    }else{
                        continue;
                    }
                }
                if (!tempModelBooking.services.get(i).times.isEmpty())
                    tempModelBooking.services.get(i).times.get(0).isSelected=true;
            }
            // Runs after each service: with several services and no matching first-service slot
            // the hint is shown, otherwise hidden.
            if (!timeIsSelected && tempModelBooking.services.size()>1)
                lnrSelectAnotherTime.setVisibility(View.VISIBLE);
            else
                lnrSelectAnotherTime.setVisibility(View.GONE);
        }
        // Barber flags are reset before the stored ids are reapplied.
        for (SalonService salonService:tempModelBooking.services) {
            for (Barber b:salonService.barbers) {
                b.isSelected=false;
            }
        }
        // Reapplies barber choices per index: a recorded id is restored if still valid, otherwise
        // the barber at index 0 is chosen or a choice is inherited from the previous service.
        for (int i=0;i<tempModelBooking.services.size();i++) {

            if (oldSelectedBarberId.get(i)==-2){
                if (i==0){
                    // With no earlier choice, the first service takes the barber at index 0, which
                    // is the "any barber" entry when more than one barber exists.
                    tempModelBooking.services.get(i).barbers.get(0).isSelected = true;
                }else{
                    if (oldSelectedBarberId.get(i-1)==-2){
                        tempModelBooking.services.get(i).barbers.get(0).isSelected = true;
                    }else{
                        // A new later service inherits the barber chosen for the service before
                        // it, but only if that barber offers this service's selected slot.
                        int barberSelectedIdParent=-2;
                        for (int j = 0; j <tempModelBooking.services.get(i-1).barbers.size() ; j++) {
                            if (tempModelBooking.services.get(i-1).barbers.get(j).isSelected){
                                barberSelectedIdParent=tempModelBooking.services.get(i-1).barbers.get(j).id;
                                break;
                            }
                        }
                        if (barberSelectedIdParent==-2){
                            tempModelBooking.services.get(i).barbers.get(0).isSelected = true;
                        }else{
                            boolean barberSelect=false;
                            mybreakBarber:
                            for (Barber b:tempModelBooking.services.get(i).barbers
                                 ) {
                                if (b.id==barberSelectedIdParent){
                                    // The selected slot of this service; since later services
                                    // always select their first slot, that is the slot the barber
                                    // must offer.
                                    String timeSelected="";
                                    for (Time t:tempModelBooking.services.get(i).times
                                    ) {
                                        if (t.isSelected){
                                            timeSelected=t.time;
                                            break;
                                        }
                                    }
                                    for (BarberTime bt:b.barberTimes
                                    ) {
                                        if (bt.startTime.toString().equals(timeSelected)){
                                            b.isSelected=true;
                                            barberSelect=true;
                                            break mybreakBarber;
                                        }
                                    }
                                    // The inherited barber exists but lacks the slot, so the
                                    // search stops and the fallback below picks index 0.
                                    break;
                                }
                            }
                            if (!barberSelect){
                                tempModelBooking.services.get(i).barbers.get(0).isSelected = true;
                            }
                        }
                    }
                }
                // For the first service the time strip is rebuilt from the slots of the barber at
                // index 0.
                if (i==0){
                    setBarberTimeSelected(tempModelBooking.services.get(i).barbers.get(0).barberTimes,tempModelBooking.services.get(i).times);
                }
            }
            else{

                // An earlier choice is restored only if that barber still offers the selected
                // slot; if the barber's id is no longer listed, no barber of this service ends up
                // selected.
                mybreakBarber:
                for (int j = 0; j <tempModelBooking.services.get(i).barbers.size() ; j++) {
                    Barber barber=tempModelBooking.services.get(i).barbers.get(j);
                    if (barber.id==oldSelectedBarberId.get(i)){
                        boolean exist=false;
                        String timeSelected="";
                        for (Time t:tempModelBooking.services.get(i).times
                        ) {
                            if (t.isSelected){
                                timeSelected=t.time;
                                break;
                            }
                        }
                        for (BarberTime bt:barber.barberTimes
                        ) {
                            if (bt.startTime.toString().equals(timeSelected)){
                                barber.isSelected=true;
                                // Only the first service drives the time strip, so later services
                                // skip this rebuild.
                                if (i==0){
                                    setBarberTimeSelected(barber.barberTimes,tempModelBooking.services.get(i).times);
                                }
                                exist=true;
                                break mybreakBarber;
                            }
                        }
                        // The barber is still listed but lacks the selected slot, so the choice
                        // falls back to index 0.
                        if (!exist){
                            tempModelBooking.services.get(i).barbers.get(0).isSelected = true;
                        }
                        break;
                    }
                }
            }
        }


    }
    /**
     * Refills the time strip with one new Time per slot of the given barber and highlights the
     * slot whose text matches the selected Time in the given list.
     */
    private void setBarberTimeSelected(List<BarberTime> barberTimes,ArrayList<Time> times) {
        this.times.clear();
        String timeSelected = null;
        for (Time t:times) {
            if (t.isSelected){
                timeSelected=t.time;
                break;
            }
        }
        for (BarberTime b:barberTimes) {
            Time time = new Time();
            time.time = b.startTime.toString();
            // Slots are compared as text with the selected time; if nothing is selected, no slot
            // in the strip is highlighted.
            if (time.time.equals(timeSelected))
                time.isSelected = true;
            else
                time.isSelected = false;
            this.times.add(time);

        }
        scrollToSelected();
    }
    /**
     * Finds the first highlighted slot in the strip and smooth-scrolls it to the center.
     */
    private void scrollToSelected(){
        int scrollPosition = 0;
        for (int i=0;i<times.size();i++){
            if (times.get(i).isSelected){
                scrollPosition=i;
                break;
            }
        }
        // Index 0 and "nothing selected" both give 0, and in both cases the strip is left where it
        // is.
        if (scrollPosition!=0){
            RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerTime.getContext());
            smoothScroller.setTargetPosition(scrollPosition);
            mLayoutManagerHorizontal.startSmoothScroll(smoothScroller);
        }
    }
    /**
     * Smooth scroller that stops when the target view's center meets the list's center instead of
     * its nearest edge.
     */
    public class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                    int snapPreference) {
            // Distance between the two centers: a 0..1000 box and a view at 1200..1300 give 500 -
            // 1250 = -750.
            return (boxStart + (boxEnd - boxStart) / 2) -
                    (viewStart + (viewEnd - viewStart) / 2);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also runs the back button's handler, so the screen finishes with the back animation.
        back.callOnClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled child screens change nothing.
        if (resultCode==RESULT_OK){
            switch (requestCode){
                case REQUEST_GET_STAFF:
                    // The index of the service row whose barber was edited; the chosen barber is
                    // matched back by id.
                    int position=data.getIntExtra("position",-1);
                    Barber selectBarber=data.getParcelableExtra("barber");
                    for (Barber barber:tempModelBooking.services.get(position).barbers) {
                        barber.isSelected=false;
                        if (barber.id==selectBarber.id){
                            barber.isSelected=true;
                        }
                    }
                    // setData() rebuilds the lists and keeps this choice only if the barber offers
                    // that service's selected slot.
                    setData();
                    break;
                case REQUEST_ADD_SERVICE:
                    // The old list is emptied before the model is swapped for the one returned by
                    // AddAnotherService. tempModelBooking keeps its own copies, so rebuildTempModel() can
                    // still read the previous choices.
                    modelBooking.services.clear();
                    // The returned model may have one more service; rebuildTempModel() adds a -2
                    // entry for it when the sizes differ.
                    modelBooking=data.getParcelableExtra("modelBooking");
                    setData();
                    break;
            }
        }
    }


    /**
     * Lists the first service's barbers; used only while one service is booked.
     */
    public class BarberAdapter extends RecyclerView.Adapter<BarberAdapter.MyViewHolder> {

        @Override
        @NonNull
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.barber_item_layout,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            Barber barber=tempModelBooking.services.get(0).barbers.get(position);
            holder._Txt_FName.setText(Operations.ReplaceNumEnToFa(barber.name));
            if (barber.isSelected){
                holder._Img_Barber.setBorderColor(getResources().getColor(R.color.colorbluebarber));
                holder._Txt_Tick.setVisibility(View.VISIBLE);
            }else{
                holder._Img_Barber.setBorderColor(getResources().getColor(R.color.gray));
                holder._Txt_Tick.setVisibility(View.GONE);
            }
            // Barbers missing from staffsAvailable are drawn at 30% opacity; the "any barber"
            // entry, id -1, is drawn at full opacity whenever the list is non-empty.
            for (String s:staffsAvailable) {
                if (Integer.valueOf(s).equals(barber.id) || barber.id==-1){
                    holder._Img_Barber.setAlpha(1f);
                    holder._Txt_FName.setAlpha(1f);
                    holder._Txt_Tick.setAlpha(1f);
                    break;
                }
                holder._Img_Barber.setAlpha(0.3f);
                holder._Txt_FName.setAlpha(0.3f);
                holder._Txt_Tick.setAlpha(0.3f);
            }
            // The divider is shown for the entry whose name equals the "any barber" string, which
            // follows it in the strip.
            if (barber.name.equals(getResources().getString(R.string.any_barber))){
                holder.line.setVisibility(View.VISIBLE);
            }else{
                holder.line.setVisibility(View.GONE);
            }
            // The avatar drawable is used while loading and when the image fails or the barber has
            // no URL.
            GlideApp
                    .with(BookingActivity.this)
                    .load(barber.imgUrl)
                    .error(R.drawable.avatar)
                    .placeholder(R.drawable.avatar)
                    .into(holder._Img_Barber);
            holder._Img_Barber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the barber who is already selected does nothing.
                    if (barber.isSelected)
                        return;
                    for (Barber s:tempModelBooking.services.get(0).barbers) {
                        s.isSelected=false;
                    }
                    barber.isSelected=true;
                    // The time strip switches to this barber's slots, keeping the current slot
                    // highlighted if the barber offers it.
                    setBarberTimeSelected(tempModelBooking.services.get(0).barbers.get(position).barberTimes,tempModelBooking.services.get(0).times);
                    adapter.notifyDataSetChanged();
                    bTimeAdapter.notifyDataSetChanged();
                    serviceAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return tempModelBooking.services.get(0).barbers.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder{
            TextView _Txt_FName;
            TextView _Txt_Tick;
            CircleImageView _Img_Barber;
            View line;
            public MyViewHolder(View view) {
                super(view);
                findView(view);
                _Txt_FName.setTypeface(Operations.sans_medium);
                _Txt_Tick.setTypeface(Operations.styley);
            }
            private void findView(View view){
                _Txt_FName=itemView.findViewById(R.id._Txt_Barber_Name);
                _Txt_Tick=itemView.findViewById(R.id._Txt_Tick);
                _Img_Barber=itemView.findViewById(R.id._Img_Barber);
                line=view.findViewById(R.id._Line);
                _Txt_FName.setSelected(true);
            }
        }
    }
    /**
     * Draws the time strip from the times field; a tap selects a slot and triggers a new
     * availability fetch.
     */
    public class BarberTimeAdapter extends RecyclerView.Adapter<BarberTimeAdapter.MyViewHolder> {

        @Override
        @NonNull
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.time_item_layout,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            if (times.get(position).isSelected){
                holder.frameLayout.setBackground(getResources().getDrawable(R.drawable.check));
                holder._Txt_Time.setTextColor(getResources().getColor(R.color.colorDaySelect));
            }else{
                holder.frameLayout.setBackground(getResources().getDrawable(R.drawable.uncheck_time));
                holder._Txt_Time.setTextColor(getResources().getColor(R.color.gray_like));
            }
            holder._Txt_Time.setText(Operations.ReplaceNumEnToFa(times.get(position).time));

            holder._Txt_Time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Tapping a slot selects the first-service Time whose text matches the tapped
                    // strip entry.
                    for (Time t:tempModelBooking.services.get(0).times)
                    {
                        t.isSelected=false;
                    }
                    for (Time t:tempModelBooking.services.get(0).times)
                    {
                        t.isSelected=false;
                        if (t.time.equals(times.get(position).time)){
                            t.isSelected=true;
                        }
                    }
                    // Both models record the new start time; getData() refetches and
                    // rebuildTempModel() reselects this slot from modelBooking.startTime.
                    modelBooking.startTime=times.get(position).time;
                    tempModelBooking.startTime=times.get(position).time;
                    getData();
                }
            });
        }

        @Override
        public int getItemCount() {
            return times.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder{
            TextView _Txt_Time;
            FrameLayout frameLayout;


            public MyViewHolder(View view) {
                super(view);
                findView(view);
                _Txt_Time.setTypeface(Operations.sans_medium);
            }
            private void findView(View view){
                _Txt_Time=view.findViewById(R.id._Txt_Time);
                frameLayout=view.findViewById(R.id._Frame);
            }
        }
    }
    /**
     * One row per service in tempModelBooking, showing its selected barber, price, duration, slot,
     * prepayment and remove or edit controls.
     */
    public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.MyViewHolder> {

        @Override
        @NonNull
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_details_item_layout, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Shows the first selected barber's name and photo; with none selected these views are
            // left as they are.
            for (Barber b:tempModelBooking.services.get(position).barbers) {
                if (b.isSelected){
                    holder._Txt_Barber_name.setText(Operations.ReplaceNumEnToFa(b.name));
                    GlideApp
                            .with(BookingActivity.this)
                            .load(b.imgUrl)
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar)
                            .into(holder._Img_Barber);
                    break;
                }
            }
            String price;
            // Type 1 shows the price, type 3 the price with a "start from" text, and type 2 a name
            // from Operations instead of a number.
            switch (tempModelBooking.services.get(position).priceType){
                case 1:
                    price=String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman), Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(tempModelBooking.services.get(position).price))))));
                    holder._Txt_Service_Price.setText(Operations.ReplaceNumEnToFa(price));
                    break;
                case 2:
                    price=Operations.getPriceTypeName(tempModelBooking.services.get(position).priceType);
                    holder._Txt_Service_Price.setText(Operations.ReplaceNumEnToFa(price));
                    break;
                case 3:
                    price=String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman_start_from), Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(tempModelBooking.services.get(position).price))))));
                    holder._Txt_Service_Price.setText(Operations.ReplaceNumEnToFa(price));
                    break;
            }

            Spanned duration = Html.fromHtml(String.format(getResources().getString(R.string.duration_minute), Operations.ReplaceNumEnToFa(String.valueOf(tempModelBooking.services.get(position).duration))));
            String selectedTime="";
            for (Time time:tempModelBooking.services.get(position).times) {
                if (time.isSelected){
                    selectedTime=time.time;
                    break;
                }
            }
            // Joins a one-character prefix, the duration, the selected slot if any, and the
            // prepayment amount with commas into one line.
            SpannableStringBuilder ssb = new SpannableStringBuilder("ا" + duration + (selectedTime.equals("") ? "" : "، " + Operations.ReplaceNumEnToFa(selectedTime)) + "، " + getResources().getString(R.string.text_pre_payment) + ": " + Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(tempModelBooking.services.get(position).prepayment))));
            // The prefix character is painted white and the rest of the line gray.
            ssb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_2)), 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtTime.setText(ssb);

            holder._Txt_Service_Name.setText(tempModelBooking.services.get(position).name);
            // Per-row barber editing is offered only when several services are booked and this
            // service has more than one barber entry.
            if (tempModelBooking.services.size() > 1 && tempModelBooking.services.get(position).barbers.size() > 1) {
                holder.txtEditStaff.setVisibility(View.VISIBLE);
            } else {
                holder.txtEditStaff.setVisibility(View.GONE);
            }
            // Removing and totals only make sense with several services; a lone service cannot be
            // removed.
            if (tempModelBooking.services.size() > 1) {
                holder._Txt_Remove.setEnabled(true);
                holder._Txt_Remove.setVisibility(View.VISIBLE);
                holder.view.setVisibility(View.VISIBLE);
                lnrTotalPrice.setVisibility(View.VISIBLE);
                txtTotalPrice.setText(Operations.decimalFormat(String.valueOf(getTotalPrice()))+" "+getResources().getString(R.string.text_tooman));
                txtTotalPrePayment.setText(Operations.decimalFormat(String.valueOf(getTotalPrePayment()))+" "+getResources().getString(R.string.text_tooman));

            } else {
                holder._Txt_Remove.setEnabled(false);
                holder._Txt_Remove.setVisibility(View.INVISIBLE);
                holder.view.setVisibility(View.INVISIBLE);
                lnrTotalPrice.setVisibility(View.GONE);
            }
            holder._Txt_Remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The service leaves modelBooking at once but stays in tempModelBooking until
                    // dropRemovedService() runs after the refetch.
                    modelBooking.services.remove(position);
                    removedPosition=position;
                    getData();
                }
            });
            holder.txtEditStaff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens SelectBarber for this row; the result arrives in onActivityResult
                    // under REQUEST_GET_STAFF.
                    gotoActivityStaff(position);
                }
            });




        }

        @Override
        public int getItemCount() {
            return tempModelBooking.services.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView _Txt_Service_Name;
            TextView _Txt_Service_Price;
            TextView txtTime;
            CircleImageView _Img_Barber;
            TextView _Txt_Barber_name;
            TextView _Txt_Remove;
            TextView txtEditStaff;
            LinearLayout _linear_item;
            View view;

            public MyViewHolder(View v) {
                super(v);
                _Txt_Service_Name = v.findViewById(R.id._Txt_Service_Name);
                _Txt_Service_Price = v.findViewById(R.id._Txt_Service_Price);
                txtTime = v.findViewById(R.id._Txt_Res_Time);
                _Img_Barber = v.findViewById(R.id._Img_Service_Barber);
                _Txt_Barber_name = v.findViewById(R.id._Txt_Service_Barber_Name);
                txtEditStaff = v.findViewById(R.id.txtEditStaff);
                _Txt_Remove = v.findViewById(R.id._Txt_Remove);
                _linear_item = v.findViewById(R.id._Linear_item);
                view=v.findViewById(R.id.view);

                _Txt_Service_Name.setTypeface(Operations.sans);
                _Txt_Service_Price.setTypeface(Operations.sans);
                _Txt_Barber_name.setTypeface(Operations.sans);
                _Txt_Remove.setTypeface(Operations.styley);
            }
        }

    }

    /**
     * The last service must have at least one slot, and the first service must have a selected
     * time. The selection is read through modelBooking's Time objects, which rebuildTempModel() shares
     * with tempModelBooking.
     */
    private void checkTimeExistOrSelect() {
        if (tempModelBooking.services.get(tempModelBooking.services.size() - 1).times.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.error_select_time_for_barber), Toast.LENGTH_LONG).show();
            return;
        }

        boolean timeSelected = false;
        for (Time time : modelBooking.services.get(0).times) {
            if (time.isSelected) {
                timeSelected = true;
                break;
            }
        }

        if (timeSelected) {
            gotoAnotherService();
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_select_time), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the price breakdown for the current services and fills and shows the payment dialog;
     * paymentAmount comes from here.
     */
    private class GetInvoiceAsync extends AsyncTask {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                httpBase = new HttpBase();


                String allTimePrices="";
                // The timePriceIds are joined with commas and no trailing comma: ids 11 and 12
                // give "11,12".
                for (int i = 0; i < tempModelBooking.services.size(); i++) {
                    if (i==(tempModelBooking.services.size()-1)){
                        allTimePrices+=tempModelBooking.services.get(i).timePriceId;
                    }
                    else{
                        allTimePrices+=tempModelBooking.services.get(i).timePriceId+",";
                    }
                }


                // A new booking sends -1 as group id.
                request = new Request.Builder().url(httpBase.apiGetInvoice(bizId,allTimePrices,fromChange?modelDetail.groupId:-1)).get().build();

                showLoading();
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Runs synchronously on the thread pool; only a successful response returns its
                // body.
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            }catch (Exception e){ }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                // The response is null when the call threw, which shows the connection error.
                if (response!= null) {
                    if (response.isSuccessful() && object != null) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(object));
                        // Each invoice field is optional; fields missing from the response keep
                        // the text from the previous invoice.
                        if (!jsonObject.isNull("prepayment"))
                            totalPrePayment.setText(String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman), Operations.decimalFormat(String.valueOf(jsonObject.getLong("prepayment")))))));
                        if (!jsonObject.isNull("price")){
                            // Types 1 and 2 show a plain amount; type 3 uses the "start from"
                            // format.
                            switch (jsonObject.getInt("priceType")){
                                case 1:
                                case 2:
                                    totalService.setText(getResources().getString(R.string.total_service)+" "+ Operations.decimalFormat(String.valueOf(jsonObject.getLong("price"))));
                                    break;
                                case 3:
                                    totalService.setText(getResources().getString(R.string.total_service) + " " + String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_start_from), Operations.decimalFormat(String.valueOf(jsonObject.getLong("price")))))));
                                    break;
                            }
                        }
                        if (!jsonObject.isNull("giftAmount"))
                            deductionFromTheGift.setText(Operations.decimalFormat(String.valueOf(jsonObject.getLong("giftAmount"))));
                        if (!jsonObject.isNull("giftCharge"))
                            balanceGift.setText(getResources().getString(R.string.balance_gift)+" "+ Operations.decimalFormat(String.valueOf(jsonObject.getLong("giftCharge"))));
                        if (!jsonObject.isNull("walletAmount"))
                            deductionFromTheWallet.setText(Operations.decimalFormat(String.valueOf(jsonObject.getLong("walletAmount"))));
                        if (!jsonObject.isNull("walletCharge"))
                            balanceWallet.setText(getResources().getString(R.string.balance_wallet)+" "+Operations.decimalFormat(String.valueOf(jsonObject.getLong("walletCharge"))));
                        if (!jsonObject.isNull("previousPayment")){
                            previousPaymentLinear.setVisibility(View.VISIBLE);
                            previousPayment.setText(Operations.decimalFormat(String.valueOf(jsonObject.getLong("previousPayment"))));
                        }
                        else
                            previousPaymentLinear.setVisibility(View.GONE);
                        if (!jsonObject.isNull("paymentAmount")) {
                            paymentAmount = jsonObject.getLong("paymentAmount");

                            remained.setText(String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman), Operations.decimalFormat(String.valueOf(paymentAmount))))));
                            // A zero or positive amount is labelled as the remaining sum.
                            if (paymentAmount >= 0)
                                remainedText.setText(getResources().getString(R.string.remained));
                            // A positive returnedAmount replaces the remaining sum with that
                            // amount, relabels it and shows the extra message.
                            if (!jsonObject.isNull("returnedAmount")) {
                                long uncollected= jsonObject.getLong("returnedAmount");
                                if (uncollected>0){
                                    remainedText.setText(getResources().getString(R.string.extra));
                                    remained.setText(String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman), Operations.decimalFormat(String.valueOf(uncollected))))));
                                    extraMessage.setVisibility(View.VISIBLE);
                                }else{
                                    extraMessage.setVisibility(View.GONE);
                                }
                            }else{
                                extraMessage.setVisibility(View.GONE);
                            }
                            // A positive amount labels the button as a prepayment; zero or less as
                            // creating the appointment directly.
                            if (paymentAmount > 0)
                                buttonYesPay.setText(getResources().getString(R.string.pay_prepayment));
                            else
                                buttonYesPay.setText(getResources().getString(R.string.text_ok_and_create_appointment));
                        }


                        dialogPay.show();

                    }else{
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);

                    }
                }else{
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);

                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
            }
            // Both panels are hidden whether the invoice succeeded or failed.
            loadingProgress.setVisibility(View.GONE);
            lnrError.setVisibility(View.GONE);

        }
    }
    /**
     * Posts the current day, start time and services to the availability endpoint and writes the
     * returned staff and slots into modelBooking before calling setData().
     */
    private class GetListForService extends AsyncTask {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                httpBase = new HttpBase();

                JSONObject jsonObject=new JSONObject();
                // When editing, the group id is sent as well.
                if (fromChange){
                    jsonObject.put("groupId",modelDetail.groupId);
                }
                jsonObject.put("bizId",bizId);
                // A null start time and a zero day are left out of the request.
                if (modelBooking.startTime!=null)
                    jsonObject.put("startTime",modelBooking.startTime);
                if (modelBooking.dayOfYear!=0)
                    jsonObject.put("dayOfYear",modelBooking.dayOfYear);
                if (modelBooking.dayOfWeek!=0)
                    jsonObject.put("dayOfWeek",modelBooking.dayOfWeek);
                JSONArray jsonArray=new JSONArray();
                for (SalonService s:modelBooking.services) {
                    JSONObject jos=new JSONObject();
                    jos.put("serviceId",s.id);
                    jos.put("timePriceId",s.timePriceId);
                    jsonArray.put(jos);
                }
                jsonObject.put("services",jsonArray);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder().url(httpBase.apiListForService).post(requestBody).build();
                showLoading();
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                // A 403 body is also returned so its message can be shown.
                if (response.isSuccessful() || response.code() == 403) {
                    return response.body().string();
                }
            }catch (Exception e){ }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                if (response!= null) {
                    if (response.isSuccessful() && object != null) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(object));
                        // The response may carry its own day values, which overwrite the ones that
                        // were sent.
                        if(jsonObject.has("dayOfYear"))
                            modelBooking.dayOfYear=jsonObject.getInt("dayOfYear");
                        if (jsonObject.has("dayOfWeek"))
                            modelBooking.dayOfWeek=jsonObject.getInt("dayOfWeek");
                        JSONArray jsonArrayItems=jsonObject.getJSONArray("items");
                        // Response items are matched to modelBooking's services by index; more
                        // items than services raise an exception that shows the connection error.
                        for (int i = 0; i < jsonArrayItems.length(); i++) {
                            JSONObject jo=jsonArrayItems.getJSONObject(i);

                            JSONArray jsonArrayStaffs=jo.getJSONArray("staffs");
                            // Each service's staff list is replaced wholesale; staff fields
                            // missing from the response keep the Barber defaults.
                            modelBooking.services.get(i).barbers.clear();
                            for (int th = 0; th < jsonArrayStaffs.length(); th++) {
                                JSONObject jos=jsonArrayStaffs.getJSONObject(th);
                                Barber barber=new Barber();
                                if(jos.has("id"))
                                    barber.id=jos.getInt("id");
                                if (jos.has("imageUrl"))
                                    barber.imgUrl=jos.getString("imageUrl");
                                if (jos.has("fullName"))
                                    barber.name=jos.getString("fullName");
                                if (jos.has("jobTitle"))
                                    barber.jobTitle=jos.getString("jobTitle");
                                modelBooking.services.get(i).barbers.add(barber);
                            }
                            // Slots sit under times.items; each service's slot list is replaced
                            // wholesale.
                            JSONArray jsonArrayTime=jo.getJSONObject("times").getJSONArray("items");
                            modelBooking.services.get(i).times.clear();
                            for (int th = 0; th < jsonArrayTime.length(); th++) {
                                JSONObject jos=jsonArrayTime.getJSONObject(th);
                                Time time=new Time();
                                if (jos.has("time")){
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
                                        Date date  = sdf.parse(jos.getString("time"));
                                        // Server times arrive as HH:mm:ss and are stored as
                                        // zero-padded HH:mm: hour 9, minute 5 gives "09:05".
                                        time.time=(date.getHours()<10?"0"+date.getHours():date.getHours()) + ":" + ((date.getMinutes()<10)?"0"+date.getMinutes():date.getMinutes());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (jos.has("staffIds")){
                                    JSONArray jsonArrayStaffIds=jos.getJSONArray("staffIds");
                                    for (int t = 0; t < jsonArrayStaffIds.length(); t++) {
                                        time.staffIds.add(String.valueOf(jsonArrayStaffIds.getInt(t)));
                                    }
                                }
                                modelBooking.services.get(i).times.add(time);
                            }
                        }
                        // setData() rebuilds tempModelBooking and redraws the three lists.
                        setData();
                        adapter.notifyDataSetChanged();
                        serviceAdapter.notifyDataSetChanged();
                    }else{
                        // A 403 shows the server's message; other failed statuses show nothing and
                        // only hide the loading panel.
                        if (response.code()==403){
                            JSONObject jsonObject=new JSONObject(String.valueOf(object));
                            Operations.showErrorDialog(jsonObject.getString("message"),getResources().getString(R.string.icon_attention),BookingActivity.this);
                        }
                    }
                }else{
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
            }
            loadingProgress.setVisibility(View.GONE);
            lnrError.setVisibility(View.GONE);

        }
    }
    /**
     * Sends the new appointment built from modelBooking, with barbers read from tempModelBooking
     * at the same index, to the create endpoint.
     */
    private class CreateAppointment extends AsyncTask {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                httpBase = new HttpBase();

                JSONObject jsonObject=new JSONObject();
                jsonObject.put("bizId",bizId);
                jsonObject.put("client",3);
                // The amount from the last invoice response.
                jsonObject.put("paymentAmount",paymentAmount);
                if (modelBooking.dayOfYear!=0)
                    jsonObject.put("dayOfYear",modelBooking.dayOfYear);
                if (modelBooking.dayOfWeek!=0)
                    jsonObject.put("dayOfWeek",modelBooking.dayOfWeek);
                // The note is sent only when it is not empty.
                if (!txtMessage.getText().toString().equals(""))
                    jsonObject.put("noteForBiz",txtMessage.getText().toString());
                JSONArray jsonArrayServices=new JSONArray();
                int index=-1;
                for (SalonService s:modelBooking.services) {
                    index++;
                    JSONObject jos=new JSONObject();
                    jos.put("serviceId",s.id);
                    jos.put("timePriceId",s.timePriceId);
                    // The first selected barber with a real id is sent as staffId; the "any
                    // barber" entry, id -1, leaves staffId out.
                    for (Barber b:tempModelBooking.services.get(index).barbers) {
                        if (b.isSelected){
                            if (b.id==-1){
                            }else{
                                jos.put("staffId",b.id);
                                break;
                            }
                        }
                    }
                    // The first service's start time is its selected slot; Time objects are shared
                    // with tempModelBooking, so the selection made in the lists is visible here.
                    if (index==0){
                        for (Time t :
                                s.times) {
                            if (t.isSelected){
                                jos.put("startTime",t.time);
                                break;
                            }
                        }
                    }
                    else{
                        // Later services take the service's first slot for "any barber", otherwise
                        // the selected barber's first slot.
                        for (Barber barber:tempModelBooking.services.get(index).barbers) {
                            if (barber.isSelected){
                                if (barber.id==-1){
                                    jos.put("startTime",s.times.get(0).time);
                                    break;
                                }else{
                                    jos.put("startTime",barber.barberTimes.get(0).startTime.toString());
                                    break;
                                }
                            }
                        }
                    }
                    jsonArrayServices.put(jos);
                }
                jsonObject.put("services",jsonArrayServices);

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder().url(httpBase.apiCreateAppointment).post(requestBody).build();
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                // Any 4xx or 5xx body is also returned so the server's message can be parsed.
                if (response.isSuccessful() || response.code() >= 400) {
                    return response.body().string();
                }
            }catch (Exception e){ }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            // The sending dialog is closed before either outcome is handled.
            showDialogSendInformation(false);
            try {

                if (response!= null) {
                    if (response.isSuccessful() && object != null) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(object));

                        // Home opens with the new appointment's id, then the payment URL opens
                        // when the server asks for payment.
                        Intent i=new Intent(BookingActivity.this,Home.class);
                        i.putExtra("status",2);
                        i.putExtra("appointmentId",jsonObject.getInt("id"));
                        startActivity(i);
                        boolean paymentRequired=jsonObject.getBoolean("paymentRequired");

                        if (paymentRequired){
                            Operations.gotoUrl(jsonObject.getString("paymentUrl"));
                        }

                    }else{
                        // For 400, 409, 403 and 402 the server's message is shown; any other
                        // status shows the generic connection error.
                        JSONObject jsonObject=new JSONObject(String.valueOf(object));
                        switch (response.code()){
                            case 400:
                                Operations.showErrorDialog(jsonObject.getString("message"),getResources().getString(R.string.icon_attention),BookingActivity.this);
                                break;
                            case 409:
                                Operations.showErrorDialog(jsonObject.getString("message"),getResources().getString(R.string.icon_attention),BookingActivity.this);
                                break;
                            case 403:
                                Operations.showErrorDialog(jsonObject.getString("message"),getResources().getString(R.string.icon_attention),BookingActivity.this);
                                break;
                            case 402:
                                Operations.showErrorDialog(jsonObject.getString("message"),getResources().getString(R.string.icon_attention),BookingActivity.this);
                                break;
                                default:
                                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);

                        }

                    }
                }else{
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
            }

        }
    }
    /**
     * Same as CreateAppointment, with the group id added, PUT instead of POST, and 406 handled
     * instead of 403.
     */
    private class UpdateAppointment extends AsyncTask {
        HttpBase httpBase;
        Response response;
        Request request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                httpBase = new HttpBase();

                JSONObject jsonObject=new JSONObject();
                jsonObject.put("groupId",modelDetail.groupId);
                jsonObject.put("bizId",bizId);
                jsonObject.put("client",3);
                jsonObject.put("paymentAmount",paymentAmount);
                if (modelBooking.dayOfYear!=0)
                    jsonObject.put("dayOfYear",modelBooking.dayOfYear);
                if (modelBooking.dayOfWeek!=0)
                    jsonObject.put("dayOfWeek",modelBooking.dayOfWeek);
                if (!txtMessage.getText().toString().equals(""))
                    jsonObject.put("noteForBiz",txtMessage.getText().toString());
                JSONArray jsonArrayServices=new JSONArray();
                int index=-1;
                for (SalonService s:modelBooking.services) {
                    index++;
                    JSONObject jos=new JSONObject();
                    jos.put("serviceId",s.id);
                    jos.put("timePriceId",s.timePriceId);
                    for (Barber b:tempModelBooking.services.get(index).barbers) {
                        if (b.isSelected){
                            if (b.id==-1){
                            }else{
                                jos.put("staffId",b.id);
                                break;
                            }
                        }
                    }
                    if (index==0){
                        // The first service's start time is taken from modelBooking.startTime
                        // instead of from the selected slot.
                        jos.put("startTime",modelBooking.startTime);
                    }
                    else{
                        for (Barber barber:tempModelBooking.services.get(index).barbers) {
                            if (barber.isSelected){
                                if (barber.id==-1){
                                    jos.put("startTime",s.times.get(0).time);
                                    break;
                                }else{
                                    jos.put("startTime",barber.barberTimes.get(0).startTime.toString());
                                    break;
                                }
                            }
                        }
                    }
                    jsonArrayServices.put(jos);
                }
                jsonObject.put("services",jsonArrayServices);

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                request = new Request.Builder().url(httpBase.apiUpdateAppointment).put(requestBody).build();
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful() || response.code() >= 400) {
                    return response.body().string();
                }
            }catch (Exception e){ }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            showDialogSendInformation(false);
            try {

                if (response!= null) {
                    if (response.isSuccessful() && object != null) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(object));

                        Intent i=new Intent(BookingActivity.this,Home.class);
                        i.putExtra("status",2);
                        i.putExtra("appointmentId",jsonObject.getInt("id"));
                        startActivity(i);
                        boolean paymentRequired=jsonObject.getBoolean("paymentRequired");

                        if (paymentRequired){
                            Operations.gotoUrl(jsonObject.getString("paymentUrl"));
                        }

                    }else{
                        JSONObject jsonObject=new JSONObject(String.valueOf(object));
                        switch (response.code()){
                            case 400:
                                Operations.showErrorDialog(jsonObject.getString("message"),getResources().getString(R.string.icon_attention),BookingActivity.this);
                                break;
                            case 409:
                                Operations.showErrorDialog(jsonObject.getString("message"),getResources().getString(R.string.icon_attention),BookingActivity.this);
                                break;
                            case 402:
                                Operations.showErrorDialog(jsonObject.getString("message"),getResources().getString(R.string.icon_attention),BookingActivity.this);
                                break;
                            case 406:
                                Operations.showErrorDialog(jsonObject.getString("message"),getResources().getString(R.string.icon_attention),BookingActivity.this);
                                break;
                            default:
                                Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
                                break;
                        }

                    }
                }else{
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),getResources().getString(R.string.icon_error_connection),BookingActivity.this);
            }

        }
    }
    /**
     * Requires a selected barber and a selected slot for the first service, then writes every
     * service's start time into modelBooking.
     */
    private boolean isValidData(){
        boolean anySelected=false;
        for (Barber b:tempModelBooking.services.get(0).barbers) {
            if (b.isSelected){
                anySelected=true;
                break;
            }
        }
        if (!anySelected){
            Toast.makeText(this,getResources().getString(R.string.error_select_barber),Toast.LENGTH_LONG).show();
            return false;
        }
        anySelected=false;
        for (Time t:tempModelBooking.services.get(0).times) {
            if (t.isSelected){
                anySelected=true;
                break;
            }
        }
        if (!anySelected){
            Toast.makeText(this,getResources().getString(R.string.error_select_time),Toast.LENGTH_LONG).show();
            return false;
        }
        // The chosen first slot becomes the first service's start time, which the loop below
        // chains from.
        for (Time t:tempModelBooking.services.get(0).times) {
            if (t.isSelected){
                modelBooking.services.get(0).startTime=t.time;
                break;
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

        try {

            // each following service starts when the previous one ends
            for (int i = 1; i < modelBooking.services.size(); i++) {
                // Each following service starts when the previous one ends: a start of 09:30 (570
                // min) with 45 min gives 615 min, so 10:15.
                Date date = sdf.parse(modelBooking.services.get(i-1).startTime);
                int startTime=date.getHours()*60+date.getMinutes();
                int duration=modelBooking.services.get(i-1).duration;
                Date d = new Date();
                int endTime=(startTime+duration);
                // A chain past midnight wraps around: 1500 minutes sets hour 25, which formats as
                // 01:00.
                d.setHours(endTime/60);
                d.setMinutes(endTime%60);
                d.setSeconds(0);
                String finalDate = new SimpleDateFormat("HH:mm", Locale.US).format(d);
                modelBooking.services.get(i).startTime=finalDate;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return true;

    }
    /**
     * Opens AddAnotherService with the business, the catalog and the whole current modelBooking;
     * the returned model replaces it in onActivityResult.
     */
    private void gotoAnotherService(){
        Intent goAddService=new Intent(getApplicationContext(),AddAnotherService.class);
        goAddService.putExtra("bizId",bizId);
        if (fromChange)
            goAddService.putExtra("groupId",modelDetail.groupId);
        goAddService.putExtra("groupServiceList",groupServiceList);
        goAddService.putExtra("modelBooking",modelBooking);
        startActivityForResult(goAddService,REQUEST_ADD_SERVICE);
        overridePendingTransition(R.anim.enter,R.anim.exit);
    }
    private void gotoActivityStaff(int position){
        Intent intent=new Intent(BookingActivity.this,SelectBarber.class);
        intent.putExtra("position",position);
        // SelectBarber receives every display service and the row index, and returns the chosen
        // barber under REQUEST_GET_STAFF.
        intent.putParcelableArrayListExtra("services",tempModelBooking.services);
        startActivityForResult(intent,REQUEST_GET_STAFF);
        overridePendingTransition(R.anim.enter,R.anim.exit);
    }
}
