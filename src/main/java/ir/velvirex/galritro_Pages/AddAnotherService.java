/*
 * Shows a searchable list of salon services grouped under sticky headers, and adds a chosen
 * service to a booking passed in by the caller. The groups arrive in the Intent and are flattened
 * into salonServices, one header row per group followed by its services, and that list backs
 * ServiceAdapter. Typing in the search box rebuilds salonServices after a half-second pause.
 * Tapping a service's add button shows a blocking progress dialog and posts the booking's current
 * services plus the chosen one to the server. GetStaffList then parses the staff and times for
 * each service into tempModelBooking, and checkForAddService appends the new service to
 * modelBooking and returns the booking to the caller.
 */
package ir.velvirex.galritro_Pages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.ListView.StickHeaderItemDecoration;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.Barber;
import ir.velvirex.galritro_Model.GroupServices;
import ir.velvirex.galritro_Model.ModelBooking;
import ir.velvirex.galritro_Model.SalonService;
import ir.velvirex.galritro_Model.Time;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs the Intent extras "bizId", "groupId", "groupServiceList" and "modelBooking"; the booking
 * must be present and hold at least one service, because initValue and initList dereference both
 * without checks.
 */
public class AddAnotherService extends AppCompatActivity implements View.OnClickListener {

    RecyclerView recyclerView;
    EditText editText;
    TextView back, cancel;
    View view;
    LinearLayout loadingProgress, lnrError;

    /**
     * Both default to -1 when the extra is missing; a groupId of -1 leaves "groupId" out of the
     * request body.
     */
    int bizId, groupId;

    /**
     * The unfiltered groups from the Intent; every search starts again from this list.
     */
    ArrayList<GroupServices> groupServiceList = new ArrayList<>();
    /**
     * Working copies of the groups, rebuilt on each search run and then trimmed by the filter.
     */
    ArrayList<GroupServices> tempGroupServiceList = new ArrayList<>();
    /**
     * Flat list that every adapter instance reads: a section row (isSection true) for each group,
     * followed by that group's services.
     */
    ArrayList<SalonService> salonServices = new ArrayList<>();

