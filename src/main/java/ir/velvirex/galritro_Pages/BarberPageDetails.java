/*
 * Shows one salon's details page inside a pager. It loads the salon's JSON by id and fills the
 * header, reviews, rating, descriptions, staff list, phone, weekly working hours and social-link
 * icons. It also drives a small map that can be expanded to full screen, where the user can pick
 * an origin and open a directions link. onCreateView inflates the layout once and then runs
 * findView, initValue and the two list setups in that order. It also registers a
 * GetBarberPageDetailsAsync in the shared tab list. The barbers and salonTimes lists belong to the
 * fragment and are refilled in place, and the adapters read them directly. The map's stage is held
 * in the visibility of linearDetails and linearPointer, in originMarkers and in the text of
 * navigation.
 */
package ir.velvirex.galritro_Pages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.MapView.WorkaroundMapFragment;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.Barber;
import ir.velvirex.galritro_Model.BarberTime;
import ir.velvirex.galritro_Model.DTime;
import ir.velvirex.galritro_Model.SalonTime;
import ir.velvirex.galritro_Model.Tab;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment itself listens for clicks only on the retry card and the comments row, which
 * initValue registers. Every other view gets its own anonymous listener.
 */
public class BarberPageDetails extends Fragment implements View.OnClickListener {


    /**
     * These header and section views are all styled in initValue and filled from the response in
     * onPostExecute.
     */
    private TextView txtAddressName, txtBarberName, txtSaloonPhone, _Txt_Social_Title, _Txt_Contact_Number_Title, _Txt_Contact_Title,
            _Txt_Arrow_Review, _Txt_Staff_Title, txtReview, _Txt_Score, txtDescription;
    private Button btnCall;

    private TextView txtWorkingHourDescription;
    /**
     * Divider shown and hidden together with txtWorkingHourDescription, so the section never shows
     * a line without its text.
     */
    View descriptionOfWorkingView;

    private TextView _Txt_Phone_Icon;
    private RecyclerView salonTimeList;
    public RelativeLayout tabRelative;
    private Toolbar toolbar;
    private SimpleRatingBar ratingBar;
    private NestedScrollView scrollView;
    /**
     * Read by SalonTimeAdapter through the outer instance. onPostExecute clears it, refills it and
     * sorts it by day before notifying, so the adapter never needs a new list.
     */
    private List<SalonTime> salonTimes = new ArrayList<>();
    private RecyclerView.Adapter salonTimeAdapter;
    RecyclerView.Adapter barberAdapter;
    private RecyclerView barberList;
    View descriptionView, commentsView;
    private LinearLayout linearComments, _Linear_MapView;
    private FrameLayout rootFrameLayout;
    public Button btnPositioning;
    /**
     * Cached root view. onCreateView inflates only while this is null, so a second call returns
     * the same tree without re-running setup or adding another tab entry.
     */
    private View v;
    CircleImageView logo;
    /**
     * The same list object is handed to BarberAdapter. It must be cleared and refilled rather than
     * replaced, or the adapter would keep showing the old list.
     */
    ArrayList<Barber> barbers = new ArrayList<>();
    /**
     * Copied from the host BarberPage in initValue and appended to the request URL in
     * GetBarberPageDetailsAsync.
     */
    int salonId;
    LinearLayout linearSocialNetworks, linearSocialNetworkTitle, linearStaffs;
    DisplayMetrics displayMetrics;
    public FrameLayout frameLayout;
    ImageView pointerSelect;
    TextView navigation;
    public LinearLayout linearDetails;
    public RelativeLayout myLocationRelative;
    /**
     * Starts as Operations.DEFAULT_LOCATION and is replaced by the server's latitude and
     * longitude. It is the map centre, the destination marker position and the destination of the
     * directions link.
     */
    public LatLng location;
    /**
     * Null until the getMapAsync callback in onPostExecute assigns it. The map listeners and
     * closeMap dereference it, so they are only reached after that callback.
     */
    public GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    String phoneNumber;
    /**
     * Inflated marker layouts that are never attached. Operations.createDrawableFromView turns
     * each into a bitmap for a marker icon, so their content must be set before each MarkerOptions
     * is built.
     */
    View destinationMarker;
    View originMarker;
    /**
     * Each of these lists holds at most one marker, because every add first removes and deletes
     * the marker at index 0. allMarkers is rebuilt from both lists before it is used to compute
     * map bounds.
     */
    ArrayList<Marker> destinationMarkers = new ArrayList<>();
    ArrayList<Marker> originMarkers = new ArrayList<>();
    ArrayList<Marker> allMarkers = new ArrayList<>();

    /**
     * With this constructor tabs and viewPager stay null, so onCreateView skips registering a tab
     * entry.
     */
    public BarberPageDetails() {
        // Required empty public constructor
    }
    ArrayList<Tab> tabs;
    ViewPager viewPager;

    /**
     * Keeps references to the caller's tab list and pager; onCreateView adds to the list and a
     * click on the comments row moves the pager. When the framework recreates a fragment it uses
     * the no-argument constructor, so these two fields would then be null.
     */
    @SuppressLint("ValidFragment")
    public BarberPageDetails(ArrayList<Tab> tabs, ViewPager viewPager) {
        this.tabs = tabs;
        this.viewPager = viewPager;
    }

    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * The permission and settings request codes differ so their results can be told apart.
     */
    private final static int PERMISSIONS_REQUEST_MY_LOCATION = 2;
    /**
     * Zoom level for every newLatLngZoom call in this class.
     */
    public static final int DEFAULT_ZOOM = 15;
    /**
     * Passed to startResolutionForResult with the activity as host, so the result of the
     * location-settings dialog is delivered to the activity rather than to this fragment.
     */
    public static final int REQUEST_CHECK_SETTINGS = 3;
    /**
     * tryAgain, Error and loadingProgress form the loading, error and retry states that showError
     * and hideError switch between.
     */
    CardView tryAgain;
    LinearLayout Error;
    LinearLayout loadingProgress;

