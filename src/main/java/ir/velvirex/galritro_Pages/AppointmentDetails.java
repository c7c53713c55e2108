/*
 * Shows the details of one appointment, fetched by the id in the launching intent, and offers the
 * actions the server allows: cancel, change, report, review, pay, call and directions. onCreate
 * looks up the views, wires the listeners and builds the reusable dialogs, then getData starts
 * GetAppointmentDetail. Its result replaces modelDetail, and setData, the service list adapter and
 * initMap all read from that model. The cancel, report and payment tasks show the shared sending
 * dialog while they run and call getData again on success, so the screen follows the server state.
 * The map toggles between a small locked preview and an expanded view where the user picks an
 * origin and opens directions; closeMap steps back through those states, and both back paths use
 * it. While the activity is resumed, a broadcast or a status check can also reload the details,
 * but only after the first load has succeeded.
 */
package ir.velvirex.galritro_Pages;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.EditText.MyEditText;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_GUI.MapView.WorkaroundMapFragment;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_GUI.Span.CustomTypeFaceSpan;
import ir.velvirex.galritro_Model.Appointment;
import ir.velvirex.galritro_Model.GroupServices;
import ir.velvirex.galritro_Model.ModelAppointmentDetail;
import ir.velvirex.galritro_Model.ModelService;
import ir.velvirex.galritro_Model.SalonService;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentDetails extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the business marker now on the map. initMap and the logo callback remove the existing
     * entry before adding a new one, so the list keeps at most one marker. The route step reads it
     * to fit the camera bounds.
     */
    ArrayList<Marker> destinationMarkers = new ArrayList<>();
    /**
     * Holds the origin the user picked, at most one, because the pointer tap removes the old
     * marker first. closeMap removes it on its first step back and uses its presence to tell
     * whether an origin has been chosen.
     */
    ArrayList<Marker> originMarkers = new ArrayList<>();
    /**
     * Scratch list that holds the origin and destination markers only while the camera bounds are
     * built. closeMap clears it whenever it steps back from the expanded map.
     */
    ArrayList<Marker> allMarkers = new ArrayList<>();
    /**
     * Service categories for the business, rebuilt by GetServiceListAsync with a synthetic first
     * entry of id -1. The finished list goes to BookingActivity as a parcelable extra.
     */
    ArrayList<GroupServices> groupServicesList = new ArrayList<>();
    /**
     * Flat list of services parsed from the same response. It is used only to attach each service
     * to its category in groupServicesList.
     */
    ArrayList<SalonService> salonServiceList = new ArrayList<>();

    LinearLayout loadingProgress, linearBottom, linearPointer, mainLinear, Error, linearTop;
    NestedScrollView scrollView;
    FrameLayout frameLayout;
    CardView tryAgain;
    ImageView pointerSelect;
    RecyclerView recyclerAppointment;
    AppCompatEditText reportEdit;
    TextView txtBarberName, txtBarberAddress, txtTotalPrice, txtBonusPrice, txtLengthText,
            appointment_status, appointment_date, back, navigation;
    CircleImageView circleImageBarber;
    RelativeLayout root, rltTotalPrice, rltBonus, toolbar, _rc_message;
    Button btnCall, btnChange, btnCancle, btnReset, btnReview, btnPayment, btnReport;
    /**
     * Built once in onCreate and then only shown or dismissed. dialogSendInformation is the shared
     * progress dialog that the network actions open and their tasks close.
     */
    Dialog dialogSendInformation, dialogCancel, dialogReport, dialogNoShowBarber;
    ConstraintLayout constraint_change_status;
    MyEditText txtMessage, messageToClientEdit;
    public RelativeLayout myLocation;
    LinearLayout _Linear_MapView;
    SupportMapFragment mapView;
    public Button btnPositioning;
    /**
     * Two separately inflated copies of the same marker layout, each drawn to a bitmap for a map
     * marker. Keeping them apart lets the destination carry the business logo while the origin
     * carries its own image.
     */
    View destinationMarker, originMarker, messageToClientDiv;

    /**
     * Null until onMapReady assigns it, so anything that moves the camera depends on the map
     * having loaded first.
     */
    GoogleMap googleMap;
    /**
     * Guards the one-time setup of the my-location button inside onMapReady. setData calls initMap
     * on every reload, so without this flag the settings request and the click listener would be
     * rebuilt each time.
     */
    boolean initLocation = false;
    /**
     * Starts as an empty model and is replaced in full by each successful detail load. setData,
     * the adapter, the map, the booking extras and every action request read from it.
     */
    ModelAppointmentDetail modelDetail;

    /**
     * Request code that onRequestPermissionsResult matches; a grant replays the my-location click.
     */
    private static final int PERMISSIONS_REQUEST_MY_LOCATION = 2;

    /**
     * Zoom used for every camera move toward a single point; the two-marker view uses bounds and
     * padding instead.
     */
    static final int DEFAULT_ZOOM = 15;

    /**
     * Centre of the map and destination of the directions link. It holds DEFAULT_LOCATION from
     * initValue until onMapReady sets it to the business coordinates.
     */
    LatLng location;
    private FusedLocationProviderClient mFusedLocationProviderClient;

    /**
     * Request code for the location-settings resolution screen; onActivityResult replays the
     * my-location click when it returns RESULT_OK.
     */
    public static final int REQUEST_CHECK_SETTINGS = 3;

    /**
     * Read from the "id" extra, and -1 when the extras lack that key; if the intent carries no
     * extras at all it keeps the int default 0. It goes into every endpoint, the notification
     * cancel and the broadcast filter.
     */
    int appointmentId;

    /**
     * Binds modelDetail.services directly, so a reload only needs notifyDataSetChanged.
     */
    AdapterAppointment adapterAppointment;

    /**
     * One-item payload that checkStatusAsync reuses. It is cleared and refilled on the main thread
     * before the background thread serializes it.
     */
    ArrayList<Appointment> appointments = new ArrayList<>();

    /**
     * Becomes true after the first successful detail load. Only that load assigns it, so it is
     * never set back to false here. The refresh broadcast and checkStatusAsync wait on it, because
     * checkStatusAsync reads modelDetail.status.
     */
    boolean isLoadPage = false;

    /**
     * Binds every view field from appointment_details. It must run right after setContentView and
     * before initValue, which attaches listeners to these views.
     */
    private void findView() {
        back = findViewById(R.id.back);
        root = findViewById(R.id.root);
        rltTotalPrice = findViewById(R.id.rltTotalPrice);
        rltBonus = findViewById(R.id.rltBonus);
        appointment_status = findViewById(R.id.appointment_status);
        appointment_date = findViewById(R.id.appointment_date);
        messageToClientEdit = findViewById(R.id.messageToClientEdit);
        messageToClientDiv = findViewById(R.id.messageToClientDiv);
        circleImageBarber = findViewById(R.id.logo);
        txtBarberName = findViewById(R.id._Txt_Barber_Name);
        txtBarberAddress = findViewById(R.id._Txt_Barber_Address);
        recyclerAppointment = findViewById(R.id.recyclerAppointment);
        txtTotalPrice = findViewById(R.id.txtTotalPrice);
        txtBonusPrice = findViewById(R.id.txtBonusPrice);
        btnCall = findViewById(R.id.btnCall);
        btnChange = findViewById(R.id.btnChange);
        btnCancle = findViewById(R.id.btnCancle);
        btnReset = findViewById(R.id.btnReset);
        btnReview = findViewById(R.id.btnReview);
        btnPayment = findViewById(R.id.btnPayment);
        btnReport = findViewById(R.id.btnReport);
        Error = findViewById(R.id._Linear_Error);
        loadingProgress = findViewById(R.id.LoadingProgress);
        tryAgain = findViewById(R.id.tryAgain);
        frameLayout = findViewById(R.id.frameLayout);
        scrollView = findViewById(R.id.ScrollView);
        myLocation = findViewById(R.id.my_location_relative);
        linearPointer = findViewById(R.id.linear_pointer_selected);
        pointerSelect = findViewById(R.id.pointerSelect);
        _Linear_MapView = findViewById(R.id._Linear_MapView);
        mainLinear = findViewById(R.id.main_linear);
        navigation = findViewById(R.id.navigation_down);
        btnPositioning = findViewById(R.id._Btn_Positioning);
        constraint_change_status = findViewById(R.id.constraint_change_status);
        linearTop = findViewById(R.id.linear_top);
        linearBottom = findViewById(R.id.linear_bottom);
        toolbar = findViewById(R.id.toolbar);
        _rc_message = findViewById(R.id._rc_message);
        txtMessage = findViewById(R.id.txtMessage);

        // The same fragment is cast to WorkaroundMapFragment in enableMap, so the layout's map
        // fragment must be that subclass for both casts to hold.
        mapView = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView_appointment);

    }

    /**
     * Reads the appointment id, creates an empty model and makes this activity the click handler
     * for back, retry and the action buttons; onClick then dispatches by view id.
     */
    private void initValue() {
        if (getIntent().getExtras() != null)
            appointmentId = getIntent().getExtras().getInt("id", -1);
        modelDetail = new ModelAppointmentDetail();

        btnCall.setOnClickListener(this);
        back.setOnClickListener(this);
        btnChange.setOnClickListener(this);
        btnCancle.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnReview.setOnClickListener(this);
        btnPayment.setOnClickListener(this);
        btnReport.setOnClickListener(this);
        tryAgain.setOnClickListener(this);


        // Inflated with root supplying the layout params but not attached (false). These views are
        // only read for their child images and passed to Operations.createDrawableFromView for
        // marker icons.
        destinationMarker = ((LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_marker, root, false);
        originMarker = ((LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_marker, root, false);

        // Placeholder centre until the business coordinates arrive in onMapReady.
        location = Operations.DEFAULT_LOCATION;
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Fixes the toolbar at 40cdp. The expanded map height subtracts the same dimension, so the
        // two must stay in step.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen._40cdp));
        toolbar.setLayoutParams(params);
    }

    /**
     * Sets up a vertical list for the appointment's services; the adapter counts and binds from
     * modelDetail.services.
     */
    private void initRecycler() {
        adapterAppointment = new AdapterAppointment();
        recyclerAppointment.setItemAnimator(new DefaultItemAnimator());
        recyclerAppointment.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerAppointment.setAdapter(adapterAppointment);
    }


    /**
     * Installs a touch listener on the map fragment that asks the NestedScrollView not to
     * intercept touches when enable is true, so drags pan the map instead of scrolling the page.
     * With false, the scroll view keeps its touches.
     */
    public void enableMap(final boolean enable) {
        ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView_appointment)).setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(enable);
            }
        });
    }

    /**
     * Steps the map back one state per call and returns true, or returns false when the map is
     * already collapsed. Back presses use the false result to finish the activity. The three steps
     * are: drop the chosen origin, then hide the pointer, then collapse the map.
     */
    public boolean closeMap() {
        // Restores the bottom padding on every call, even when nothing else changes and false is
        // returned.
        mainLinear.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen._20cdp));
        // A hidden bottom panel means the map is expanded; that is the only state this method acts
        // on.
        if (linearBottom.getVisibility() == View.GONE) {
            allMarkers.clear();
            // Step one, when an origin exists: remove its marker, show the pointer again and reset
            // the button to the disabled "select origin" state.
            if (!originMarkers.isEmpty()) {
                originMarkers.remove(0).remove();
                linearPointer.setVisibility(View.VISIBLE);
                // Centres 0.003 degrees of latitude south of the business, the same offset
                // btnPositionListener uses when the pointer first appears.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude - 0.003, location.longitude), DEFAULT_ZOOM));
                btnPositioning.setEnabled(false);
                btnPositioning.setAlpha(0.3f);
                btnPositioning.setText(getResources().getString(R.string.select_origin));
                btnPositioning.setBackgroundColor(getResources().getColor(R.color.black));
                // The view-path listener replaced this one after the origin was picked, so it is
                // restored here to make the next tap start origin selection again.
                btnPositioning.setOnClickListener(btnPositionListener);
            } else if (linearPointer.getVisibility() == View.VISIBLE) {
                linearPointer.setVisibility(View.GONE);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
                btnPositioning.setEnabled(true);
                btnPositioning.setAlpha(1.0f);
                btnPositioning.setText(getResources().getString(R.string.find_path));
                btnPositioning.setBackgroundColor(getResources().getColor(R.color.black));
            } else {
                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen._170cdp)));
                btnPositioning.setVisibility(View.GONE);
                linearBottom.setVisibility(View.VISIBLE);
                linearTop.setVisibility(View.VISIBLE);
                constraint_change_status.setVisibility(View.VISIBLE);
                if (googleMap != null){
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
                }
                enableMap(false);
                myLocation.setVisibility(View.GONE);
                navigation.setText(getResources().getString(R.string.icon_navigation_bottom));
            }
            // True tells the caller the press was used to step the map back.
            return true;
        }
        return false;
    }

    /**
     * Loads the map asynchronously, then places the business marker and configures the collapsed
     * map. setData calls this on every load, so the marker is replaced each time; the my-location
     * setup is guarded to run once.
     */
    private void initMap() {

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                googleMap = map;
                // Takes the business coordinates from modelDetail.biz, so this needs a loaded
                // model with a non-null biz.
                location = new LatLng(modelDetail.biz.latitude, modelDetail.biz.longitude);

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));

                // Draws the marker with the default avatar first, so a marker exists even when
                // there is no logo or the logo fails to load.
                CircleImageView markerLogo = destinationMarker.findViewById(R.id.logo);
                markerLogo.setImageResource(R.drawable.avatar_styley);
                MarkerOptions markerOptions = new MarkerOptions().position(location).
                        icon(BitmapDescriptorFactory.fromBitmap(Operations.createDrawableFromView(AppointmentDetails.this, destinationMarker)));
                // Removes the previous business marker before adding the new one, keeping one
                // destination marker across reloads.
                if (!destinationMarkers.isEmpty()){
                    destinationMarkers.remove(0).remove();
                }
                destinationMarkers.add(googleMap.addMarker(markerOptions));

                // Only a non-null logo is fetched. On a failed load Glide does not call
                // onResourceReady, so the avatar marker placed above stays.
                if (modelDetail.biz.logo != null) {
                    RequestOptions options = new RequestOptions()
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.avatar_styley)
                            .error(R.drawable.avatar_styley)
                            .priority(Priority.HIGH);
                    GlideApp.with(AppointmentDetails.this).asBitmap().load(modelDetail.biz.logo).apply(options).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Redraws the same inflated marker view with the loaded bitmap and
                            // swaps the marker, using the same remove-then-add rule as above.
                            CircleImageView markerLogo = destinationMarker.findViewById(R.id.logo);
                            markerLogo.setImageBitmap(resource);
                            MarkerOptions markerOptions = new MarkerOptions().position(location).
                                    icon(BitmapDescriptorFactory.fromBitmap(Operations.createDrawableFromView(AppointmentDetails.this, destinationMarker)));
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

                // The collapsed preview takes no gestures and has no map toolbar or built-in
                // location button; expanding turns the gestures back on.
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                enableMap(false);
                // The custom my-location button is shown only while the map is expanded.
                if (linearBottom.getVisibility() == View.VISIBLE)
                    myLocation.setVisibility(View.GONE);

                linearPointer.setVisibility(View.GONE);

                // The map strip works as a toggle. The navigation icon text tells which state is
                // current: the bottom icon means collapsed, the top icon means expanded.
                _Linear_MapView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (String.valueOf(navigation.getText()).equals(getResources().getString(R.string.icon_navigation_bottom))) {
                            linearBottom.setVisibility(View.GONE);
                            linearTop.setVisibility(View.GONE);
                            constraint_change_status.setVisibility(View.GONE);
                            // Map height is the display height minus the 40cdp toolbar and the
                            // status bar. For example, a 2000 px display with a 100 px toolbar and
                            // a 60 px status bar gives 1840 px.
                            frameLayout.setLayoutParams(new LinearLayout.LayoutParams
                                    (ViewGroup.LayoutParams.MATCH_PARENT,
                                            (Operations.getDeviceDisplay(AppointmentDetails.this).y -
                                                    (((int) getResources().getDimension(R.dimen._40cdp)) + Operations.getStatusBarHeight(AppointmentDetails.this)))));
                            btnPositioning.setVisibility(View.VISIBLE);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
                            googleMap.getUiSettings().setAllGesturesEnabled(true);
                            // Lets map drags reach the map instead of the NestedScrollView while
                            // expanded.
                            enableMap(true);

                            myLocation.setVisibility(View.VISIBLE);
                            linearPointer.setVisibility(View.GONE);

                            navigation.setText(getResources().getString(R.string.icon_navigation_top));

                            // Removes the padding that closeMap restores, so the expanded map
                            // fills the space.
                            mainLinear.setPadding(0, 0, 0, 0);
                        } else {
                            // Each closeMap call advances one step, and the third step makes the
                            // bottom panel visible, so this loop collapses from any expanded state
                            // in at most three calls.
                            while (linearBottom.getVisibility() == View.GONE) {
                                closeMap();
                            }
                        }
                    }
                });

                // A tap on the collapsed map expands it by replaying the strip's click; taps while
                // expanded do nothing here.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (linearBottom.getVisibility() == View.VISIBLE) {
                            _Linear_MapView.callOnClick();
                        }
                    }
                });

                // Arms origin selection: the first tap on the button shows the pointer.
                btnPositioning.setOnClickListener(btnPositionListener);

                // Builds the high-accuracy settings request and the my-location click handler only
                // on the first onMapReady.
                if (!initLocation) {
                    initLocation = true;
                    final LocationRequest mLocationRequest = new LocationRequest();
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                    builder.addLocationRequest(mLocationRequest);
                    // Asks the settings check to always show its prompt when location settings
                    // need changing.
                    builder.setAlwaysShow(true);
                    final LocationSettingsRequest locationSettingsRequest = builder.build();

                    final SettingsClient settingsClient = LocationServices.getSettingsClient(AppointmentDetails.this);

                    // Tapping my-location needs permission, then a passing location-settings
                    // check, then a single location fix that the camera animates to.
                    myLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This entry check requires both fine and coarse permission. Otherwise
                            // it requests both, and a grant comes back through
                            // onRequestPermissionsResult, which clicks this again.
                            if (ActivityCompat.checkSelfPermission(AppointmentDetails.this,
                                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(AppointmentDetails.this,
                                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                try {
                                    // Turns on the map's own location layer; the built-in button
                                    // stays disabled from above.
                                    googleMap.setMyLocationEnabled(true);
                                    final Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);

                                    task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                                        @Override
                                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                                            // Inside the success callback, either permission is
                                            // enough to request updates.
                                            if (ActivityCompat.checkSelfPermission(AppointmentDetails.this,
                                                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                                    ActivityCompat.checkSelfPermission(AppointmentDetails.this,
                                                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                // Requests updates but removes the callback on the
                                                // first result, so this acts as a one-shot fix
                                                // delivered on the current looper.
                                                mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
                                                    @Override
                                                    public void onLocationResult(LocationResult locationResult) {
                                                        // A result without a location stops the updates
                                                        // without moving the camera.
                                                        if (locationResult.getLastLocation() == null) {
                                                            mFusedLocationProviderClient.removeLocationUpdates(this);
                                                        } else {
                                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                                                    new LatLng(locationResult.getLastLocation().getLatitude(),
                                                                            locationResult.getLastLocation().getLongitude()), DEFAULT_ZOOM));
                                                            mFusedLocationProviderClient.removeLocationUpdates(this);
                                                        }
                                                    }
                                                }, Looper.myLooper());
                                            }
                                        }
                                    });

                                    task.addOnFailureListener(AppointmentDetails.this, new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Only resolution-required failures are handled. They
                                            // open the system dialog to change settings, and its
                                            // result returns through onActivityResult with
                                            // REQUEST_CHECK_SETTINGS.
                                            if (((ApiException) e).getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                                try {
                                                    ResolvableApiException resolvable = (ResolvableApiException) e;
                                                    resolvable.startResolutionForResult(AppointmentDetails.this, REQUEST_CHECK_SETTINGS);

                                                } catch (IntentSender.SendIntentException sendEx) {

                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            } else {
                                // Asks for fine and coarse location together.
                                // onRequestPermissionsResult checks only the first entry, which is
                                // fine location.
                                ActivityCompat.requestPermissions(AppointmentDetails.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_MY_LOCATION);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the written-report dialog with a live character counter. setData later fills
     * reportEdit with any report already stored, so this must run before the first load completes.
     */
    private void initDialogReport() {
        dialogReport = new Dialog(this);
        dialogReport.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogReport.setContentView(R.layout.dialog_report);
        dialogReport.setCanceledOnTouchOutside(false);
        dialogReport.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reportEdit = dialogReport.findViewById(R.id.reportEdit);
        txtLengthText = dialogReport.findViewById(R.id.txtLenghtText);
        TextView ok = dialogReport.findViewById(R.id.ok);
        TextView cancel = dialogReport.findViewById(R.id.cancel);
        // One builder is shared by every counter update and emptied each time, so no new string is
        // built per keystroke.
        final StringBuilder builder = new StringBuilder();
        setTextLength(builder);
        // All three watcher callbacks refresh the counter, so it matches the text before, during
        // and after each edit.
        reportEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setTextLength(builder);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setTextLength(builder);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setTextLength(builder);
            }
        });

        // Sends only when online. Offline, a toast appears and the dialog stays open with the
        // typed text.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isConnected(AppointmentDetails.this)) {
                    dialogReport.dismiss();
                    // Waits 200 ms after dismissing the report dialog before showing the progress
                    // dialog and starting the request.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDialogSendInformation(true);
                            // Type 1 carries the trimmed text; ReportAppointment adds the text
                            // field only for that type.
                            new ReportAppointment(1, String.valueOf(reportEdit.getText()).trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }
                    }, 200);
                } else {
                    Toast.makeText(AppointmentDetails.this, getResources().getString(R.string.offline_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogReport.dismiss();
            }
        });
    }

    /**
     * Builds the progress dialog shared by the network actions: a spinner and a "sending" title,
     * with no icon and no close button.
     */
    private void initDialogSendInformation() {
        dialogSendInformation = new Dialog(this);
        dialogSendInformation.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSendInformation.setContentView(R.layout.dialog_send_information);

        TextView title = dialogSendInformation.findViewById(R.id.titr);
        TextView icon = dialogSendInformation.findViewById(R.id.icon);
        TextView closeText = dialogSendInformation.findViewById(R.id.button);
        CardView closeButton = dialogSendInformation.findViewById(R.id.buttonLinear);
        ProgressBar progressBar = dialogSendInformation.findViewById(R.id.Progress);

        progressBar.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        title.setTypeface(Operations.sans);
        icon.setTypeface(Operations.styley);
        closeText.setTypeface(Operations.sans);
        closeText.setText(getResources().getString(R.string.close));
        title.setText(getResources().getString(R.string.sending_details));

        // Consumes every key, back included, and the outside-touch cancel is off, so only
        // showDialogSendInformation(false) closes this dialog.
        dialogSendInformation.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                    }
                }
                return true;
            }
        });
        // The close button stays hidden because the dialog is always closed by the finishing task.
        closeButton.setVisibility(View.GONE);
        title.setPadding((int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp),
                (int) getResources().getDimension(R.dimen._7cdp), (int) getResources().getDimension(R.dimen._7cdp));
        dialogSendInformation.setCanceledOnTouchOutside(false);
        dialogSendInformation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Builds the yes/no confirmation for cancelling. Yes sends an unconfirmed cancel; the server
     * may answer with a message that needs a second confirmation.
     */
    private void initDialogCancel() {
        dialogCancel = new Dialog(this);
        dialogCancel.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCancel.setContentView(R.layout.dialog_delete_item);
        RelativeLayout cancelbut = dialogCancel.findViewById(R.id.cancelbut);
        TextView ok = dialogCancel.findViewById(R.id.ok);
        TextView cancel = dialogCancel.findViewById(R.id.cancel);
        TextView icon = dialogCancel.findViewById(R.id.icon);
        TextView titr = dialogCancel.findViewById(R.id.titr_Paeein);
        icon.setTypeface(Operations.styley);
        titr.setTypeface(Operations.sans);
        ok.setTypeface(Operations.sans_medium);
        cancel.setTypeface(Operations.sans_medium);
        titr.setText(getResources().getString(R.string.are_you_sure_you_want_to_cancel_the_appointment));
        ok.setText(getResources().getString(R.string.yes));
        cancel.setText(getResources().getString(R.string.no));

        cancelbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancel.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancelAppointment checks connectivity itself and shows the progress dialog
                // before this dismiss takes effect.
                cancelAppointment();
                dialogCancel.dismiss();
            }
        });

        dialogCancel.setCanceledOnTouchOutside(false);
    }

    /**
     * Builds the confirmation for reporting that the business did not show. It uses the same
     * layout as the cancel dialog with different text.
     */
    private void initDialogNoShowBarber() {
        dialogNoShowBarber = new Dialog(this);
        dialogNoShowBarber.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogNoShowBarber.setContentView(R.layout.dialog_delete_item);
        RelativeLayout cancelbut = dialogNoShowBarber.findViewById(R.id.cancelbut);
        TextView ok = dialogNoShowBarber.findViewById(R.id.ok);
        TextView cancel = dialogNoShowBarber.findViewById(R.id.cancel);
        TextView icon = dialogNoShowBarber.findViewById(R.id.icon);
        TextView titr = dialogNoShowBarber.findViewById(R.id.titr_Paeein);
        icon.setTypeface(Operations.styley);
        titr.setTypeface(Operations.sans);
        ok.setTypeface(Operations.sans_medium);
        cancel.setTypeface(Operations.sans_medium);
        titr.setText(getResources().getString(R.string.are_you_sure_no_show_barber));
        ok.setText(getResources().getString(R.string.yes));
        cancel.setText(getResources().getString(R.string.no));

        cancelbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogNoShowBarber.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isConnected(AppointmentDetails.this)) {
                    dialogNoShowBarber.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDialogSendInformation(true);
                            // Type 2 sends no text, only the type and the appointment id.
                            new ReportAppointment(2, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }
                    }, 200);
                } else {
                    Toast.makeText(AppointmentDetails.this, getResources().getString(R.string.offline_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialogNoShowBarber.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.appointment_details);
        findView();
        initValue();
        initRecycler();
        initDialogSendInformation();
        initDialogCancel();
        initDialogReport();
        initDialogNoShowBarber();
        getData();
    }

    /**
     * One handler for all buttons registered in initValue, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Finishes only when closeMap reports the map was already collapsed; otherwise the
                // press steps the map back.
                if (!closeMap()) {
                    finish();
                    overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                }
                break;
            case R.id.btnCall:
                // Opens the dialer with the business number and skips an empty number. It expects
                // phoneNumber to be non-null.
                if (!modelDetail.biz.phoneNumber.isEmpty()) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", modelDetail.biz.phoneNumber, null));
                    startActivity(callIntent);
                }
                break;
            case R.id.btnChange:
                // Disables the button for one second, so a second tap within that time is ignored.
                btnChange.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnChange.setEnabled(true);
                    }
                }, 1000);

                getListService();
                break;
            case R.id.btnCancle:
                showDialogCancel(true);
                break;
            case R.id.btnReset:

                break;
            case R.id.btnPayment:
                // Loads the invoice first; payment itself starts only from the invoice dialog's
                // confirm button.
                new GetInvoiceAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                break;
            case R.id.btnReport:
                // setData sets this button's text from isCheckedOut, and the text picks the
                // dialog: the written report or the no-show confirmation.
                if (btnReport.getText().equals(getResources().getString(R.string.text_report)))
                    dialogReport.show();
                else if (btnReport.getText().equals(getResources().getString(R.string.no_show_barber)))
                    dialogNoShowBarber.show();
                break;
            case R.id.btnReview:
                // Opens the review screen with the salon id and name, and adds the logo only when
                // one exists.
                Intent intent = new Intent(this, SendComment.class);
                intent.putExtra("salonId", modelDetail.biz.id);
                intent.putExtra("salonName", modelDetail.biz.name);
                if (modelDetail.biz.logo != null)
                    intent.putExtra("logo", modelDetail.biz.logo);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;

            case R.id.tryAgain:
                // The retry card on the error view reruns the full load, including its delay.
                getData();
                break;
        }
    }

    /**
     * Starts origin selection: it shows the centre pointer and disables the button until the user
     * taps the pointer. A tap places an origin marker at the camera centre, fits both markers in
     * view and turns the button into a directions link.
     */
    View.OnClickListener btnPositionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            linearPointer.setVisibility(View.VISIBLE);
            btnPositioning.setText(getResources().getString(R.string.select_origin));
            btnPositioning.setAlpha(0.5f);
            btnPositioning.setEnabled(false);
            // Shifts the camera 0.003 degrees of latitude south of the business, the same offset
            // closeMap uses.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude - 0.003, location.longitude), DEFAULT_ZOOM));

            pointerSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView markerImage = originMarker.findViewById(R.id.image_marker);
                    markerImage.setImageResource(R.drawable.origin_marker);

                    // The origin is whatever point sits at the camera centre when the pointer is
                    // tapped.
                    final MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(googleMap.getCameraPosition().target.latitude,
                            googleMap.getCameraPosition().target.longitude)).
                            icon(BitmapDescriptorFactory.fromBitmap(Operations.createDrawableFromView(AppointmentDetails.this, originMarker)));
                    if (!originMarkers.isEmpty()){
                        originMarkers.remove(0).remove();
                    }
                    originMarkers.add(googleMap.addMarker(markerOptions));

                    linearPointer.setVisibility(View.GONE);

                    // Rebuilt from scratch each time, so the bounds always cover exactly the
                    // current origin and destination.
                    allMarkers.clear();
                    allMarkers.addAll(originMarkers);
                    allMarkers.addAll(destinationMarkers);
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Marker marker : allMarkers) {
                        builder.include(marker.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    int padding = (int) getResources().getDimension(R.dimen._150cdp);
                    // Fits both markers with 150cdp of padding on every side.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));

                    btnPositioning.setBackgroundColor(getResources().getColor(R.color.themeGreenDark));
                    btnPositioning.setAlpha(1f);
                    btnPositioning.setEnabled(true);
                    btnPositioning.setText(getResources().getString(R.string.view_path));

                    // Replaces the selection listener. closeMap's first step removes the origin
                    // and restores btnPositionListener.
                    btnPositioning.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LatLng currentLocation = markerOptions.getPosition();
                            LatLng destination = location;
                            // Opens a Google Maps directions URL from the chosen origin to the
                            // business location; the origin coordinates are captured in
                            // markerOptions when the marker is placed.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" +
                                    currentLocation.latitude + "," + currentLocation.longitude + "&destination=" + destination.latitude + "," + destination.longitude));
                            startActivity(intent);
                        }
                    });
                }
            });
        }
    };

    /**
     * Maximum report length. It is both the input filter limit and the denominator of the counter.
     */
    int lengthText = 1024;
    /**
     * Re-applies a length filter of lengthText characters and shows "current/max" in the counter.
     * For example, 35 typed characters show as 35/1024.
     */
    private void setTextLength(StringBuilder builder){
        reportEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(lengthText)});
        builder.delete(0, builder.length());
        builder.append(reportEdit.length()).append("/").append(lengthText);
        txtLengthText.setText(builder);
    }

    /**
     * The loading and error views toggle against each other; showError below is the reverse.
     */
    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }

    private void showError() {
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loader, then after 400 ms starts the detail request if online. Offline, it waits
     * another 1000 ms and then shows the error view, so the error appears about 1.4 s after the
     * call.
     */
    private void getData(){
        showLoading();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Connectivity.isConnected(AppointmentDetails.this))
                    new AppointmentDetails.GetAppointmentDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                else
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    }, 1000);
            }
        }, 400);
    }

    /**
     * Only the my-location request is handled; a grant of the first entry, fine location, replays
     * the button click.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_MY_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myLocation.callOnClick();
                }
        }
    }

    /**
     * Returns from the location-settings resolution; on success it retries the my-location flow
     * through the same click.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == Activity.RESULT_OK) {
                    myLocation.callOnClick();
                }
        }
    }
    /**
     * Null-safe helper. The tasks call it with false when they finish, and it is the only way the
     * progress dialog closes.
     */
    private void showDialogSendInformation(boolean show) {
        if (dialogSendInformation == null)
            return;
        if (show)
            dialogSendInformation.show();
        else
            dialogSendInformation.dismiss();
    }

    private void showDialogCancel(boolean show) {
        if (dialogCancel == null)
            return;
        if (show)
            dialogCancel.show();
        else
            dialogCancel.dismiss();
    }

    /**
     * Sends the unconfirmed cancel. CancelAppointment can answer 406 with a message, which leads
     * to a second dialog that sends the confirmed version.
     */
    private void cancelAppointment() {
        if (Connectivity.isConnected(this)) {
            showDialogSendInformation(true);
            new CancelAppointment(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            Operations.hideKeyboard(this);
        } else
            Operations.showErrorDialog(getResources().
                    getString(R.string.offline_error), getResources().
                    getString(R.string.icon_error_connection), AppointmentDetails.this);

    }

    /**
     * Fetches the business's services before opening the booking screen to change the appointment;
     * offline, an error dialog appears instead.
     */
    private void getListService() {
        if (Connectivity.isConnected(this)) {
            showDialogSendInformation(true);
            new GetServiceListAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            Operations.hideKeyboard(this);
        } else
            Operations.showErrorDialog(getResources().
                    getString(R.string.offline_error), getResources().
                    getString(R.string.icon_error_connection), AppointmentDetails.this);

    }

    /**
     * Loads the appointment details. The response is kept in a field so onPostExecute can check
     * its status, while the returned object is the body string or null.
     */
    private class GetAppointmentDetail extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                // The endpoint takes the appointment id appended to its base path.
                request = new Request.Builder()
                        .url(httpBase.apiAppointmentDetail + appointmentId)
                        .get()
                        .build();

                // Cancels the notification whose id equals the appointment id; any failure in this
                // setup is swallowed.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(appointmentId);
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Runs on the background thread; an exception leaves response null, which
                // onPostExecute treats as a failure.
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    // Reads the body only for a successful status; any other status returns null,
                    // and the error view follows.
                    return response.body().string();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        Gson gson = new GsonBuilder()
                                .create();
                        // Replaces modelDetail with a fresh instance from the JSON, so any earlier
                        // reference to the old model keeps the old data.
                        modelDetail = gson.fromJson(String.valueOf(o), new TypeToken<ModelAppointmentDetail>() {
                        }.getType());

                        // Rewrites each service's start and end time from HH:mm:ss to zero-padded
                        // HH:mm in place. A time that fails to parse keeps its original string.
                        for (ModelService service : modelDetail.services){
                            try {
                                DateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
                                Date startTime = formatter.parse(service.startTime);
                                // Pads single-digit parts with a leading zero. For example,
                                // "08:05:00" parses to hour 8 and minute 5 and becomes "08:05",
                                // while "14:30:00" becomes "14:30".
                                service.startTime = ((startTime.getHours()) < 10 ? '0' + String.valueOf(startTime.getHours()) : startTime.getHours()) + ":" +
                                        ((startTime.getMinutes() < 10) ? '0' + String.valueOf(startTime.getMinutes()) : startTime.getMinutes());

                                Date endTime = formatter.parse(service.endTime);
                                service.endTime = ((endTime.getHours()) < 10 ? '0' + String.valueOf(endTime.getHours()) : endTime.getHours()) + ":" +
                                        ((endTime.getMinutes() < 10) ? '0' + String.valueOf(endTime.getMinutes()) : endTime.getMinutes());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }


                        // Runs inside the try, so any exception in binding, such as an empty
                        // services list, turns into the error view.
                        setData();
                        // Stores a new, unstarted detail task in the shared Operations field.
                        Operations.ReviewAsync = new GetAppointmentDetail();
                        // Marks the first successful load, which enables the broadcast refresh and
                        // the resume-time status check.
                        isLoadPage = true;
                        loadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                    } else
                        showError();
                } else
                    showError();
            } catch (Exception e) {
                showError();
            }
        }
    }

    /**
     * Binds the loaded model to the header, notes, date line, business card, map, service list,
     * totals and action buttons. The server flags decide which buttons are shown.
     */
    private void setData() {
        appointment_status.setText(Operations.getStatusName(modelDetail.status, this));
        appointment_status.setTextColor(getResources().getColor(Operations.getStatusBackAndTextColor(modelDetail.status)[1]));
        // The later checks overwrite the status text, so a pending report wins over a business
        // no-show, and both win over the plain status.
        if (modelDetail.checkForBizNoShow) {
            appointment_status.setText(getResources().getString(R.string.text_status_absence_barber));
            appointment_status.setTextColor(getResources().getColor(R.color.status_cancel_text));
        }
        if (modelDetail.hasPendingReport) {
            appointment_status.setText(getResources().getString(R.string.text_status_report));
            appointment_status.setTextColor(getResources().getColor(R.color.status_cancel_text));
        }
        // Prefills the report editor with a report already sent; the counter updates through its
        // watcher.
        if (modelDetail.violationReport != null)
            reportEdit.setText(modelDetail.violationReport);

        // The note for the client and its divider appear only when the note exists.
        if (modelDetail.noteForClient != null) {
            messageToClientEdit.setVisibility(View.VISIBLE);
            messageToClientDiv.setVisibility(View.VISIBLE);
            messageToClientEdit.setText(modelDetail.noteForClient);
        } else {
            messageToClientEdit.setVisibility(View.GONE);
            messageToClientDiv.setVisibility(View.GONE);
        }

        Date currentDate = new Date();

        // Converts today's date to the Persian calendar. java.util.Date counts years from 1900 and
        // months from 0, hence the +1900 and +1.
        Operations.YearMonthDate todayDate = Operations.GregorianToPersian(currentDate.getYear() + 1900, currentDate.getMonth() + 1, currentDate.getDate());

        Operations.YearMonthDate selectedDate = Operations.getDayValues(modelDetail.dayOfYear);
        String dateForShow = selectedDate.toString();
        // The appointment's date shows as "today" only when year, month and day all match.
        if (selectedDate.getYear() == todayDate.getYear() && selectedDate.getMonth() == todayDate.getMonth() && selectedDate.getDate() == todayDate.getDate())
            dateForShow = getResources().getString(R.string.text_today);

        // Builds alef, calendar icon, alef, date, three spaces, alef, clock icon, alef, then the
        // first service's start time. The span offsets below assume each icon string is one
        // character and that ReplaceNumEnToFa keeps the length; the line also needs at least one
        // service.
        SpannableStringBuilder txt = new SpannableStringBuilder( "ا" + getResources()
                .getString(R.string.icon_calendar) + "ا" + Operations.ReplaceNumEnToFa(dateForShow + "   ا" + getResources()
                .getString(R.string.icon_circle_hour) + "ا" +  modelDetail.services.get(0).startTime));

        // Colors the alef on each side of the calendar icon, at indices 0 and 2, white.
        txt.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt.setSpan(new ForegroundColorSpan(Color.WHITE), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // For a date of n characters, the second pair of alefs sits at n+6 and n+8, around the
        // clock icon at n+7. With n = 10 that is 16 and 18, and the time starts at 19.
        txt.setSpan(new ForegroundColorSpan(Color.WHITE), dateForShow.length() + 6, dateForShow.length()+ 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt.setSpan(new ForegroundColorSpan(Color.WHITE), dateForShow.length() + 8, dateForShow.length()+ 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The icon font goes only on the two icon characters. The sans font covers the date and
        // spaces, from 2 to n+6, and everything from n+8 to the end.
        txt.setSpan(new CustomTypeFaceSpan("", Operations.styley), 1, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        txt.setSpan(new CustomTypeFaceSpan("", Operations.sans), 2, dateForShow.length() + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        txt.setSpan(new CustomTypeFaceSpan("", Operations.styley), dateForShow.length() + 7, dateForShow.length()+ 8, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        txt.setSpan(new CustomTypeFaceSpan("", Operations.sans), dateForShow.length() + 8, txt.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        appointment_date.setText(txt);

        // The note the client left for the business appears only when present.
        if (modelDetail.noteForBiz != null) {
            _rc_message.setVisibility(View.VISIBLE);
            txtMessage.setText(modelDetail.noteForBiz);
        } else
            _rc_message.setVisibility(View.GONE);

        txtBarberName.setText(modelDetail.biz.name);
        txtBarberAddress.setText(Operations.ReplaceNumEnToFa(modelDetail.biz.address));
        GlideApp.with(AppointmentDetails.this).load(modelDetail.biz.logo)
                .placeholder(R.drawable.avatar_styley)
                .error(R.drawable.avatar_styley)
                .into(circleImageBarber);

        // Rebuilds the map for each load; the guard inside keeps the my-location setup to the
        // first run.
        initMap();
        adapterAppointment.notifyDataSetChanged();

        // The bonus row appears only for a positive bonus.
        if (modelDetail.bonus > 0) {
            rltBonus.setVisibility(View.VISIBLE);
            txtBonusPrice.setText(Html.fromHtml(String.format(getResources().getString(R.string.price_toman),
                    Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(modelDetail.bonus))))));
        } else
            rltBonus.setVisibility(View.GONE);


        // The total row is hidden for a single service, since that service's own row already shows
        // its price.
        if (modelDetail.services.size() == 1)
            rltTotalPrice.setVisibility(View.GONE);
        else {
            rltTotalPrice.setVisibility(View.VISIBLE);
            boolean startsFrom = false;
            // Only positive prices are summed. Any price type of 2, 3 or 4 switches the label to
            // the "starting from" form. Example: prices 120000, 0 and 80000 give 200000.
            int sum = 0;
            for (ModelService service : modelDetail.services) {
                if (service.price > 0)
                    sum += service.price;
                if (service.priceType == 2 || service.priceType == 3 || service.priceType == 4)
                    startsFrom = true;
            }

            txtTotalPrice.setText(Html.fromHtml(String.format(startsFrom ?
                            getResources().getString(R.string.price_toman_start_from) :
                            getResources().getString(R.string.price_toman),
                    Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(sum))))));
        }

        // Each action button follows its server flag, so the screen offers only what the server
        // allows for this appointment's state.
        btnChange.setVisibility(modelDetail.changeEnabled ? View.VISIBLE : View.GONE);
        btnCancle.setVisibility(modelDetail.cancelEnabled ? View.VISIBLE : View.GONE);
        btnReset.setVisibility(modelDetail.resetEnabled ? View.VISIBLE : View.GONE);
        btnReview.setVisibility(modelDetail.reviewEnabled ? View.VISIBLE : View.GONE);
        btnPayment.setVisibility(modelDetail.paymentEnabled ? View.VISIBLE : View.GONE);
        // isCheckedOut chooses between the written-report label and the no-show label; onClick
        // reads this text back to choose a dialog.
        btnReport.setText(modelDetail.isCheckedOut ? getResources().getString(R.string.text_report) : getResources().getString(R.string.no_show_barber));
        btnReport.setVisibility(modelDetail.reportEnabled ? View.VISIBLE : View.GONE);

        // Status 9 selects the prepayment label, matching GetInvoiceAsync, which uses the
        // dialog_pay layout for the same status.
        if (modelDetail.paymentEnabled) {
            if (modelDetail.status == 9)
                btnPayment.setText(getResources().getString(R.string.text_pay_prepayment));
            else
                btnPayment.setText(getResources().getString(R.string.text_checkout));
        }
    }

    /**
     * Lists the appointment's services with name, price, staff, time range and staff image.
     */
    private class AdapterAppointment extends RecyclerView.Adapter<AdapterAppointment.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AppointmentDetails.this).inflate(R.layout.adapter_appointment_detail, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int pos) {
            final ModelService service = modelDetail.services.get(pos);
            holder._Txt_Service_Name.setText(service.serviceName);
            // A set final price overrides the price type and shows finalPrice as a plain amount.
            if (modelDetail.finalPriceIsSet) {
                String priceText = String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman),
                        Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(service.finalPrice))))));
                holder._Txt_Service_Price.setText(Operations.ReplaceNumEnToFa(priceText));
            } else
                switch (service.priceType) {
                    // Type 1 shows the fixed price in the toman template.
                    case 1: {
                        String priceText = String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman),
                                Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(service.price))))));
                        holder._Txt_Service_Price.setText(Operations.ReplaceNumEnToFa(priceText));
                        break;
                    }
                    // Type 2 shows the type's name from Operations instead of an amount.
                    case 2: {
                        String txt = Operations.getPriceTypeName(service.priceType);
                        holder._Txt_Service_Price.setText(Operations.ReplaceNumEnToFa(txt));
                        break;
                    }
                    // Type 3 shows the price with the "starting from" template. Other type values
                    // set no price text here.
                    case 3: {
                        String priceText = String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman_start_from),
                                Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(service.price))))));
                        holder._Txt_Service_Price.setText(Operations.ReplaceNumEnToFa(priceText));
                        break;
                    }
                }
            holder._Txt_Service_Barber_Name.setText(service.staffName);
            // Times were already cut to HH:mm in GetAppointmentDetail; only the digits are
            // localized here.
            holder._Txt_Res_Time.setText(Operations.ReplaceNumEnToFa(service.startTime + " - " + service.endTime));


            GlideApp.with(AppointmentDetails.this).load(service.imageUrl)
                    .error(R.drawable.avatar)
                    .placeholder(R.drawable.avatar)
                    .into(holder.imageStaff);

            // Hides the divider under the last row only; the else resets it because rows are
            // recycled.
            if (pos == modelDetail.services.size() - 1)
                holder.view.setVisibility(View.GONE);
            else
                holder.view.setVisibility(View.VISIBLE);

        }

        @Override
        public int getItemCount() {
            return modelDetail.services.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView _Txt_Service_Name, _Txt_Service_Price, _Txt_Service_Barber_Name, _Txt_Res_Time;
            View view;
            CircleImageView imageStaff;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                _Txt_Service_Price = itemView.findViewById(R.id._Txt_Service_Price);
                _Txt_Service_Name = itemView.findViewById(R.id._Txt_Service_Name);
                _Txt_Res_Time = itemView.findViewById(R.id._Txt_Res_Time);
                _Txt_Service_Barber_Name = itemView.findViewById(R.id._Txt_Service_Barber_Name);
                imageStaff = itemView.findViewById(R.id._Img_Service_Barber);
                view = itemView.findViewById(R.id.view);
            }
        }
    }

    /**
     * Loads the business's categories and services, groups the services under their categories and
     * opens BookingActivity. The progress dialog closes on every outcome.
     */
    private class GetServiceListAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                // Uses the business id from the loaded model, so this needs a completed detail
                // load.
                request = new Request.Builder()
                        .url(httpBase.apiGetServiceList + modelDetail.biz.id)
                        .get()
                        .build();
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject objectServices = new JSONObject(String.valueOf(o));

                        groupServicesList.clear();
                        JSONArray categoriesArray = objectServices.getJSONArray("categories");
                        GsonBuilder builder = new GsonBuilder();
                        // Only fields marked @Expose are read from the categories JSON.
                        builder.excludeFieldsWithoutExposeAnnotation();
                        Gson gson = builder.create();
                        groupServicesList = gson.fromJson(categoriesArray.toString(), new TypeToken<ArrayList<GroupServices>>() {
                        }.getType());

                        // Adds a synthetic "no group" category with id -1 at index 0. The cleanup
                        // loop below keeps it even when it is empty.
                        GroupServices otherGroup = new GroupServices();
                        otherGroup.id = -1;
                        otherGroup.order = -1;
                        otherGroup.name = getResources().getString(R.string.no_group);

                        groupServicesList.add(0, otherGroup);

                        salonServiceList.clear();
                        JSONArray serviceArray = objectServices.getJSONArray("services");
                        JSONObject obj;
                        // Parses each service by hand and skips null fields, which keep the
                        // model's defaults.
                        for (int i = 0; i < serviceArray.length(); i++) {
                            obj = serviceArray.getJSONObject(i);
                            SalonService salonService = new SalonService();
                            // The JSON's "serviceId" becomes id, while its "id" becomes
                            // timePriceId below.
                            if (!obj.isNull("serviceId")) salonService.id = obj.getInt("serviceId");
                            if (!obj.isNull("name")) salonService.name = obj.getString("name");
                            if (!obj.isNull("order")) salonService.order = obj.getInt("order");
                            if (!obj.isNull("categoryId"))
                                salonService.categoryId = obj.getInt("categoryId");
                            if (!obj.isNull("id")) salonService.timePriceId = obj.getInt("id");
                            if (!obj.isNull("duration"))
                                salonService.duration = obj.getInt("duration");
                            if (!obj.isNull("priceType"))
                                salonService.priceType = obj.getInt("priceType");
                            if (!obj.isNull("price")) salonService.price = obj.getLong("price");
                            if (!obj.isNull("prepayment"))
                                salonService.prepayment = obj.getInt("prepayment");
                            salonServiceList.add(salonService);
                        }

                        GroupServices groupServices;
                        // Attaches each service to its category found through Operations; a
                        // service whose category is not found joins no group.
                        for (int i = 0; i < salonServiceList.size(); i++) {
                            groupServices = Operations.getGroupService(salonServiceList.get(i).categoryId, groupServicesList);
                            if (groupServices != null)
                                groupServices.salonServiceList.add(salonServiceList.get(i));
                        }

                        // Drops empty categories except the synthetic -1 one. After a removal, i
                        // is stepped back so the element shifted into slot i is checked next.
                        for (int i = 0; i < groupServicesList.size(); i++)
                            if (groupServicesList.get(i).salonServiceList.isEmpty() && groupServicesList.get(i).id != -1) {
                                groupServicesList.remove(i);
                                // For example, in [-1, A empty, B empty, C], removing A at 1
                                // brings B to 1; the step back makes the loop check B and remove
                                // it too.
                                i--;
                            }
                        // Opens the booking screen before closing the progress dialog.
                        gotoBookingActivity();
                        showDialogSendInformation(false);
                    } else
                        showDialogSendInformation(false);
                } else {
                    showDialogSendInformation(false);
                }
            } catch (Exception e) {
                showDialogSendInformation(false);
            }
        }
    }

    /**
     * Cancels the appointment. With confirmed false the server can ask for a second confirmation
     * by answering 406; showDialogCancelAppointment then sends this task again with true.
     */
    private class CancelAppointment extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;
        boolean confirmed;

        public CancelAppointment(boolean confirmed) {
            this.confirmed = confirmed;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                // The POST carries an empty form; the id and the confirmed flag travel in the URL.
                FormBody body = new FormBody.Builder()
                        .build();
                request = new Request.Builder()
                        .url(httpBase.apiCancelAppointment(appointmentId, confirmed))
                        .post(body)
                        .build();

            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response = httpBase.mClient.newCall(request).execute();

                // Reads the body on 403 and 406 as well, because onPostExecute shows their message
                // field.
                if (response.isSuccessful() || response.code() == 403 || response.code() == 406) {
                    return response.body().string();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Closes the progress dialog first, so every branch below starts without it.
            showDialogSendInformation(false);
            try {

                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        // A successful cancel reloads the details to show the new status and
                        // buttons.
                        getData();
                    } else {
                        switch (response.code()) {
                            case 406: {
                                // doInBackground read the error body too, since the message is
                                // shown here.
                                JSONObject obj = new JSONObject(String.valueOf(o));
                                showDialogCancelAppointment(obj.getString("message"));
                                break;
                            }
                            // 403 shows the server's message with the attention icon; there is no
                            // retry.
                            case 403: {
                                Operations.showErrorDialog(new JSONObject(String.valueOf(o)).getString("message"),
                                        getResources().getString(R.string.icon_attention), AppointmentDetails.this);
                                break;
                            }
                            // Any other status gets the generic connection error.
                            default: {
                                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                                        getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
                                break;
                            }
                        }
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                            getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                        getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
            }
        }
    }

    /**
     * Sends a report about the appointment. Callers use type 1 for a written report with text and
     * type 2 for a no-show with no text.
     */
    private class ReportAppointment extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;
        int type;
        String text;

        public ReportAppointment(int type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();

                JSONObject postdata = new JSONObject();
                // The text field is sent only for type 1.
                if(type == 1)
                    postdata.put("text", text);
                postdata.put("type", type);
                postdata.put("id", appointmentId);

                // Sends type, id and, for type 1, text as a JSON body.
                RequestBody body = RequestBody
                        .create(MediaType.parse("application/json; charset=utf-8"), postdata.toString());

                request = new Request.Builder()
                        .url(httpBase.apiReportAppointment)
                        .post(body)
                        .build();
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response = httpBase.mClient.newCall(request).execute();

                // Also reads the body on 406, whose message is shown below.
                if (response.isSuccessful() || response.code() == 406) {
                    return response.body().string();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            showDialogSendInformation(false);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject object = new JSONObject(String.valueOf(o));
                        // The success message is optional; the details reload either way.
                        if(!object.isNull("message"))
                            Operations.showErrorDialog(object.getString("message"),
                                    getResources().getString(R.string.icon_confirm), AppointmentDetails.this);
                        getData();
                    } else {
                        // 406 shows the server's message; every other failure shows the connection
                        // error.
                        if(response.code() == 406){
                            JSONObject jsonOBJ = new JSONObject(String.valueOf(o));
                            Operations.showErrorDialog(jsonOBJ.getString("message"),
                                    getResources().getString(R.string.icon_attention), AppointmentDetails.this);
                        }else
                            Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                                    getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
                    }
                }
                else
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                            getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);

            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                        getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
            }
        }
    }

    /**
     * Loads the invoice for the appointment's group and shows a payment summary dialog. Confirming
     * it starts StartPayAsync. The page loader is shown while the request runs and hidden
     * afterwards.
     */
    private class GetInvoiceAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                // Asks for the invoice by the model's groupId, with -1 and an empty string as the
                // other two arguments.
                request = new Request.Builder()
                        .url(httpBase.apiGetInvoice(-1, "",
                                modelDetail.groupId))
                        .get()
                        .build();
                // onPreExecute runs on the main thread, so the loader can be shown here.
                showLoading();

            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response = httpBase.mClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        final JSONObject invoice = new JSONObject(String.valueOf(o));

                        // Status 9 uses the prepayment layout; every other status uses the
                        // final-payment layout. Both dialogs confirm into the same StartPayAsync.
                        if (modelDetail.status == 9) {

                            final Dialog dialog = new Dialog(AppointmentDetails.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_pay);
                            TextView ok = dialog.findViewById(R.id.ok);
                            TextView cancel = dialog.findViewById(R.id.cancel);
                            TextView total_prePayment = dialog.findViewById(R.id.total_prePayment);
                            TextView total_service = dialog.findViewById(R.id.total_service);
                            TextView deduction_from_the_gift = dialog.findViewById(R.id.deduction_from_the_gift);
                            TextView balance_gift = dialog.findViewById(R.id.balance_gift);
                            TextView deduction_from_the_wallet = dialog.findViewById(R.id.deduction_from_the_wallet);
                            TextView balance_wallet = dialog.findViewById(R.id.balance_wallet);
                            TextView remained = dialog.findViewById(R.id.remained);
                            TextView remained_text = dialog.findViewById(R.id.remained_text);
                            TextView extra_message = dialog.findViewById(R.id.extra_message);
                            TextView previous_payment = dialog.findViewById(R.id.previous_payment);
                            LinearLayout previous_payment_linear = dialog.findViewById(R.id.previous_payment_linear);

                            cancel.setText(getResources().getString(R.string.cancel));

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            // Dismisses the dialog, waits 200 ms, then opens the progress dialog
                            // and starts the payment request.
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialogSendInformation(true);
                                            new StartPayAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                        }
                                    }, 200);
                                }
                            });

                            dialog.setCanceledOnTouchOutside(false);

                            // Each amount is filled only when its key is present and non-null;
                            // missing keys leave the layout's text.
                            if (!invoice.isNull("prepayment")) {
                                total_prePayment.setText(String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman),
                                        Operations.decimalFormat(String.valueOf(invoice.getLong("prepayment")))))));
                            }

                            if (!invoice.isNull("price")) {
                                // Price types 1 and 2 show the plain amount and type 3 the
                                // "starting from" form; other types leave the total text
                                // untouched.
                                switch (invoice.getInt("priceType")) {
                                    case 1:
                                    case 2:
                                        total_service.setText(getResources().getString(R.string.total_service) + " " + Operations.decimalFormat(String.valueOf(invoice.getLong("price"))));
                                        break;
                                    case 3:
                                        total_service.setText(getResources().getString(R.string.total_service) + " " + String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_start_from),
                                                Operations.decimalFormat(String.valueOf(invoice.getLong("price")))))));
                                        break;
                                }
                            }

                            if (!invoice.isNull("giftAmount"))
                                deduction_from_the_gift.setText(Operations.decimalFormat(String.valueOf(invoice.getLong("giftAmount"))));

                            if (!invoice.isNull("giftCharge"))
                                balance_gift.setText(getResources().getString(R.string.balance_gift) + " " +
                                        Operations.decimalFormat(String.valueOf(invoice.getLong("giftCharge"))));

                            if (!invoice.isNull("walletAmount"))
                                deduction_from_the_wallet.setText(Operations.decimalFormat(String.valueOf(invoice.getLong("walletAmount"))));

                            if (!invoice.isNull("walletCharge"))
                                balance_wallet.setText(getResources().getString(R.string.balance_wallet) + " " +
                                        Operations.decimalFormat(String.valueOf(invoice.getLong("walletCharge"))));

                            if (!invoice.isNull("previousPayment")) {
                                previous_payment_linear.setVisibility(View.VISIBLE);
                                previous_payment.setText(Operations.decimalFormat(String.valueOf(invoice.getLong("previousPayment"))));
                            } else
                                previous_payment_linear.setVisibility(View.GONE);

                            // paymentAmount is the amount still due. A non-negative value keeps
                            // the "remained" label.
                            if (!invoice.isNull("paymentAmount")) {
                                long remainedAmount = invoice.getLong("paymentAmount");
                                remained.setText(String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman),
                                        Operations.decimalFormat(String.valueOf(remainedAmount)))))
                                );

                                if (remainedAmount >= 0) {
                                    remained_text.setText(getResources().getString(R.string.remained));
                                }

                                // A positive returnedAmount replaces both the label and the amount
                                // and shows the extra message. For example, paymentAmount 0 with
                                // returnedAmount 50000 displays 50000 under the "extra" label.
                                if (!invoice.isNull("returnedAmount")) {
                                    long returnedAmount = invoice.getLong("returnedAmount");
                                    if (returnedAmount > 0) {
                                        remained_text.setText(getResources().getString(R.string.extra));
                                        remained.setText(String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman),
                                                Operations.decimalFormat(String.valueOf(returnedAmount)))))
                                        );
                                        extra_message.setVisibility(View.VISIBLE);
                                    } else
                                        extra_message.setVisibility(View.GONE);
                                } else
                                    extra_message.setVisibility(View.GONE);
                                // The confirm label depends on what is due: a payment label when
                                // more than 0 is due, an OK-and-create label otherwise.
                                if (remainedAmount > 0)
                                    ok.setText(getResources().getString(R.string.pay_prepayment));
                                else
                                    ok.setText(getResources().getString(R.string.text_ok_and_create_appointment));
                            }

                            dialog.show();
                        } else {

                            // Final-payment layout: the same deductions and balances, plus a
                            // description, a bonus row and a previous prepayment row.
                            final Dialog dialog = new Dialog(AppointmentDetails.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_pay_final);
                            TextView ok = dialog.findViewById(R.id.ok);
                            TextView cancel = dialog.findViewById(R.id.cancel);
                            TextView total_payment = dialog.findViewById(R.id.total_payment);
                            TextView description_service = dialog.findViewById(R.id.description_service);
                            TextView bonus = dialog.findViewById(R.id.bonus);
                            LinearLayout linear_bonus = dialog.findViewById(R.id.linear_bonus);
                            TextView previous_prePayment = dialog.findViewById(R.id.previous_prePayment);
                            LinearLayout previous_prePayment_linear = dialog.findViewById(R.id.previous_prePayment_linear);
                            TextView deduction_from_the_gift = dialog.findViewById(R.id.deduction_from_the_gift);
                            TextView balance_gift = dialog.findViewById(R.id.balance_gift);
                            TextView deduction_from_the_wallet = dialog.findViewById(R.id.deduction_from_the_wallet);
                            TextView balance_wallet = dialog.findViewById(R.id.balance_wallet);
                            TextView remained = dialog.findViewById(R.id.remained);
                            TextView remained_text = dialog.findViewById(R.id.remained_text);
                            TextView extra_message = dialog.findViewById(R.id.extra_message);

                            cancel.setText(getResources().getString(R.string.cancel));

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialogSendInformation(true);
                                            new StartPayAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                        }
                                    }, 200);
                                }
                            });

                            dialog.setCanceledOnTouchOutside(false);

                            if (!invoice.isNull("price")) {
                                switch (invoice.getInt("priceType")) {
                                    case 1:
                                    case 2:
                                        total_payment.setText(Html.fromHtml(String.format(getResources().getString(R.string.price_toman),
                                                Operations.decimalFormat(String.valueOf(invoice.getLong("price"))))));
                                        break;
                                    case 3:
                                        // For type 3, the "starting from" text is placed inside
                                        // the toman template.
                                        total_payment.setText(Html.fromHtml(String.format(getResources().getString(R.string.price_toman), String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_start_from),
                                                Operations.decimalFormat(String.valueOf(invoice.getLong("price")))))))));
                                        break;
                                }
                            }

                            if (!invoice.isNull("description"))
                                description_service.setText(Operations.ReplaceNumEnToFa(invoice.getString("description")));

                            // The bonus row appears only for a present, positive bonus.
                            if (!invoice.isNull("bonus")) {
                                long bonusPrice = invoice.getLong("bonus");
                                if (bonusPrice > 0) {
                                    linear_bonus.setVisibility(View.VISIBLE);
                                    bonus.setText(Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(bonusPrice))));
                                } else
                                    linear_bonus.setVisibility(View.GONE);
                            } else
                                linear_bonus.setVisibility(View.GONE);

                            if (!invoice.isNull("previousPayment")) {
                                previous_prePayment_linear.setVisibility(View.VISIBLE);
                                previous_prePayment.setText(Operations.decimalFormat(String.valueOf(invoice.getLong("previousPayment"))));
                            } else
                                previous_prePayment_linear.setVisibility(View.GONE);

                            if (!invoice.isNull("giftAmount"))
                                deduction_from_the_gift.setText(Operations.decimalFormat(String.valueOf(invoice.getLong("giftAmount"))));

                            if (!invoice.isNull("giftCharge"))
                                balance_gift.setText(getResources().getString(R.string.balance_gift) + " " +
                                        Operations.decimalFormat(String.valueOf(invoice.getLong("giftCharge"))));

                            if (!invoice.isNull("walletAmount"))
                                deduction_from_the_wallet.setText(Operations.decimalFormat(String.valueOf(invoice.getLong("walletAmount"))));

                            if (!invoice.isNull("walletCharge"))
                                balance_wallet.setText(getResources().getString(R.string.balance_wallet) + " " +
                                        Operations.decimalFormat(String.valueOf(invoice.getLong("walletCharge"))));

                            if (!invoice.isNull("paymentAmount")) {
                                long remainedAmount = invoice.getLong("paymentAmount");
                                remained.setText(String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman),
                                        Operations.decimalFormat(String.valueOf(remainedAmount)))))
                                );

                                if (remainedAmount >= 0) {
                                    remained_text.setText(getResources().getString(R.string.remained));
                                }

                                if (!invoice.isNull("returnedAmount")) {
                                    long returnedAmount = invoice.getLong("returnedAmount");
                                    if (returnedAmount > 0) {
                                        remained_text.setText(getResources().getString(R.string.extra));
                                        remained.setText(String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman),
                                                Operations.decimalFormat(String.valueOf(returnedAmount)))))
                                        );
                                        extra_message.setVisibility(View.VISIBLE);
                                    } else
                                        extra_message.setVisibility(View.GONE);
                                } else
                                    extra_message.setVisibility(View.GONE);
                                // Shows the pay label when an amount is due and the plain OK label
                                // otherwise.
                                if (remainedAmount > 0)
                                    ok.setText(getResources().getString(R.string.text_pay));
                                else
                                    ok.setText(getResources().getString(R.string.text_ok));
                            }

                            dialog.show();
                        }

                    } else
                        Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                                getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
                } else
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                            getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);

            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                        getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
            }
            // Runs after every branch, success or error, so the loader shown in onPreExecute
            // always closes.
            loadingProgress.setVisibility(View.GONE);
            Error.setVisibility(View.GONE);
        }
    }

    /**
     * Starts payment for the appointment's group. If the server needs an online payment, the
     * returned URL is opened, and the details reload afterwards.
     */
    private class StartPayAsync extends AsyncTask {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                httpBase = new HttpBase();
                FormBody body = new FormBody.Builder()
                        .build();
                request = new Request.Builder()
                        .url(httpBase.apiStartPay(modelDetail.groupId, 3))
                        .post(body)
                        .build();

            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                response = httpBase.mClient.newCall(request).execute();

                // Reads the body on 402 and 403 as well, so their message can be shown.
                if (response.isSuccessful() || response.code() == 402 || response.code() == 403) {
                    return response.body().string();
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            showDialogSendInformation(false);
            try {
                if (response != null) {
                    if (response.isSuccessful() && o != null) {
                        JSONObject object = new JSONObject(String.valueOf(o));
                        // Opens the payment URL only when paymentRequired is true; the details
                        // reload in both cases.
                        if (object.getBoolean("paymentRequired"))
                            Operations.gotoUrl(object.getString("paymentUrl"));
                        getData();
                    } else {
                        switch (response.code()) {
                            case 402:
                            // 402 and 403 both show the server's message with the attention icon.
                            case 403: {
                                Operations.showErrorDialog(new JSONObject(String.valueOf(o)).getString("message"),
                                        getResources().getString(R.string.icon_attention), AppointmentDetails.this);
                                break;
                            }
                            default: {
                                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                                        getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
                                break;
                            }
                        }
                    }
                } else {
                    Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                            getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
                }
            } catch (Exception e) {
                Operations.showErrorDialog(getResources().getString(R.string.connection_error),
                        getResources().getString(R.string.icon_error_connection), AppointmentDetails.this);
            }
        }
    }

    /**
     * Opens the booking screen in change mode with the current model and the grouped services; it
     * needs GetServiceListAsync to have filled groupServicesList first.
     */
    private void gotoBookingActivity() {
        Intent intent = new Intent(this, BookingActivity.class);
        intent.putExtra("fromChange", true);
        intent.putExtra("modelDetail", modelDetail);
        intent.putParcelableArrayListExtra("groupServicesList", groupServicesList);
        startActivity(intent);
    }

    /**
     * Shows the server's 406 message and asks again. Confirming sends the cancel with confirmed
     * true. A new dialog is built on each call.
     */
    private void showDialogCancelAppointment(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_item);
        RelativeLayout cancelbut = dialog.findViewById(R.id.cancelbut);
        TextView ok = dialog.findViewById(R.id.ok);
        TextView cancel = dialog.findViewById(R.id.cancel);
        TextView icon = dialog.findViewById(R.id.icon);
        TextView titr = dialog.findViewById(R.id.titr_Paeein);
        icon.setTypeface(Operations.styley);
        titr.setTypeface(Operations.sans_fa);
        ok.setTypeface(Operations.sans_medium);
        cancel.setTypeface(Operations.sans_medium);
        icon.setText(getResources().getString(R.string.icon_attention));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._40cdp));
        titr.setText(message);
        ok.setText(getResources().getString(R.string.cancel_appointment));
        cancel.setText(getResources().getString(R.string.cancel));

        cancelbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDialogSendInformation(true);
                        // The confirmed cancel goes through the same task, so its result handling
                        // matches the first attempt.
                        new CancelAppointment(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                }, 200);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Routes the hardware back through the toolbar back button, so it also steps the map back
     * before finishing.
     */
    @Override
    public void onBackPressed() {
        back.callOnClick();
    }

    /**
     * Unregisters the receiver that onResume registered. The two calls pair up on every pause and
     * resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Reloads when a "refresh_appointment_details" broadcast names this appointment's id, but only
     * after the first load; other ids are ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("id", -1) == appointmentId && isLoadPage)
                getData();
        }
    };

    /**
     * Registers the refresh receiver and asks the server whether the status changed while the
     * screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(broadcastReceiver, new IntentFilter("refresh_appointment_details"));

        checkStatusAsync();
    }

    /**
     * Posts this appointment's id and current status to the status-check endpoint on a plain
     * thread. If the server reports a change, the details are fetched again. Failures are ignored.
     */
    private void checkStatusAsync() {

        // Runs only after a successful load, because it reads modelDetail.status.
        if (isLoadPage){

            appointments.clear();
            Appointment appointment = new Appointment();
            appointment.id = appointmentId;
            appointment.status = modelDetail.status;

            appointments.add(appointment);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpBase base = new HttpBase();

                        JSONObject postdata = new JSONObject();
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        // Only fields marked @Expose on Appointment are serialized into the
                        // payload.
                        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                        Gson gson = gsonBuilder.create();
                        String json = gson.toJson(appointments, new TypeToken<ArrayList<Appointment>>() {
                        }.getType());
                        // The body has the form {"items": [ ... ]} with the one appointment in the
                        // list.
                        postdata.put("items", new JSONArray(json));
                        RequestBody body = RequestBody
                                .create(MediaType.parse("application/json; charset=utf-8"), postdata.toString());
                        Request request = new Request.Builder().url(base.apiCheckStatusAppointment)
                                .post(body)
                                .build();
                        Response response = base.mClient.newCall(request).execute();
                        if (response.isSuccessful()) {
                            String res = response.body().string();
                            if (res != null) {
                                JSONObject object = new JSONObject(String.valueOf(res));
                                // A true "changed" flag triggers a reload; false or a missing key,
                                // which throws into the catch, does nothing.
                                if (object.getBoolean("changed"))
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The task is started from the main looper. This
                                            // reload runs GetAppointmentDetail directly, so the
                                            // loader from getData is not shown.
                                            new GetAppointmentDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                        }
                                    });
                            }

                        }
                    } catch (Exception e) {
                    }
                }
            });
            thread.start();
        }
    }
}