    /**
     * modelBooking is the caller's booking, changed and sent back on success; tempModelBooking
     * holds what the server's last reply parsed into.
     */
    ModelBooking modelBooking, tempModelBooking;
    ArrayList<Time> times = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.activity_add_new_service);
        // The order matters: initValue uses the views found here, initList needs the lists filled
        // by initValue, and initSearchMethod wires listeners onto views that must already exist.
        findView();
        initValue();
        initList();
        initSearchMethod();
        initDialogSendInformation();
    }

    private void findView() {
        recyclerView = findViewById(R.id._rc_Services);
        editText = findViewById(R.id.edit_text);
        back = findViewById(R.id.back);
        cancel = findViewById(R.id.cancel);
        view = findViewById(R.id.view);
        loadingProgress = findViewById(R.id.LoadingProgress);
        lnrError = findViewById(R.id._Linear_Error);
    }

    private void initValue() {
        this.bizId = getIntent().getIntExtra("bizId", -1);
        this.groupId = getIntent().getIntExtra("groupId", -1);
        // Only this list is read for building the rows; the activity fails on the next steps if
        // the extra is missing.
        this.groupServiceList = getIntent().getParcelableArrayListExtra("groupServiceList");

        this.modelBooking = getIntent().getParcelableExtra("modelBooking");
        this.tempModelBooking = new ModelBooking();
        // Kept when the server's reply leaves the day fields out.
        this.tempModelBooking.dayOfYear = modelBooking.dayOfYear;
        this.tempModelBooking.dayOfWeek = modelBooking.dayOfWeek;

        // Turning horizontal scrolling off lets the search text wrap instead of scrolling
        // sideways.
        editText.setHorizontallyScrolling(false);
        back.setOnClickListener(this);
    }

    private void initList() {
        // Reads the first booked service, so modelBooking.services must not be empty here.
        this.times.addAll(modelBooking.services.get(0).times);
        // Flattens groups into rows. Example: group A with services a1 and a2, and group B with
        // b1, gives [A, a1, a2, B, b1], with finalRow set on a2 and b1.
        for (int i = 0; i < groupServiceList.size(); i++) {
            SalonService salonService = new SalonService();
            salonService.name = groupServiceList.get(i).name;
            salonService.isSection = true;
            salonService.id = groupServiceList.get(i).id;
            salonServices.add(salonService);

            for (int j = 0; j < groupServiceList.get(i).salonServiceList.size(); j++) {
                // finalRow marks the last service in each group, so onBindViewHolder hides the
                // divider under it.
                groupServiceList.get(i).salonServiceList.get(j).finalRow = (j == groupServiceList.get(i).salonServiceList.size() - 1);
                salonServices.add(groupServiceList.get(i).salonServiceList.get(j));
            }
        }

        ServiceAdapter serviceAdapter = new ServiceAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(serviceAdapter);
        // The decoration asks the adapter, through StickyHeaderInterface, which row heads each
        // item and how to draw it.
        recyclerView.addItemDecoration(new StickHeaderItemDecoration(serviceAdapter));
    }

    private void initSearchMethod() {
        // Created on the main thread in onCreate, so the search runnable also runs on the main
        // thread and can touch the views.
        Handler handler = new Handler();
        // Rebuilds the list, keeping only services whose name contains the search text
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each group is copied into a new GroupServices whose list gets the same
                // SalonService objects; removals only touch the copy's list, but finalRow below is
                // still written on the shared service objects.
                tempGroupServiceList.clear();
                for (int i = 0; i < groupServiceList.size(); i++) {
                    GroupServices groupServices = new GroupServices();
                    groupServices.name = groupServiceList.get(i).name;
                    groupServices.id = groupServiceList.get(i).id;
                    groupServices.salonServiceList.addAll(groupServiceList.get(i).salonServiceList);
                    tempGroupServiceList.add(groupServices);
                }

                // The filter applies only when the trimmed text has two or more characters; empty
                // text or a single character shows every group. The match is a case-sensitive
                // substring test on the service name.
                if (String.valueOf(editText.getText()).trim().length() > 1) {
                    for (int i = 0; i < tempGroupServiceList.size(); i++) {
                        for (int j = 0; j < tempGroupServiceList.get(i).salonServiceList.size(); j++) {
                            if (!tempGroupServiceList.get(i).salonServiceList.get(j).name.contains(String.valueOf(editText.getText()).trim())) {
                                tempGroupServiceList.get(i).salonServiceList.remove(j);
                                // Stepping j back after a removal makes the loop test the element
                                // that moved into slot j. Example: with [x, y] and x removed, y
                                // moves to 0, and j returns to 0 to check it.
                                j--;
                            }
                        }
                        // A group left with no matching services is dropped, and i steps back for
                        // the same reason as j above.
                        if (tempGroupServiceList.get(i).salonServiceList.isEmpty()) {
                            tempGroupServiceList.remove(i);
                            i--;
                        }
                    }
                }

                // Rebuilds the rows exactly as initList does, but from the filtered copies,
                // clearing the same list object the adapters read.
                salonServices.clear();
                for (int i = 0; i < tempGroupServiceList.size(); i++) {
                    SalonService salonService = new SalonService();
                    salonService.name = tempGroupServiceList.get(i).name;
                    salonService.isSection = true;
                    salonService.id = tempGroupServiceList.get(i).id;
                    salonServices.add(salonService);

                    for (int j = 0; j < tempGroupServiceList.get(i).salonServiceList.size(); j++) {
                        tempGroupServiceList.get(i).salonServiceList.get(j).finalRow = (j == tempGroupServiceList.get(i).salonServiceList.size() - 1);
                        salonServices.add(tempGroupServiceList.get(i).salonServiceList.get(j));
                    }
                }

                // A fresh adapter makes the RecyclerView rebind every row. Each adapter instance
                // reads the shared salonServices, so the decoration built with the first adapter
                // still sees the rebuilt rows.
                ServiceAdapter serviceAdapter = new ServiceAdapter();
                recyclerView.setAdapter(serviceAdapter);
            }
        };

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text goes through the TextWatcher, so the full list comes back
                // after the usual delay.
                editText.setText("");
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Removing any pending run here and in onTextChanged, then posting a new one in
                // afterTextChanged, makes the search run only once typing has paused for 500 ms.
                handler.removeCallbacks(runnable);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(runnable);
                // The clear button is shown only while the text has non-blank content.
                if (s.toString().trim().length() > 0) {
                    cancel.setVisibility(View.VISIBLE);
                } else {
                    cancel.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                handler.postDelayed(runnable, 500);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
            // Plays the reverse transition after closing; onBackPressed also routes through here.
            overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
        }
    }

    public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickHeaderItemDecoration.StickyHeaderInterface {

        /**
         * Three row kinds: a service, a group header, and a section row whose id is -1, which is
         * shown as an empty view.
         */
        private final int TYPE_SERVICE = 0;
        private final int TYPE_GROUP = 1;
        private final int TYPE_EMPTY = 2;

        @Override
        public int getItemViewType(int position) {
            // A section row with id -1 gets the empty layout; any other section row is a group
            // header.
            if (!salonServices.get(position).isSection)
                return TYPE_SERVICE;
            else if (salonServices.get(position).isSection && salonServices.get(position).id == -1)
                return TYPE_EMPTY;
            else
                return TYPE_GROUP;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_SERVICE:
                    return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_services_barber_list, parent, false));
                case TYPE_GROUP:
                    return new MyViewHolder2(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_group_list, parent, false));
                case TYPE_EMPTY:
                    return new MyViewHolder3(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            // TYPE_EMPTY rows need no binding, since their layout shows no data.
            switch (getItemViewType(position)) {
                case TYPE_SERVICE:
                    MyViewHolder myViewHolder = (MyViewHolder) holder;

                    myViewHolder.name.setText(Operations.ReplaceNumEnToFa(salonServices.get(position).name));
                    myViewHolder.appointment.setText(getResources().getString(R.string.text_add));

                    // The duration goes into the duration_minute resource string and is parsed as
                    // HTML; the result is appended to the price text in each branch below.
                    Spanned min = Html.fromHtml(String.format(getResources().getString(R.string.duration_minute), Operations.ReplaceNumEnToFa(String.valueOf(salonServices.get(position).duration))));

                    // priceType 1 shows the formatted price, 2 shows the label from
                    // Operations.getPriceTypeName, and 3 shows the price through the
                    // starting-price string. Any other value sets no text on priceAndTime.
                    switch (salonServices.get(position).priceType) {
                        case 1:
                            String price = String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman), Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(salonServices.get(position).price))))));
                            // Price and duration are joined with a separator character between
                            // spaces.
                            myViewHolder.priceAndTime.setText(Operations.ReplaceNumEnToFa(price) + " \u060c " + min);
                            break;
                        case 2:
                            String priceTypeName = Operations.getPriceTypeName(salonServices.get(position).priceType);
                            myViewHolder.priceAndTime.setText(Operations.ReplaceNumEnToFa(priceTypeName) + " \u060c " + min);
                            break;
                        case 3:
                            String startingPrice = String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman_start_from), Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(salonServices.get(position).price))))));
                            myViewHolder.priceAndTime.setText(Operations.ReplaceNumEnToFa(startingPrice) + " \u060c " + min);
                            break;
                    }

                    // The position captured at bind time is what getData and GetStaffList later
                    // use to index salonServices.
                    myViewHolder.appointment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getData(position);
                        }
                    });

                    // Hiding the divider under the last service in a group keeps a line from
                    // appearing just before the next header.
                    if (salonServices.get(position).finalRow)
                        myViewHolder.view.setVisibility(View.INVISIBLE);
                    else
                        myViewHolder.view.setVisibility(View.VISIBLE);
                    break;
                case TYPE_GROUP:
                    MyViewHolder2 myViewHolder2 = (MyViewHolder2) holder;

                    myViewHolder2.groupName.setText(Operations.ReplaceNumEnToFa(salonServices.get(position).name));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return salonServices.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name, priceAndTime, appointment;
            public View view;

            public MyViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                priceAndTime = itemView.findViewById(R.id.price_and_time);
                appointment = itemView.findViewById(R.id.appoint);
                view = itemView.findViewById(R.id.view);

                name.setTypeface(Operations.sans);
                priceAndTime.setTypeface(Operations.sans);
                appointment.setTypeface(Operations.sans);
            }
        }

        public class MyViewHolder2 extends RecyclerView.ViewHolder {

            TextView groupName;

            public MyViewHolder2(View view) {
                super(view);

                groupName = view.findViewById(R.id.name);
                groupName.setTypeface(Operations.sans);
            }
        }

        public class MyViewHolder3 extends RecyclerView.ViewHolder {

            public MyViewHolder3(View view) {
                super(view);
            }
        }

        @Override
        public int getHeaderPositionForItem(int itemPosition) {
            // Walks backward from itemPosition to the nearest section row. Example: with [H, s, s,
            // H, s], item 4 gives 3 and item 2 gives 0; if no section row is found, 0 is returned.
            int headerPosition = 0;
            int position = itemPosition;
            do {
                if (this.isHeader(position)) {
                    headerPosition = position;
                    break;
                }
                position -= 1;
            } while (position >= 0);
            return headerPosition;
        }

        @Override
        public int getHeaderLayout(int headerPosition) {
            // The sticky header uses the same layout choice as getItemViewType, so an id of -1
            // draws the empty view.
            if (salonServices.get(headerPosition).id == -1)
                return R.layout.empty_view;
            else
                return R.layout.row_group_list;
        }

        @Override
        public void bindHeaderData(View header, int headerPosition) {
            // Only real group headers get a title; the empty layout is left as inflated.
            if (salonServices.get(headerPosition).id != -1) {
                TextView title = header.findViewById(R.id.name);
                title.setTypeface(Operations.sans);
                title.setText(Operations.ReplaceNumEnToFa(salonServices.get(headerPosition).name));
            }
        }

        @Override
        public boolean isHeader(int itemPosition) {
            return salonServices.get(itemPosition).isSection;
        }
    }

    /**
     * Built once in onCreate and reused for every request; showDialogSendInformation shows or
     * hides it.
     */
    Dialog dialogSendInformation;

    private void initDialogSendInformation() {
        dialogSendInformation = new Dialog(this);
        dialogSendInformation.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSendInformation.setContentView(R.layout.dialog_send_information);
        TextView title = dialogSendInformation.findViewById(R.id.titr);
        TextView icon = dialogSendInformation.findViewById(R.id.icon);
        TextView button = dialogSendInformation.findViewById(R.id.button);
        CardView buttonLinear = dialogSendInformation.findViewById(R.id.buttonLinear);
        ProgressBar progress = dialogSendInformation.findViewById(R.id.Progress);
        // Starts in the loading state, with the progress bar shown and the icon hidden.
        progress.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);

        title.setTypeface(Operations.sans);
        icon.setTypeface(Operations.styley);
        button.setTypeface(Operations.sans);

        button.setText(getResources().getString(R.string.close));
        title.setText(getResources().getString(R.string.sending_details));

        // Consumes every key so the dialog cannot be dismissed by the user
        dialogSendInformation.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.getAction();
                }
                return true;
            }
        });

        // With the button hidden, the key listener consuming keys and outside touches ignored, the
        // dialog can be closed only by showDialogSendInformation(false).
        buttonLinear.setVisibility(View.GONE);

        title.setPadding((int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp),
                (int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp));

        this.dialogSendInformation.setCanceledOnTouchOutside(false);

        // A transparent window background lets the dialog layout's own shape show.
        dialogSendInformation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the dialog at once, then checks connectivity after 400 ms. If connected, GetStaffList
     * runs on the thread pool executor; if not, the dialog closes after another 1000 ms with no
     * message.
     */
    private void getData(final int position) {
        // Show the loading dialog
        showDialogSendInformation(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(AddAnotherService.this)) {
                    GetStaffList getStaffList = new GetStaffList(position);
                    getStaffList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Hide the loading dialog
                            showDialogSendInformation(false);
                        }
                    }, 1000);
                }
            }
        }, 400);
    }

    private void showDialogSendInformation(boolean visible) {
        // Guards calls made before initDialogSendInformation has run.
        if (dialogSendInformation == null)
            return;
        if (visible)
            dialogSendInformation.show();
        else
            dialogSendInformation.dismiss();
    }

    /**
     * onPreExecute builds the request on the main thread, doInBackground runs it, and
     * onPostExecute parses the reply on the main thread; position is the selected row in
     * salonServices.
     */
    private class GetStaffList extends AsyncTask {

        HttpBase httpBase;
        Response response;
        Request request;
        int position;

        GetStaffList(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If building the body or request throws, the exception is dropped and request stays
            // unset.
            try {
                httpBase = new HttpBase();

                JSONObject mainObject = new JSONObject();

                mainObject.put("bizId", bizId);

                // Optional fields are sent only when set: groupId when it is not -1, startTime
                // when it is not null, and the day fields when they are not zero.
                if (groupId != -1)
                    mainObject.put("groupId", groupId);

                if (modelBooking.startTime != null)
                    mainObject.put("startTime", modelBooking.startTime);

                if (modelBooking.dayOfYear != 0)
                    mainObject.put("dayOfYear", modelBooking.dayOfYear);

                if (modelBooking.dayOfWeek != 0)
                    mainObject.put("dayOfWeek", modelBooking.dayOfWeek);

                JSONArray jsonArray = new JSONArray();
                // The array lists every service already in the booking, then the chosen one last.
                // Example: booked 12 and 15, chosen 20, gives serviceIds [12, 15, 20].
                for (SalonService servicesByUser : modelBooking.services) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("serviceId", servicesByUser.id);
                    jsonObj.put("timePriceId", servicesByUser.timePriceId);
                    jsonArray.put(jsonObj);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("serviceId", salonServices.get(position).id);
                jsonObject.put("timePriceId", salonServices.get(position).timePriceId);
                jsonArray.put(jsonObject);
                mainObject.put("services", jsonArray);

                // The body is sent as UTF-8 JSON to httpBase.apiListForService.
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mainObject.toString());

                request = new Request.Builder()
                        .url(httpBase.apiListForService)
                        .post(requestBody)
                        .build();
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // A blocking call, allowed here because doInBackground runs off the main thread.
                response = httpBase.mClient.newCall(request).execute();

                // The body is returned on success and on a 403 (its message). response is kept
                // either way so onPostExecute can read the status code.
                if (response.isSuccessful() || response.code() == 403) {
                    return response.body().string();
                }
            } catch (Exception e) {

            }
            // Null means there is no usable body: the call threw, or the status was neither
            // success nor 403.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The dialog closes before any result handling, so it also closes on errors.
            showDialogSendInformation(false);

            // A null response means the call never completed, and this is reported as a connection
            // error.
            if (response != null) {
                try {
                    if (response.isSuccessful() && o != null) {
                        // Cleared so the services built below hold only this reply's items.
                        tempModelBooking.services.clear();
                        JSONObject jsonObjectGlobal = new JSONObject(String.valueOf(o));

                        // The day fields change only when the reply includes them; otherwise the
                        // booking's own values kept in initValue remain.
                        if (jsonObjectGlobal.has("dayOfYear")) {
                            tempModelBooking.dayOfYear = jsonObjectGlobal.getInt("dayOfYear");
                        }

                        if (jsonObjectGlobal.has("dayOfWeek")) {
                            tempModelBooking.dayOfWeek = jsonObjectGlobal.getInt("dayOfWeek");
                        }

                        // Each item becomes one SalonService holding only staff and times;
                        // checkForAddService fills the rest for the last one.
                        JSONArray items = jsonObjectGlobal.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            JSONArray jsonArray = item.getJSONArray("staffs");
                            SalonService service = new SalonService();
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(j);

                                Barber barber = new Barber();

                                // Any missing staff key leaves that Barber field at its default.
                                if (jsonObject.has("id")) {
                                    barber.id = jsonObject.getInt("id");
                                }

                                if (jsonObject.has("imageUrl")) {
                                    barber.imgUrl = jsonObject.getString("imageUrl");
                                }

                                if (jsonObject.has("fullName")) {
                                    barber.name = jsonObject.getString("fullName");
                                }

                                if (jsonObject.has("jobTitle")) {
                                    barber.jobTitle = jsonObject.getString("jobTitle");
                                }

                                service.barbers.add(barber);
                            }

                            JSONObject timesObject = item.getJSONObject("times");

                            JSONArray timeItems = timesObject.getJSONArray("items");
                            for (int j = 0; j < timeItems.length(); j++) {
                                JSONObject timeItem = timeItems.getJSONObject(j);

                                Time time = new Time();

                                if (timeItem.has("time")) {
                                    try {
                                        // Turns "HH:mm:ss" into zero-padded "HH:mm". Example:
                                        // "09:05:00" gives "09:05". If parsing fails, time.time
                                        // stays unset, but the Time is still added.
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
                                        Date date = sdf.parse(timeItem.getString("time"));
                                        time.time = (date.getHours() < 10 ? "0" + date.getHours() : date.getHours())
                                                + ":" + (date.getMinutes() < 10 ? "0" + date.getMinutes() : date.getMinutes());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // staffIds is required: getJSONArray throws when it is missing,
                                // and the outer catch then shows the connection error dialog.
                                JSONArray staffIds = timeItem.getJSONArray("staffIds");
                                for (int k = 0; k < staffIds.length(); k++) {
                                    time.staffIds.add(String.valueOf(staffIds.getInt(k)));
                                }

                                service.times.add(time);
                            }

                            tempModelBooking.services.add(service);
                        }

                        checkForAddService(position);
                    } else if (response.code() == 403) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(o));
                        Operations.showErrorDialog(jsonObject.getString("message"), getResources().getString(R.string.icon_attention), AddAnotherService.this);
                    }
                } catch (Exception e) {
                    // Any parse or lookup error in the reply, including one thrown by
                    // checkForAddService, ends here as a connection error.
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), AddAnotherService.this);
                }
            } else {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error), getResources().getString(R.string.icon_error_connection), AddAnotherService.this);
            }
        }
    }

    /**
     * Treats the reply's last service as the chosen one, matching its last place in the request.
     * An empty items array makes the last-index lookup throw, which GetStaffList's catch reports
     * as a connection error.
     */
    private void checkForAddService(int position) {
        // A service with no free times is not added, and the activity stays open after the
        // message.
        if (tempModelBooking.services.get(tempModelBooking.services.size() - 1).times.isEmpty()) {
            Operations.showErrorDialog(getResources().getString(R.string.for_this_service_not_have_time), getResources().getString(R.string.icon_attention), AddAnotherService.this);
            return;
        }

        // The reply carries only staff and times, so the chosen row's id, name, price, price type,
        // duration, timePriceId and prepayment are copied onto it.
        tempModelBooking.services.get(tempModelBooking.services.size() - 1).id = salonServices.get(position).id;
        tempModelBooking.services.get(tempModelBooking.services.size() - 1).name = salonServices.get(position).name;
        tempModelBooking.services.get(tempModelBooking.services.size() - 1).price = salonServices.get(position).price;
        tempModelBooking.services.get(tempModelBooking.services.size() - 1).priceType = salonServices.get(position).priceType;
        tempModelBooking.services.get(tempModelBooking.services.size() - 1).duration = salonServices.get(position).duration;
        tempModelBooking.services.get(tempModelBooking.services.size() - 1).timePriceId = salonServices.get(position).timePriceId;
        tempModelBooking.services.get(tempModelBooking.services.size() - 1).prepayment = salonServices.get(position).prepayment;

        // The same object is added, so both bookings' service lists refer to it.
        modelBooking.services.add(tempModelBooking.services.get(tempModelBooking.services.size() - 1));

        // These overwrite the booking's day fields. When the response left them out,
        // tempModelBooking still holds the booking's own values.
        modelBooking.dayOfYear = tempModelBooking.dayOfYear;
        modelBooking.dayOfWeek = tempModelBooking.dayOfWeek;

        // The updated booking goes back under the same "modelBooking" key the caller sent it in.
        setResult(RESULT_OK, new Intent().putExtra("modelBooking", modelBooking));

        finish();
        overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs the back button's click after the default back handling, so the reverse transition
        // from onClick is played.
        back.callOnClick();
    }
}