    /**
     * Must run after v is inflated. tabRelative and toolbar come from the activity's layout, so
     * the fragment must be attached to an activity that contains those ids.
     */
    private void findView() {

        txtAddressName = v.findViewById(R.id._Txt_Barber_Address);
        txtBarberName = v.findViewById(R.id._Txt_Barber_Name);
        _Txt_Phone_Icon = v.findViewById(R.id._Txt_Phone_Icon);
        _Txt_Arrow_Review = v.findViewById(R.id._Txt_arrow_reviews);
        salonTimeList = v.findViewById(R.id._salonTimeRecycler);
        txtSaloonPhone = v.findViewById(R.id._Txt_Saloon_Phone);
        _Txt_Social_Title = v.findViewById(R.id._Txt_Social_Title);
        tabRelative = getActivity().findViewById(R.id._Tab_Relative);
        toolbar = getActivity().findViewById(R.id.toolbar);
        btnCall = v.findViewById(R.id._Btn_Call);
        _Txt_Contact_Title = v.findViewById(R.id._Txt_Contact);
        _Txt_Staff_Title = v.findViewById(R.id._Txt_Titles);
        _Txt_Contact_Number_Title = v.findViewById(R.id._Txt_Contact_Number_Title);
        txtReview = v.findViewById(R.id._Txt_Reviews);
        _Txt_Score = v.findViewById(R.id._Txt_score);
        txtDescription = v.findViewById(R.id._Txt_Description);
        txtWorkingHourDescription = v.findViewById(R.id.description_of_working_hour);
        descriptionOfWorkingView = v.findViewById(R.id.view_description_of_working_hour);
        _Linear_MapView = v.findViewById(R.id._Linear_MapView);
        linearDetails = v.findViewById(R.id._Linear_Details);
        btnPositioning = v.findViewById(R.id._Btn_Positioning);
        scrollView = v.findViewById(R.id.ScrollView);
        ratingBar = v.findViewById(R.id._SaloonRate);
        barberList = v.findViewById(R.id.barberList);
        linearComments = v.findViewById(R.id.linear_comments);
        commentsView = v.findViewById(R.id.comments_view);
        descriptionView = v.findViewById(R.id.view_description);
        frameLayout = v.findViewById(R.id.frameLayout);
        rootFrameLayout = v.findViewById(R.id.frame);
        logo = v.findViewById(R.id.logo);
        navigation = v.findViewById(R.id.navigation_down);
        myLocationRelative = v.findViewById(R.id.my_location_relative);
        // linearPointer is declared next to btnPositionListener further down but is assigned here
        // with the other views.
        linearPointer = v.findViewById(R.id.linear_pointer_selected);
        pointerSelect = v.findViewById(R.id.pointerSelect);

        Error = v.findViewById(R.id._Linear_Error);
        loadingProgress = v.findViewById(R.id.LoadingProgress);
        tryAgain = v.findViewById(R.id.tryAgain);

        linearSocialNetworks = v.findViewById(R.id.linear_social_networks);
        linearSocialNetworkTitle = v.findViewById(R.id.social_link_linear);
        linearStaffs = v.findViewById(R.id.linear_staffs);
        // The cast requires the child map fragment to be a WorkaroundMapFragment, because
        // enableMap sets its touch listener.
        mapFragment = (WorkaroundMapFragment) this.getChildFragmentManager().findFragmentById(R.id.mapView);
    }

    /**
     * Must follow findView, because every view it touches is assigned there. It also reads the
     * salon id and prepares the location client that the my-location button uses later.
     */
    private void initValue() {

        btnPositioning.setTypeface(Operations.sans);
        _Txt_Phone_Icon.setTypeface(Operations.styley);
        _Txt_Contact_Number_Title.setTypeface(Operations.sans);
        _Txt_Contact_Title.setTypeface(Operations.sans);
        _Txt_Staff_Title.setTypeface(Operations.sans);
        txtDescription.setTypeface(Operations.sans);
        txtReview.setTypeface(Operations.sans);
        _Txt_Arrow_Review.setTypeface(Operations.styley);
        txtBarberName.setTypeface(Operations.sans_bold);
        txtAddressName.setTypeface(Operations.sans);
        _Txt_Score.setTypeface(Operations.sans);
        btnCall.setTypeface(Operations.sans);
        txtSaloonPhone.setTypeface(Operations.sans);
        _Txt_Social_Title.setTypeface(Operations.sans);

        // Inflated with rootFrameLayout only to get layout parameters; attachToRoot is false, so
        // the view is never shown and serves only as a bitmap source for the destination marker.
        destinationMarker = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_marker, rootFrameLayout, false);

        // A second, separate inflation, so the origin marker's image can change without touching
        // the destination marker's logo.
        originMarker = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_marker, rootFrameLayout, false);
        displayMetrics = getResources().getDisplayMetrics();
        // The host activity must be a BarberPage, or this cast throws a ClassCastException.
        salonId = ((BarberPage) getActivity()).salonId;


        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // The map falls back to this point until a response with coordinates arrives.
        location = Operations.DEFAULT_LOCATION;

        tryAgain.setOnClickListener(this);
        linearComments.setOnClickListener(this);
    }
    /**
     * The layout manager is horizontal with reverseLayout set to true, so the first barber is
     * drawn at the end side of the row and later ones follow towards the start.
     */
    private void initBarberList() {
        barberAdapter = new BarberAdapter(barbers, getActivity());
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
        barberList.setLayoutManager(horizontalLayoutManager);
        barberList.setAdapter(barberAdapter);
    }

    /**
     * Nested scrolling is turned off so this list moves with the outer NestedScrollView instead of
     * scrolling on its own.
     */
    private void initSalonTimeList() {
        salonTimeAdapter = new SalonTimeAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        salonTimeList.setLayoutManager(linearLayoutManager);
        salonTimeList.setAdapter(salonTimeAdapter);
        ViewCompat.setNestedScrollingEnabled(salonTimeList, false);
    }

    /**
     * Everything inside the null check runs once per fragment instance, however many times the
     * view is requested.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (v == null) {

            v = inflater.inflate(R.layout.barber_page_details, container, false);
            //Assign views and Initial them
            findView();
            initValue();
            initBarberList();
            initSalonTimeList();


            // The entry pairs index 2 with a new task instance in the caller's tab list. The
            // request itself is not started here.
            if (tabs != null) {
                //Assign Async Class to Tab item
                Tab tab = new Tab();
                tab.index = 2;
                tab.ref = new GetBarberPageDetailsAsync();
                tabs.add(tab);
            }
        }
        return v;
    }

    /**
     * Retry path. After a 400 ms delay on the main thread, a new task runs on the thread pool when
     * the device is connected. Offline, hideError shows the spinner and showError brings the error
     * back 1000 ms later, so a tap always gives visible feedback. For example, a tap at 0 ms shows
     * the spinner at 400 ms and the error again at 1400 ms.
     */
    private void getBarberPageDetails() {
        new Handler().postDelayed(new Runnable() {
            public void run() {

                //if there is Internet Connection do Run
                if (Connectivity.isConnected(getActivity())) {
                    // THREAD_POOL_EXECUTOR lets this request run next to other AsyncTasks instead
                    // of queueing behind them on the default serial executor.
                    new GetBarberPageDetailsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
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

    /**
     * Only the first result is checked, and that is fine location because it comes first in the
     * request made by the my-location listener. On a grant the stored click is replayed so the
     * location flow continues without another tap. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_MY_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            myLocationRelative.callOnClick();
        }
    }

    /**
     * tryAgain reloads the details; the comments row switches the pager to page 1.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tryAgain:


                getBarberPageDetails();

                break;
            case R.id.linear_comments:

                viewPager.setCurrentItem(1);
                break;

        }
    }

    /* Async call to get BarberPageDetails */
    private class GetBarberPageDetailsAsync extends AsyncTask {
        /**
         * The field keeps the OkHttp response so onPostExecute can tell a failed call (null) from
         * an HTTP error. The result parameter of onPostExecute carries only the body text.
         */
        Response response;
        HttpBase httpBase;
        Request request;

        /**
         * Runs on the main thread before the request. It builds the GET URL from the API base and
         * salonId and shows the spinner. If building fails, request stays null, the call in
         * doInBackground throws, and the task ends in showError.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                //get Request
                request = new Request.Builder()
                        .url(httpBase.apiGetBarberPageDetails + salonId)
                        .get()
                        .build();

                hideError();

            } catch (Exception e) {
                //this part is left blank intentionally


            }


        }

        /**
         * Returns the body as a string only for a 2xx response. For any other status it closes the
         * response and returns null, and any exception also gives null.
         */
        @Override
        protected Object doInBackground(Object[] object) {

            try {


                // execute blocks until the server answers, which is allowed here because
                // doInBackground runs off the main thread.
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    // Reading the body with string() consumes and closes it, so the body cannot be
                    // read again later.
                    return response.body().string();
                }
                response.close();


            } catch (Exception e) {


            }
            return null;
        }

        /**
         * Runs on the main thread. The error view is shown when the call threw, the status was not
         * 2xx, or the body was null. Any exception while parsing also shows it. workingHours is
         * read with getJSONArray, so a response without it ends in the error view even though
         * earlier fields were already filled.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {

                // this.response is the OkHttp response; the parameter named response is the body
                // string returned by doInBackground.
                if (this.response != null) {
                    if (this.response.isSuccessful() && response != null) {
                        final JSONObject jsonObject = new JSONObject(String.valueOf(response));

                        // isNull is true both for a missing key and for a JSON null, so an absent
                        // field leaves its view as it was.
                        if (!jsonObject.isNull("name")) {
                            txtBarberName.setText(Operations.ReplaceNumEnToFa(jsonObject.getString("name")));
                        }
                        if (!jsonObject.isNull("logo")) {
                            if (jsonObject.getString("logo") != null)
                                GlideApp.with(getActivity())
                                        .load(jsonObject.getString("logo"))
                                        .error(R.drawable.avatar_styley)
                                        .placeholder(R.drawable.avatar_styley)
                                        .into(logo);
                        }

                        // Shown only when both parts are present. For example, cityName "A" and
                        // addressStreet "B" give "A , B" before the digits are converted.
                        if (!jsonObject.isNull("cityName") && !jsonObject.isNull("addressStreet")) {
                            txtAddressName.setText(
                                    Operations.ReplaceNumEnToFa(
                                            jsonObject.getString("cityName")
                                                    + " , " +
                                                    jsonObject.getString("addressStreet")));
                        }
                        // A count above zero fills the customer_comments format string and renders
                        // it with Html.fromHtml. Zero shows the no-comments text. In both cases
                        // the comments row and its divider are made visible.
                        if (!jsonObject.isNull("reviewCount")) {
                            if (jsonObject.getInt("reviewCount") > 0) {
                                txtReview.setText(Html.fromHtml(String.format(getResources().getString(R.string.customer_comments),
                                        Operations.ReplaceNumEnToFa(String.valueOf(jsonObject.getInt("reviewCount"))))));
                            } else {
                                txtReview.setText(getResources().getString(R.string.there_is_no_comments));
                            }
                            linearComments.setVisibility(View.VISIBLE);
                            commentsView.setVisibility(View.VISIBLE);
                        }

                        if (!jsonObject.isNull("rate")) {
                            // The rating bar takes a float while the score text uses
                            // String.valueOf of the double. For example, a rate of 4.0 shows as
                            // "4.0" and 4.25 as "4.25".
                            ratingBar.setRating((float) jsonObject.getDouble("rate"));
                            _Txt_Score.setText(Operations.ReplaceNumEnToFa(String.valueOf(jsonObject.getDouble("rate"))));
                        }

                        // The about text and its divider are hidden both when the key is missing
                        // or null and when it holds an empty string.
                        if (!jsonObject.isNull("about")) {
                            if (!jsonObject.getString("about").equals("")) {
                                txtDescription.setText(Operations.ReplaceNumEnToFa(jsonObject.getString("about")));
                                txtDescription.setVisibility(View.VISIBLE);
                                descriptionView.setVisibility(View.VISIBLE);
                            } else {
                                txtDescription.setVisibility(View.GONE);
                                descriptionView.setVisibility(View.GONE);
                            }

                        } else {
                            txtDescription.setVisibility(View.GONE);
                            descriptionView.setVisibility(View.GONE);
                        }

                        // Same show-or-hide rule as the about section, applied to the working-hour
                        // note and its divider.
                        if (!jsonObject.isNull("workingHourDescription")) {
                            if (!jsonObject.getString("workingHourDescription").equals("")) {
                                txtWorkingHourDescription.setText(Operations.ReplaceNumEnToFa(jsonObject.getString("workingHourDescription")));
                                txtWorkingHourDescription.setVisibility(View.VISIBLE);
                                descriptionOfWorkingView.setVisibility(View.VISIBLE);
                            } else {
                                txtWorkingHourDescription.setVisibility(View.GONE);
                                descriptionOfWorkingView.setVisibility(View.GONE);
                            }

                        } else {
                            txtWorkingHourDescription.setVisibility(View.GONE);
                            descriptionOfWorkingView.setVisibility(View.GONE);
                        }

                        // The map is set up only when both coordinates are present; otherwise
                        // location keeps its default and no marker or map listener is installed.
                        if (!jsonObject.isNull("latitude") && !jsonObject.isNull("longitude")) {
                            location = new LatLng(
                                    jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));

                            // The callback arrives later on the main thread. jsonObject is final
                            // so the callback can read the logo from it.
                            mapFragment.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(final GoogleMap map) {
                                    googleMap = map;

                                    // A missing logo key throws here and leaves logoUrl null, so
                                    // asyncMap keeps the default avatar on the marker.
                                    String logoUrl = null;
                                    try {
                                        logoUrl = jsonObject.getString("logo");
                                    } catch (Exception ignored) {

                                    }
                                    asyncMap(logoUrl);
                                }
                            });
                        }




                        // Cleared before refilling so a repeated load replaces the staff list
                        // instead of appending to it.
                        barbers.clear();
                        if (!jsonObject.isNull("staffs")) {
                            JSONArray staffs = jsonObject.getJSONArray("staffs");
                            for (int i = 0; i < staffs.length(); i++) {
                                JSONObject staff = staffs.getJSONObject(i);

                                Barber barber = new Barber();
                                // Each staff field is optional and is copied only when present and
                                // not null.
                                if (!staff.isNull("id"))
                                    barber.id = staff.getInt("id");
                                if (!staff.isNull("fullName"))
                                    barber.name = staff.getString("fullName");
                                if (!staff.isNull("imageUrl"))
                                    barber.imgUrl = staff.getString("imageUrl");
                                if (!staff.isNull("jobTitle"))
                                    barber.jobTitle = staff.getString("jobTitle");


                                barbers.add(barber);
                            }
                        }


                        // Notifies after the list is complete, then hides the staff section when
                        // no staff came back.
                        barberAdapter.notifyDataSetChanged();
                        if (barbers.isEmpty()) {
                            linearStaffs.setVisibility(View.GONE);
                        } else {
                            linearStaffs.setVisibility(View.VISIBLE);
                        }

                        // The number is stored in a field that the dial listener reads when
                        // tapped. ACTION_DIAL only opens the dialer with the number filled in and
                        // needs no call permission. Without a phoneNumber the button gets no
                        // listener from this code.
                        if (!jsonObject.isNull("phoneNumber")) {
                            phoneNumber = jsonObject.getString("phoneNumber");
                            txtSaloonPhone.setText(Operations.ReplaceNumEnToFa(phoneNumber));
                            btnCall.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + phoneNumber));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }

                        // The pattern is HH:mm with Locale.US so digits parse the same on any
                        // device locale. For example, "09:30" parses to a Date whose getHours is 9
                        // and getMinutes is 30.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                        // Required: getJSONArray throws when the key is missing, and the catch
                        // below turns that into the error view.
                        final JSONArray workingHours = jsonObject.getJSONArray("workingHours");
                        salonTimes.clear();
                        for (int j = 0; j < workingHours.length(); j++) {
                            SalonTime salonTime = new SalonTime();
                            JSONObject timeJSonObject = workingHours.getJSONObject(j);
                            // A missing day leaves the SalonTime's day at whatever value its
                            // constructor set.
                            if (!timeJSonObject.isNull("day"))
                                salonTime.day = timeJSonObject.getInt("day");
                            if (!timeJSonObject.isNull("times")) {
                                JSONArray timesJsonArray = timeJSonObject.getJSONArray("times");
                                for (int k = 0; k < timesJsonArray.length(); k++) {
                                    JSONObject tempJSonObject = timesJsonArray.getJSONObject(k);
                                    BarberTime barberTime = new BarberTime();

                                    // startTime and endTime are required in every interval. A
                                    // missing or malformed value throws and the whole page goes to
                                    // the error view.
                                    Date date = sdf.parse(tempJSonObject.getString("startTime"));
                                    barberTime.startTime = new DTime(date.getHours(), date.getMinutes());

                                    date = sdf.parse(tempJSonObject.getString("endTime"));
                                    barberTime.endTime = new DTime(date.getHours(), date.getMinutes());


                                    salonTime.barberTimes.add(barberTime);
                                }

                            }
                            // A day with no times array is still added, with an empty barberTimes
                            // list, which SalonTimeAdapter shows as a holiday.
                            salonTimes.add(salonTime);
                        }
                        // Ascending by day number. For example, days 3, 1 and 2 become 1, 2, 3.
                        // Subtraction cannot overflow for small day values.
                        Collections.sort(salonTimes, new Comparator<SalonTime>() {
                            @Override
                            public int compare(final SalonTime object1, final SalonTime object2) {
                                return object1.day - object2.day;
                            }
                        });
                        salonTimeAdapter.notifyDataSetChanged();


                        // Removed first so a reload rebuilds the icons instead of stacking a
                        // second set.
                        linearSocialNetworks.removeAllViews();
                        if (!jsonObject.isNull("socialLinkList")) {
                            JSONArray socialLinkList = jsonObject.getJSONArray("socialLinkList");
                            // The title is only ever made visible here, never hidden.
                            if(socialLinkList.length()>0) {
                                linearSocialNetworkTitle.setVisibility(View.VISIBLE);
                            }

                            // ratio is the number of icons that fit across the screen. The
                            // densities cancel, leaving widthPixels divided by the item dimension
                            // in pixels. For example, 1080 px width with a 180 px item gives 6 per
                            // row. If the item were wider than the screen, ratio would be 0, the
                            // division below would throw, and the page would show the error view.
                            int ratio = (int) (displayMetrics.widthPixels / displayMetrics.density / (getResources().getDimension(R.dimen._60cdp) / displayMetrics.density));
                            int maxIndexInEachRow = ratio;
                            // A partial last row adds one row. For example, 14 links at 6 per row
                            // give 2 full rows plus a remainder of 2, so 3 rows.
                            int numberOfMainRows = socialLinkList.length() / ratio;
                            int remainder = socialLinkList.length() % ratio;
                            if (remainder > 0) {
                                numberOfMainRows += 1;
                            }

                            for (int row = 0; row < numberOfMainRows; row++) {
                                LinearLayout linearLayout = new LinearLayout(getActivity());
                                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                // Icons are right-aligned, so a short last row sits on the right
                                // edge.
                                linearLayout.setGravity(Gravity.RIGHT);
                                // Exclusive end index of this row. With 14 links and 6 per row,
                                // the rows cover indexes 0–5, 6–11 and 12–13, where the last end
                                // is 2*6+2=14.
                                int numberOfItemsInRow = row == numberOfMainRows - 1 && remainder > 0 ? row * maxIndexInEachRow + remainder : (row + 1) * maxIndexInEachRow;
                                for (int i = (row * maxIndexInEachRow); i < numberOfItemsInRow; i++) {
                                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.social_network_image, linearLayout, false);
                                    ImageView imageSocialNetwork = view.findViewById(R.id.image_social_network);

                                    JSONObject socialLink = socialLinkList.getJSONObject(i);
                                    // The key picks the icon. An unknown key matches no case, so
                                    // the view keeps the layout's default image but is still
                                    // clickable.
                                    switch (socialLink.getString("key")) {
                                        case "facebook":
                                            imageSocialNetwork.setImageResource(R.drawable.facebook);
                                            break;

                                        case "instagram":

                                            imageSocialNetwork.setImageResource(R.drawable.instagram);
                                            break;

                                        case "telegram":

                                            imageSocialNetwork.setImageResource(R.drawable.telegram);
                                            break;

                                        case "twitter":

                                            imageSocialNetwork.setImageResource(R.drawable.twitter);
                                            break;

                                        case "website":

                                            imageSocialNetwork.setImageResource(R.drawable.website);
                                            break;
                                    }


                                    // The listener keeps the JSON object and reads its value only
                                    // when tapped.
                                    setOnSocialNetWorkClick(imageSocialNetwork, socialLink);
                                    linearLayout.addView(view);
                                }
                                linearSocialNetworks.addView(linearLayout);
                            }

                        }


                        // The content is revealed only after every section has been filled without
                        // an exception.
                        scrollView.setVisibility(View.VISIBLE);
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

    /**
     * Hides the spinner and shows the error layout that holds the retry card.
     */
    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    /**
     * Despite the name, this also shows the loading spinner; callers use it to mark the start of a
     * load.
     */
    private void hideError() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);

    }

    private void gotoUrl(String page) {
        final String FACEBOOK_URL = "https://www.facebook.com/";
        if (page.contains(FACEBOOK_URL)) {
            page = page.replace(FACEBOOK_URL, "https://www.facebook.com/n/?");
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(page));
        startActivity(browserIntent);
    }

    /**
     * Reads the link's value only on tap. Any failure, including a missing value key or no
     * handling app, is caught and the tap is ignored.
     */
    private void setOnSocialNetWorkClick(ImageView imageSocialNetwork, final JSONObject socialLink) {
        imageSocialNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    gotoUrl(socialLink.getString("value"));

                } catch (Exception e) {
                    //can't go to social link! left blank intentionally
                }
            }
        });
    }

    /* attach Item  to  Adapter by Binding View And Data */
    public class BarberAdapter extends RecyclerView.Adapter<BarberAdapter.MyViewHolder> {

        /**
         * The same list object as the fragment's barbers field, so notifyDataSetChanged there
         * updates this adapter.
         */
        private ArrayList<Barber> barbers;
        private Context context;
        /**
         * Working field that onBindViewHolder overwrites on each bind; it holds no per-row state.
         */
        private Barber barber;

        /* Viewholder */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView _Txt_FName, _TXt_Role, _Txt_Tick;
            View line;
            CircleImageView _Img_Barber;

            /**
             * The views and fonts are looked up once per holder, not on every bind.
             */
            public MyViewHolder(View view) {

                super(view);
                //Assign Item
                _Txt_FName = view.findViewById(R.id._Txt_Barber_Name);
                _TXt_Role = view.findViewById(R.id._Txt_Barber_Role);
                _Txt_Tick = view.findViewById(R.id._Txt_Tick);
                _Img_Barber = view.findViewById(R.id._Img_Barber);
                line = view.findViewById(R.id._Line);

                _Txt_FName.setTypeface(Operations.sans_medium);
                _Txt_Tick.setTypeface(Operations.styley);
            }
        }

        public BarberAdapter(ArrayList<Barber> barbers, Context context) {
            this.barbers = barbers;
            this.context = context;
        }

        @Override
        @NonNull
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.barber_item_layout, parent, false);

            return new MyViewHolder(itemView);
        }

        /**
         * Every bind resets the tick, the divider line and the role view's visibility. A null
         * jobTitle sets empty text, so a recycled row never shows the previous barber's role.
         */
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

            // barber is a field overwritten on every bind and holds only the last bound item.
            barber = barbers.get(position);
            holder._Txt_FName.setText(Operations.ReplaceNumEnToFa(barber.name));

            holder._Img_Barber.setBorderColor(context.getResources().getColor(R.color.gray));

            holder._Txt_Tick.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);

            // Glide ties the load to the target view, so a new bind replaces any load still
            // pending for a recycled row.
            GlideApp.with(context)
                    .load(barber.imgUrl)
                    .error(R.drawable.avatar)
                    .placeholder(R.drawable.avatar)
                    .into(holder._Img_Barber);


            holder._Img_Barber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            holder._TXt_Role.setVisibility(View.VISIBLE);
            if (barber.jobTitle != null) {


                holder._TXt_Role.setText(Operations.ReplaceNumEnToFa(barber.jobTitle));
            } else {
                holder._TXt_Role.setText("");
            }

        }

        @Override
        public int getItemCount() {
            return barbers.size();
        }
    }

    /* Adapterfor Define Holiday */
    public class SalonTimeAdapter extends RecyclerView.Adapter<SalonTimeAdapter.MyViewHolder> {

        /**
         * This adapter has no list of its own; it reads the fragment's salonTimes on every call.
         */
        @Override
        @NonNull
        public SalonTimeAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_salon_time, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * An empty interval list shows the holiday label in place of the nested list. Otherwise a
         * new BarberTimeAdapter is built on each bind around that day's intervals.
         */
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {


            // The label for the day number comes from Operations.getDayOfWeek.
            holder._Txt_Day.setText(Operations.getDayOfWeek(salonTimes.get(position).day));

            if (salonTimes.get(position).barberTimes.isEmpty()) {
                holder.barberTimeList.setVisibility(View.GONE);
                holder.holiday.setVisibility(View.VISIBLE);
            } else {
                BarberTimeAdapter barberTimeAdapter = new BarberTimeAdapter(salonTimes.get(position).barberTimes);
                holder.barberTimeList.setAdapter(barberTimeAdapter);
                holder.barberTimeList.setVisibility(View.VISIBLE);
                holder.holiday.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return salonTimes.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView _Txt_Day, _Txt_Icon, holiday;
            RecyclerView barberTimeList;


            /**
             * Each nested list gets its vertical layout manager once, when the holder is created;
             * only its adapter changes per bind.
             */
            public MyViewHolder(View itemView) {
                super(itemView);
                _Txt_Day = itemView.findViewById(R.id._Txt_day);
                _Txt_Icon = itemView.findViewById(R.id._Txt_Icon);
                barberTimeList = itemView.findViewById(R.id.barber_time_list);
                holiday = itemView.findViewById(R.id.holiday);

                _Txt_Icon.setTypeface(Operations.styley);
                holiday.setTypeface(Operations.sans_light);
                _Txt_Day.setTypeface(Operations.sans_light);

                LinearLayoutManager barberTimeLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                barberTimeList.setLayoutManager(barberTimeLayoutManager);

            }
        }

    }

    /**
     * Lists one day's opening intervals, one row per BarberTime, using the text from its toString.
     */
    public class BarberTimeAdapter extends RecyclerView.Adapter<BarberTimeAdapter.MyView> {

        ArrayList<BarberTime> barberTimeList;

        public BarberTimeAdapter(ArrayList<BarberTime> barberTimeList) {
            this.barberTimeList = barberTimeList;
        }

        @NonNull
        @Override
        public MyView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_barber_time, parent, false);
            return new MyView(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyView holder, int position) {
            holder.barberTime.setTypeface(Operations.sans);
            // Digits in the interval text are converted with Operations.ReplaceNumEnToFa before
            // display, like all other numbers on this page.
            holder.barberTime.setText(Operations.ReplaceNumEnToFa(barberTimeList.get(position).toString()));
        }

        @Override
        public int getItemCount() {
            return barberTimeList.size();
        }

        public class MyView extends RecyclerView.ViewHolder {
            public TextView barberTime;

            public MyView(View itemView) {
                super(itemView);
                barberTime = itemView.findViewById(R.id.barber_time);
            }
        }
    }

    /**
     * Overlay shown while the user chooses an origin. Its visibility is one of the states that
     * closeMap reads.
     */
    private LinearLayout linearPointer;
    /**
     * First tap of the find-path flow. It shows the pointer, disables the button and waits for a
     * tap on the pointer to place the origin. That tap fits both markers on screen and turns the
     * button into a directions link.
     */
    View.OnClickListener btnPositionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            linearPointer.setVisibility(View.VISIBLE);
            btnPositioning.setText(getResources().getString(R.string.select_origin));
            btnPositioning.setAlpha(.5f);
            btnPositioning.setEnabled(false);
            // Centres 0.003 degrees of latitude south of the salon, which moves the salon above
            // the centre. For example, a salon at latitude 35.700 gives a camera centre at 35.697.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude - .003, location.longitude), DEFAULT_ZOOM));
            pointerSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ImageView)originMarker.findViewById(R.id.image_marker)).setImageResource(R.drawable.origin_marker);
                    // The origin is the camera target, the map point at the centre of the map view
                    // when the pointer is tapped.
                    MarkerOptions originMarkerOptions = new MarkerOptions().position(new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude))
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(Operations.createDrawableFromView(getActivity(), originMarker)));
                    // Any earlier origin marker is removed from the map, so only one origin
                    // exists.
                    if (!originMarkers.isEmpty()){
                        originMarkers.remove(0).remove();
                    }
                    originMarkers.add(googleMap.addMarker(originMarkerOptions));
                    linearPointer.setVisibility(View.GONE);
                    allMarkers.clear();
                    allMarkers.addAll(originMarkers);
                    allMarkers.addAll(destinationMarkers);
                    // build throws when no point was included. Here the new origin marker is
                    // always in allMarkers, so at least one point is present.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Marker marker : allMarkers) {
                        builder.include(marker.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    // The padding is in pixels, from the dimension resource, kept clear around
                    // both markers.
                    int padding = (int) getResources().getDimension(R.dimen._150cdp);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                    btnPositioning.setBackgroundColor(getResources().getColor(R.color.themeGreenDark));
                    btnPositioning.setAlpha(1f);
                    btnPositioning.setEnabled(true);
                    btnPositioning.setText(getResources().getString(R.string.view_path));
                    // Replaces btnPositionListener on the button. closeMap sets it back when the
                    // origin is removed.
                    btnPositioning.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Coordinates are joined with Double.toString. For example, origin
                            // 35.69, 51.38 and destination 35.70, 51.39 give
                            // "origin=35.69,51.38&destination=35.7,51.39".
                            LatLng origin = originMarkerOptions.getPosition();
                            LatLng destination = location;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + origin.latitude + "," + origin.longitude +
                                    "&destination=" + destination.latitude + "," + destination.longitude));
                            startActivity(intent);
                        }
                    });
                }
            });
        }
    };

    /**
     * Each call replaces the map fragment's touch listener. With true, a touch asks the scroll
     * view not to intercept, so drags move the map. With false, the scroll view keeps handling
     * drags over the map.
     */
    public void enableMap(final boolean enable) {
        WorkaroundMapFragment supportMapFragment = ((WorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView));
        supportMapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(enable);
            }
        });
    }

    /**
     * Returns false when the details are visible, which means the map is not expanded. Otherwise
     * it steps back one stage and returns true. With an origin chosen, it removes the origin and
     * returns to pointer selection. With the pointer showing, it hides the pointer and restores
     * the find-path button. Otherwise it collapses the map and shows the details again.
     */
    public boolean closeMap() {
        if (linearDetails.getVisibility() == View.GONE) {
            allMarkers.clear();
            if (!originMarkers.isEmpty()){
                originMarkers.remove(0).remove();
                linearPointer.setVisibility(View.VISIBLE);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude - .003, location.longitude), DEFAULT_ZOOM));
                // In this stage the button is disabled and dimmed until a new origin is picked,
                // and btnPositionListener is restored for the next round.
                btnPositioning.setEnabled(false);
                btnPositioning.setAlpha(.3f);
                btnPositioning.setText(getResources().getString(R.string.select_origin));
                btnPositioning.setBackgroundColor(getResources().getColor(R.color.black));
                btnPositioning.setOnClickListener(btnPositionListener);
            }
            else if (linearPointer.getVisibility()==View.VISIBLE){
                linearPointer.setVisibility(View.GONE);
                // No listener reset is needed here, because the button still holds
                // btnPositionListener when no origin has been chosen.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
                btnPositioning.setEnabled(true);
                btnPositioning.setAlpha(1f);
                btnPositioning.setText(getResources().getString(R.string.find_path));
                btnPositioning.setBackgroundColor(getResources().getColor(R.color.black));
            }
            else {
                // The map shrinks back to the _170cdp height, the compact preview size.
                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen._170cdp)));
                btnPositioning.setVisibility(View.GONE);
                tabRelative.setVisibility(View.VISIBLE);
                linearDetails.setVisibility(View.VISIBLE);
                // This is the only branch that checks googleMap, because collapsing can happen
                // before the map callback has run.
                if (googleMap != null) {
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
                }
                // Gives drags back to the outer scroll view while the map is small.
                enableMap(false);
                myLocationRelative.setVisibility(View.GONE);
                navigation.setText(getResources().getString(R.string.icon_navigation_bottom));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the map-ready callback once googleMap is set. It centres the map and places the
     * destination marker with the default avatar. It then fetches the logo and swaps the marker
     * icon. The map is set up as a non-interactive preview, and the expand, pointer and
     * my-location handlers are installed.
     */
    public void asyncMap(String imageLogo) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
        ((CircleImageView) destinationMarker.findViewById(R.id.logo)).setImageResource(R.drawable.avatar_styley);
        MarkerOptions markerOptions = new MarkerOptions().position(location)
                .icon(BitmapDescriptorFactory
                        .fromBitmap(Operations.createDrawableFromView(getActivity(), destinationMarker)));
        if (!destinationMarkers.isEmpty()){
            destinationMarkers.remove(0).remove();
        }
        // Removing and then adding keeps destinationMarkers at a single marker, even when the
        // details are loaded again.
        destinationMarkers.add(googleMap.addMarker(markerOptions));

        if (imageLogo != null) {
            // skipMemoryCache makes Glide skip its memory cache for this request, and HIGH
            // priority moves it ahead of other pending loads.
            RequestOptions requestOptions = new RequestOptions()
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.avatar_styley)
                    .error(R.drawable.avatar_styley)
                    .priority(Priority.HIGH);

            // The bitmap is drawn into the marker view and a fresh icon is built from it. The
            // marker is then replaced, because the icon is fixed once the marker is created.
            GlideApp.with(getActivity()).asBitmap().apply(requestOptions).load(imageLogo).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    ((CircleImageView)destinationMarker.findViewById(R.id.logo)).setImageBitmap(resource);
                    MarkerOptions markerOptions = new MarkerOptions().position(location)
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(Operations.createDrawableFromView(getActivity(), destinationMarker)));
                    if (!destinationMarkers.isEmpty()){
                        destinationMarkers.remove(0).remove();
                    }
                    destinationMarkers.add(googleMap.addMarker(markerOptions));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }

        // The preview map has no built-in location button or map toolbar and ignores gestures
        // until it is expanded.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        enableMap(false);
        myLocationRelative.setVisibility(View.GONE);
        linearPointer.setVisibility(View.GONE);

        // The text of navigation records the state. The bottom icon means collapsed, so a tap
        // expands the map: height = screen height − (toolbar + status bar), for example 2000 −
        // (150 + 60) = 1790 px. Otherwise closeMap is called until the details are visible again,
        // at most three calls: remove the origin, hide the pointer, collapse.
        _Linear_MapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (String.valueOf(navigation.getText()).equals(getResources().getString(R.string.icon_navigation_bottom))) {
                    tabRelative.setVisibility(View.GONE);
                    linearDetails.setVisibility(View.GONE);
                    frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Operations.getDeviceDisplay(getActivity()).y - (toolbar.getHeight() + Operations.getStatusBarHeight(getActivity()))));
                    btnPositioning.setVisibility(View.VISIBLE);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                    enableMap(true);
                    myLocationRelative.setVisibility(View.VISIBLE);
                    linearPointer.setVisibility(View.GONE);
                    navigation.setText(getResources().getString(R.string.icon_navigation_top));
                } else {
                    while (linearDetails.getVisibility() == View.GONE) {
                        closeMap();
                    }
                }
            }
        });
        // A tap on the collapsed map acts like a tap on the map row and expands it. Once expanded,
        // map taps are ignored here.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (linearDetails.getVisibility() == View.VISIBLE) {
                    _Linear_MapView.callOnClick();
                }
            }
        });

        // The button starts in the origin-selection stage each time the map is set up.
        btnPositioning.setOnClickListener(btnPositionListener);
        // The same high-accuracy request is used both for the settings check and for the update
        // request.
        final LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        final LocationSettingsRequest locationSettingsRequest = builder.build();
        final SettingsClient settingsClient = LocationServices.getSettingsClient(getActivity());
        // Both fine and coarse permissions are required to proceed; otherwise both are requested.
        // Then the my-location layer is enabled and the location settings are checked. On success
        // one fix is requested, and the camera moves to it before updates stop. When settings need
        // a change the system dialog is started.
        myLocationRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        googleMap.setMyLocationEnabled(true);
                        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);
                        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                            @Override
                            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                // Second check, as the location API expects before requesting
                                // updates. It returns only when both permissions are missing.
                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                // The callback removes itself after its first result, with or
                                // without a location, so this is a one-time fix. Looper.myLooper
                                // is the main looper here, because Task success listeners run on
                                // the main thread.
                                mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
                                    @Override
                                    public void onLocationResult(LocationResult locationResult) {
                                        if (locationResult.getLastLocation() == null) {
                                            mFusedLocationProviderClient.removeLocationUpdates(this);
                                            return;
                                        } else {
                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()), DEFAULT_ZOOM));
                                            mFusedLocationProviderClient.removeLocationUpdates(this);
                                        }
                                    }
                                }, Looper.myLooper());
                            }
                        });
                        task.addOnFailureListener(getActivity(), new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // The failure is cast to ApiException to read its status code, and
                                // only RESOLUTION_REQUIRED starts the dialog. Any other failure is
                                // ignored.
                                if (((ApiException) e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                                    try {
                                        ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                                        resolvableApiException.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException sendIntentException) {
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                } else {
                    // Requested through the fragment, so the answer reaches this fragment's
                    // onRequestPermissionsResult, which replays this click on a grant.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_MY_LOCATION);
                }
            }
        });
    }


}
